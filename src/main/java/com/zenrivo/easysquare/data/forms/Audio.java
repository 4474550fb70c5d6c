package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.Resource;

/**
 * The recording of an audio field.
 */
public class Audio extends Resource {
}
