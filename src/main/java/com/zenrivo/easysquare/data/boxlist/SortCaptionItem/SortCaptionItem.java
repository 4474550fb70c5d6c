package com.zenrivo.easysquare.data.boxlist.SortCaptionItem;

import java.io.Serializable;

/**
 * A criterion a box's form list can be sorted by; stored with the box list.
 */
public class SortCaptionItem implements Serializable {
}
