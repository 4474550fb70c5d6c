/*
 * Root of a choices catalog resource, holding its choices as inline choice elements.
 */
package com.zenrivo.easysquare.data.forms;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A list of choices loaded as a resource, for a choice field with a resourceId.
 */
@Root(name = "choicescatalog")
public class ChoicesCatalog {

    @ElementList(entry = "choice", type = Choice.class, inline = true, required = false)
    private List<Choice> choices;

    /**
     * Created empty on first access, so a catalog without choices yields an empty list, never
     * null.
     */
    public List<Choice> getChoices() {
        if (choices == null) {
            choices = new ArrayList<>();
        }
        return choices;
    }
}
