/*
 * Reads the text of a FormUrl answer into one string, which stays null when the element carries no
 * text.
 */
package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The answer to an action: the URL in its text, for example "<FormUrl>oppc://…</FormUrl>".
 */
@Root(name = "FormUrl")
public class FormUrl {

    @Text(required = false)
    private String oppcUrl;

    public String getOppcUrl() {
        return oppcUrl;
    }
}
