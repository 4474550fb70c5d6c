/*
 * Root of the box list XML: sections of boxes plus the server's queries. Every lookup walks
 * sections and then boxes in list order and returns the first match or null, so a form id present
 * in two boxes resolves to the earlier one.
 */
package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The boxes of a service, grouped in sections, and the server's queries for resources. Equal box
 * lists have equal content, which tells whether a newly loaded list changed.
 */
@Root(name = "boxlist")
public class Boxlist implements Serializable {

    @Attribute(name = "serviceTitle", required = false)
    private String serviceTitle;

    @ElementList(entry = "section", type = BoxlistSection.class, inline = true, required = false)
    private ArrayList<BoxlistSection> sections;

    @ElementList(entry = "query", type = Query.class, inline = true, required = false)
    private ArrayList<Query> queries;

    public String getServiceTitle() {
        return serviceTitle;
    }

    public List<BoxlistSection> getSections() {
        if (sections == null) {
            sections = new ArrayList<>();
        }
        return sections;
    }

    public ArrayList<Query> getQueries() {
        if (queries == null) {
            queries = new ArrayList<>();
        }
        return queries;
    }

    /**
     * A null boxId matches a box whose id is absent, because the test uses Objects.equals.
     */
    public Box getBoxWithId(String boxId) {
        for (BoxlistSection section : getSections()) {
            for (Box box : section.getBoxes()) {
                if (Objects.equals(box.getBoxid(), boxId)) return box;
            }
        }
        return null;
    }

    /**
     * The first form head with this id, in list order.
     */
    public FormHead formHeadWithResourceId(String formId) {
        // Scans twice: once to find the box, then again inside that box for the form head.
        Box box = getBoxContainingFormWithId(formId);
        return box != null ? box.getFormHead(formId) : null;
    }

    public Box getBoxContainingFormWithId(String formId) {
        for (BoxlistSection section : getSections()) {
            for (Box box : section.getBoxes()) {
                if (box.contains(formId)) return box;
            }
        }
        return null;
    }

    public Box getBoxContainingFormHead(FormHead formHead) {
        for (BoxlistSection section : getSections()) {
            for (Box box : section.getBoxes()) {
                // Uses FormHead.equals, so an equal copy of a form head is found, not only the
                // same object; a change of its upload flag does not affect the match.
                if (box.getForms().contains(formHead)) return box;
            }
        }
        return null;
    }

    public boolean hasFilterFormWithId(String formId) {
        for (BoxlistSection section : getSections()) {
            for (Box box : section.getBoxes()) {
                // A null formId never matches, even a box whose filter form id is absent.
                if (formId != null && formId.equals(box.getFilterFormId())) return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Boxlist boxlist = (Boxlist) o;
        // The getters create empty lists when absent, so a list read without sections equals one
        // with an empty section list.
        return Objects.equals(serviceTitle, boxlist.serviceTitle)
                && getSections().equals(boxlist.getSections())
                && getQueries().equals(boxlist.getQueries());
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceTitle, getSections(), getQueries());
    }
}
