/*
 * Reads the text of a SaveResult answer into one private string.
 */
package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The answer to a form save, for example "<SaveResult>201</SaveResult>".
 */
@Root(name = "SaveResult")
public class SaveResult {

    @Text(required = false)
    private String result;
}
