/*
 * Holds one box of a service as read from XML: its display attributes, filter and map settings,
 * the actions offered for its forms and the form heads themselves. Optional Boolean attributes
 * read as false when absent, and the two lists are created empty on first access, so getActions
 * and getForms never return null. Lookups by form id scan the form heads in list order. Equality
 * compares every attribute and both lists, so two loaded boxes differ on any change.
 */
package com.zenrivo.easysquare.data.boxlist;

import com.zenrivo.easysquare.data.actions.Action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * A box of a service: its form heads, the actions for its forms and how it is shown.
 */
public class Box implements Serializable {

    @Attribute(name = "boxid", required = false)
    private String boxid;

    @Attribute(name = "type", required = false)
    private BoxType type;

    @Attribute(name = "title", required = false)
    private String title;

    @Attribute(name = "subtitle", required = false)
    private String subtitle;

    @Attribute(name = "link", required = false)
    private String link;

    /**
     * Boxed Booleans keep an absent attribute as null; the is-getters below turn null into false.
     */
    @Attribute(name = "fullscreen", required = false)
    private Boolean fullscreen;

    @Attribute(name = "singleForm", required = false)
    private Boolean singleForm;

    @Attribute(name = "forceShowList", required = false)
    private Boolean forceShowList;

    @Attribute(name = "filtered", required = false)
    private Boolean filtered;

    @Attribute(name = "filterAtStart", required = false)
    private Boolean filterAtStart;

    @Attribute(name = "filterFormId", required = false)
    private String filterFormId;

    @Attribute(name = "mapSetting", required = false)
    private MapSetting mapSetting;

    @Attribute(name = "formWidth", required = false)
    private FormWidthType formWidthType;

    @Attribute(name = "quicktoggle", required = false)
    private String quicktoggle;

    @Attribute(name = "viewType", required = false)
    private String viewType;

    @ElementList(entry = "action", type = Action.class, inline = true, required = false)
    private ArrayList<Action> actions;

    @ElementList(entry = "formhead", type = FormHead.class, inline = true, required = false)
    private ArrayList<FormHead> forms;

    public String getBoxid() {
        return boxid;
    }

    public BoxType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLink() {
        return link;
    }

    public boolean isFullscreen() {
        return fullscreen != null && fullscreen;
    }

    public boolean isSingleForm() {
        return singleForm != null && singleForm;
    }

    public boolean getForceShowList() {
        return forceShowList != null && forceShowList;
    }

    public boolean isFiltered() {
        return filtered != null && filtered;
    }

    public boolean shouldFilterAtStart() {
        return filterAtStart != null && filterAtStart;
    }

    public String getFilterFormId() {
        return filterFormId;
    }

    public MapSetting getMapSetting() {
        return mapSetting;
    }

    /**
     * False for a missing setting as well as for none.
     */
    public boolean showMapFeature() {
        return mapSetting != null && mapSetting != MapSetting.none;
    }

    public FormWidthType getFormWidthType() {
        return formWidthType;
    }

    /**
     * An absent attribute reads as the empty string, never null.
     */
    public String getQuicktoggle() {
        return quicktoggle == null ? "" : quicktoggle;
    }

    public String getViewType() {
        return viewType;
    }

    /**
     * Returns the live backing list, created on first call, so adding to it changes this box.
     */
    public ArrayList<Action> getActions() {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }

    /**
     * Same lazy creation as getActions; addForm goes through here, so it works on a box that was
     * read without any formhead entries.
     */
    public List<FormHead> getForms() {
        if (forms == null) {
            forms = new ArrayList<>();
        }
        return forms;
    }

    public void addForm(FormHead formHead) {
        getForms().add(formHead);
    }

    /**
     * Linear scan returning the first form head whose id equals formId, or null; a null formId
     * matches a form head without an id.
     */
    public FormHead getFormHead(String formId) {
        for (FormHead formHead : getForms()) {
            if (Objects.equals(formHead.getId(), formId)) return formHead;
        }
        return null;
    }

    public boolean contains(String formId) {
        return getFormHead(formId) != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Box box = (Box) o;
        // Goes through getActions and getForms, which create empty lists as a side effect, so an
        // absent list equals an empty one.
        return Objects.equals(boxid, box.boxid) && type == box.type && Objects.equals(title, box.title)
                && Objects.equals(subtitle, box.subtitle) && Objects.equals(link, box.link)
                && Objects.equals(fullscreen, box.fullscreen) && Objects.equals(singleForm, box.singleForm)
                && Objects.equals(forceShowList, box.forceShowList) && Objects.equals(filtered, box.filtered)
                && Objects.equals(filterAtStart, box.filterAtStart) && Objects.equals(filterFormId, box.filterFormId)
                && mapSetting == box.mapSetting && formWidthType == box.formWidthType
                && Objects.equals(quicktoggle, box.quicktoggle) && Objects.equals(viewType, box.viewType)
                && getActions().equals(box.getActions()) && getForms().equals(box.getForms());
    }

    @Override
    public int hashCode() {
        // Hashes only a subset of what equals compares; equal boxes share boxid, title and forms,
        // so equal boxes still hash alike.
        return Objects.hash(boxid, title, getForms());
    }

    /**
     * Constant names are lowercase because they must match the attribute values they are read
     * from.
     */
    public enum BoxType {
        inbox, template, drafts, hidden
    }

    /**
     * Whether the box offers its forms on a map.
     */
    public enum MapSetting {
        none, map
    }

    public enum FormWidthType {
        LIMITED, FULL
    }
}
