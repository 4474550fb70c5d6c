/*
 * Simple XML reads actions from form or box XML. The attributes fill the flags, the optional
 * confirmation element fills Confirmation, and the element union picks one ActionType subclass for
 * type. Boolean attributes that are not set read as false through the getters. equals and hashCode
 * cover all ten fields, so two actions are equal only when their type objects are equal too.
 */
package com.zenrivo.easysquare.data.actions;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;

/**
 * An action of a form or a box, shown in the menu or the quick menu. Its type element says what
 * it does.
 */
public class Action implements Serializable {

    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "title", required = false)
    private String title;

    @Attribute(name = "icon", required = false)
    private String icon;

    @Attribute(name = "style", required = false)
    private ActionStyleType style;

    @Attribute(name = "includeInMenu", required = false)
    private Boolean includeInMenu;

    @Attribute(name = "includeInQuick", required = false)
    private Boolean includeInQuick;

    @Attribute(name = "requiresValidForm", required = false)
    private Boolean requiresValidForm;

    @Attribute(name = "requiresUnlockedForm", required = false)
    private Boolean requiresUnlockedForm;

    @Element(name = "confirmation", required = false)
    private Confirmation confirmation;

    /**
     * Exactly one child element sets type, and its name picks the class. <closeform> gives
     * CloseFormActionType, a ServerActionType subclass with type code "cfat", while <serveraction>
     * gives a plain ServerActionType with "sat".
     */
    @ElementUnion({
            @Element(name = "serveraction", type = ServerActionType.class, required = false),
            @Element(name = "closeform", type = CloseFormActionType.class, required = false),
            @Element(name = "openurl", type = OpenURLActionType.class, required = false),
            @Element(name = "openmap", type = OpenMapActionType.class, required = false),
            @Element(name = "mail", type = MailActionType.class, required = false),
            @Element(name = "summary", type = SummaryActionType.class, required = false)
    })
    private ActionType type;

    public String getId() {
        return id;
    }

    public String getTitle() {
        // A missing title reads as empty, never null.
        return title == null ? "" : title;
    }

    public String getIcon() {
        return icon;
    }

    public ActionType getType() {
        return type;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public boolean isIncludeInMenu() {
        // A missing attribute means false; only an explicit true puts the action in the menu.
        return includeInMenu != null && includeInMenu;
    }

    public boolean getIncludeInQuick() {
        return includeInQuick != null && includeInQuick;
    }

    public boolean isRequiresValidForm() {
        return requiresValidForm != null && requiresValidForm;
    }

    public boolean isRequiresUnlockedForm() {
        return requiresUnlockedForm != null && requiresUnlockedForm;
    }

    public Confirmation getConfirmation() {
        return confirmation;
    }

    public boolean isConfirmationRequired() {
        // Any confirmation element counts, whatever its visibility value.
        return confirmation != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals a plain Action.
        if (o == null || getClass() != o.getClass()) return false;
        Action other = (Action) o;
        // type is compared through its own equals, which each ActionType subclass defines over its
        // attributes.
        return Objects.equals(id, other.id) && Objects.equals(title, other.title) && Objects.equals(icon, other.icon) && Objects.equals(style, other.style) && Objects.equals(includeInMenu, other.includeInMenu) && Objects.equals(includeInQuick, other.includeInQuick) && Objects.equals(requiresValidForm, other.requiresValidForm) && Objects.equals(requiresUnlockedForm, other.requiresUnlockedForm) && Objects.equals(confirmation, other.confirmation) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, icon, style, includeInMenu, includeInQuick, requiresValidForm, requiresUnlockedForm, confirmation, type);
    }

    /**
     * Read and written in lowercase through UpperCaseTransformer.
     */
    public enum ActionStyleType {
        DEFAULT, CANCEL, DESTRUCTIVE
    }
}
