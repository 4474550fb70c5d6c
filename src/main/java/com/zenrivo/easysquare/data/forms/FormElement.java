/*
 * Abstract node of a form tree whose attributes are read from XML; each plain attribute may have
 * an expression twin that its getter evaluates against expressionRuntime and writes back into the
 * plain field, so the last result becomes the fallback for the next evaluation. Parent links, set
 * through setParent, let an element climb to its Sheet, Section and Form and let refName searches
 * climb the tree. Validity comes from a valid expression or the required and filled-out check, and
 * is ignored for hidden or non-editable elements. duplicate copies an element by reflection
 * through the subclass's BaseElement constructor, recursing into sheets and sections, and reset
 * gives elements new UUIDs and fixes their evaluated values in the plain fields.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.FormElementValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.xml.Attribute;

import timber.log.Timber;

/**
 * Element for the tree structure of a form.
 */
public abstract class FormElement extends BaseElement {

    /**
     * Static, so it is shared by every element; when true, isVisible also counts PRINT visibility
     * as visible.
     */
    public static boolean isSummary = false;

    /**
     * Starts at -1 until resetCount sets it to 0; the copy constructor does not carry it over, and
     * copyFields never does because it only touches fields declared on the concrete class.
     */
    private transient int count = -1;

    @Attribute(name = "refname", required = false)
    private String refName;
    @Attribute(name = "uid", required = false)
    private String uid;

    /**
     * Position among the parent's children, set from outside through setIndexInParent; it is not
     * part of the XML.
     */
    private transient int index;
    @Attribute(name = "title", required = false)
    protected String title;
    @Attribute(name = "tooltip", required = false)
    private String tooltip;
    @Attribute(name = "visibility", required = false)
    private Visibility visibility;
    @Attribute(name = "required", required = false)
    private Boolean required;
    @Attribute(name = "editable", required = false)
    private Boolean editable;
    @Attribute(name = "placeholder", required = false)
    private String placeholder;
    @Attribute(name = "topSeparator", required = false)
    protected Boolean topSeparator;
    @Attribute(name = "leftSeparator", required = false)
    protected Boolean leftSeparator;
    @Attribute(name = "titleURL", required = false)
    private String titleUrl;
    @Attribute(name = "considerFilledout", required = false)
    private String considerFilledout;

    /**
     * When one of these expressions is present, the matching getter evaluates it and overwrites
     * the plain attribute of the same name; validExp has no plain counterpart and is only read by
     * invalidElement.
     */
    @Attribute(name = "title.expression", required = false)
    private Expression titleExp;
    @Attribute(name = "tooltip.expression", required = false)
    private Expression tooltipExp;
    @Attribute(name = "placeholder.expression", required = false)
    private Expression placeholderExp;
    @Attribute(name = "required.expression", required = false)
    private Expression requiredExp;
    @Attribute(name = "valid.expression", required = false)
    private Expression validExp;
    @Attribute(name = "editable.expression", required = false)
    private Expression editableExp;
    @Attribute(name = "visibility.expression", required = false)
    private Expression visibilityExp;

    /**
     * Transient runtime state: parent must be set through setParent before any of the getParent*
     * walks work, and isLockedByField makes isEditable return false whatever editable holds.
     */
    private transient FormElement parent;
    private transient Form parentForm;
    private transient boolean hasError;
    private transient boolean showInvalidIcon;
    private transient boolean isLockedByField;

    public FormElement() {
        // Empty constructor for the simple framework
    }

    /**
     * The argument must be a FormElement, otherwise the cast throws ClassCastException. Plain
     * attributes are assigned directly, while each expression is rebuilt from its source text, so
     * the copy gets its own Expression objects; uid, index, parent and the other transient state
     * are not taken over.
     */
    public FormElement(BaseElement baseElement) {
        super(baseElement);
        FormElement prototypeElement = (FormElement) baseElement;
        refName = prototypeElement.refName;
        title = prototypeElement.title;
        tooltip = prototypeElement.tooltip;
        visibility = prototypeElement.visibility;
        required = prototypeElement.required;
        editable = prototypeElement.editable;
        placeholder = prototypeElement.placeholder;
        topSeparator = prototypeElement.topSeparator;
        leftSeparator = prototypeElement.leftSeparator;
        titleUrl = prototypeElement.titleUrl;
        considerFilledout = prototypeElement.considerFilledout;

        titleExp = prototypeElement.titleExp != null ? new Expression(prototypeElement.titleExp.getExpressionSource()) : null;
        tooltipExp = prototypeElement.tooltipExp != null ? new Expression(prototypeElement.tooltipExp.getExpressionSource()) : null;
        placeholderExp = prototypeElement.placeholderExp != null ? new Expression(prototypeElement.placeholderExp.getExpressionSource()) : null;
        requiredExp = prototypeElement.requiredExp != null ? new Expression(prototypeElement.requiredExp.getExpressionSource()) : null;
        validExp = prototypeElement.validExp != null ? new Expression(prototypeElement.validExp.getExpressionSource()) : null;
        editableExp = prototypeElement.editableExp != null ? new Expression(prototypeElement.editableExp.getExpressionSource()) : null;
        visibilityExp = prototypeElement.visibilityExp != null ? new Expression(prototypeElement.visibilityExp.getExpressionSource()) : null;
    }

    public String getRefName() {
        return refName;
    }

    public String getUid() {
        return uid;
    }

    /**
     * exprFallback is handed to the evaluation together with this element's UUID, and the result
     * replaces title; a null title comes back as "".
     */
    private String getTitle(String exprFallback) {
        if (titleExp != null) {
            title = titleExp.evaluateString(expressionRuntime, exprFallback, getUuid());
        }
        return title != null ? title : "";
    }

    public String getTitle() {
        // Passes the current title as the fallback, so an earlier evaluated or XML value serves as
        // the default for the expression.
        return getTitle(title);
    }

    private String getTooltip(String exprFallBack) {
        if (tooltipExp != null) {
            tooltip = tooltipExp.evaluateString(expressionRuntime, exprFallBack, getUuid());
        }
        return tooltip != null ? tooltip : "";
    }

    public String getTooltip() {
        return getTooltip(tooltip);
    }

    /**
     * An absent attribute reads as "always".
     */
    public String getConsiderFilledOut() {
        return considerFilledout != null ? considerFilledout : "always";
    }

    /**
     * A null evaluation result leaves the stored visibility untouched. A string that matches no
     * name gives null from fromString, which stores null and so yields DEFAULT; for example "" on
     * a non-Section falls through both checks in fromString and ends as DEFAULT, while on a
     * Section it becomes HIDDEN. DEFAULT itself is stored as null.
     */
    private Visibility getVisibility(String exprFallback) {
        if (visibilityExp != null) {
            String visibilityString = visibilityExp.evaluateString(expressionRuntime, exprFallback, getUuid());
            if (visibilityString != null) {
                // For a section an empty string is treated as hidden
                Visibility visib = Visibility.fromString(visibilityString.isEmpty() && this instanceof Section
                        ? "hidden"
                        : visibilityString);
                visibility = visib;
                if (visibility != null && visibility.equals(Visibility.DEFAULT)) {
                    visibility = null;
                }
            }
        }
        return visibility != null ? visibility : Visibility.DEFAULT;
    }

    public Visibility getVisibility() {
        // The fallback is the lowercase name from Visibility.toString, for example "print", or
        // null when nothing is stored.
        return getVisibility(visibility == null ? null : visibility.toString());
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public boolean isVisible() {
        Visibility visibility1 = getVisibility();
        if (visibility1 == null)
            return true;
        // DEFAULT and SCREEN are visible, PRINT only while isSummary is set, HIDDEN and DEVELOPER
        // never.
        return visibility1.equals(Visibility.DEFAULT)
                || visibility1.equals(Visibility.SCREEN)
                || (isSummary && visibility1.equals(Visibility.PRINT));
    }

    /**
     * The expression result is stored before the lock check, so a locked element still updates
     * editable; an absent value counts as editable.
     */
    private boolean isEditable(Boolean exprFallback) {
        if (editableExp != null) {
            editable = editableExp.evaluateBoolean(expressionRuntime, exprFallback, getUuid());
        }
        if (isLockedByField)
            return false;
        else
            return editable == null || editable;
    }

    public boolean isEditable() {
        return isEditable(editable);
    }

    private boolean isRequired(Boolean exprFallback) {
        if (requiredExp != null) {
            required = requiredExp.evaluateBoolean(expressionRuntime, exprFallback, getUuid());
        }
        // Required only when explicitly true; null counts as not required.
        return required != null && required;
    }

    public boolean isRequired() {
        return isRequired(required);
    }

    /**
     * An element that is hidden or not editable always counts as valid, because invalidElement
     * drops the result for it.
     */
    public boolean isValid() {
        return invalidElement() == null;
    }


    public String getTitleUrl() {
        return titleUrl != null ? titleUrl : "";
    }

    /**
     * Retrieves the placeholder for a view of the field. (If there is an expression the placeholder will be calculated accordingly.)
     * If the field is not editable the method will return an empty string instead.
     * @return placeholder text
     */
    private String getPlaceholder(String exprFallback) {
        if (placeholderExp != null) {
            placeholder = placeholderExp.evaluateString(expressionRuntime, exprFallback, getUuid());
        }
        // Calling isEditable here also re-evaluates editableExp; whenever the element is not
        // editable the placeholder is "", whatever the expression gave.
        return placeholder != null && isEditable() ? placeholder : "";
    }

    public String getPlaceholder() {
        return getPlaceholder(placeholder);
    }

    public boolean hasTopSeparator() {
        // Separators are shown unless the attribute is explicitly false.
        return topSeparator == null || topSeparator;
    }

    public boolean hasLeftSeparator() {
        return leftSeparator == null || leftSeparator;
    }

    public FormElement getParent() {
        return parent;
    }

    public void setParent(FormElement parent) {
        this.parent = parent;
    }

    /**
     * Cached after the first lookup; the walk needs a Sheet ancestor.
     */
    public Form getParentForm() {
        if (parentForm == null) {
            parentForm = getParentSheet().getParentForm();
        }
        return parentForm;
    }

    /**
     * The walk starts at the parent, not at this element, and needs a Sheet somewhere above;
     * without one it reaches a null parent and throws NullPointerException.
     */
    public Sheet getParentSheet() {
        FormElement section = parent;
        while (!(section instanceof Sheet)) {
            section = section.getParent();
        }
        return (Sheet) section;
    }

    /**
     * Starts at the parent, so a nested Section finds the Section around it; like getParentSheet
     * it throws NullPointerException when no Section is above.
     */
    Section getParentSection() {
        FormElement section = parent;
        while (!(section instanceof Section)) {
            section = section.getParent();
        }
        return (Section) section;
    }

    public int getIndexInParent() {
        return index;
    }

    public void setIndexInParent(int index) {
        this.index = index;
    }

    public boolean hasExpression() {
        // Checks the same seven expressions that setDirty marks.
        Expression[] exps = {titleExp, tooltipExp, placeholderExp, requiredExp, editableExp, visibilityExp, validExp};
        for (Expression e : exps) {
            if (e != null)
                return true;
        }
        return false;
    }

    @Override
    public Value getNrxValue() {
        return new FormElementValue<>(this);
    }

    public boolean isShowInvalidIcon() {
        return showInvalidIcon;
    }

    public void setShowInvalidIcon(boolean showInvalidIcon) {
        this.showInvalidIcon = showInvalidIcon;
    }

    public void setIsLockedByField(boolean isLockedByField) {
        this.isLockedByField = isLockedByField;
    }

    public void setDirty() {
        final Expression[] exps = { titleExp, tooltipExp, placeholderExp, requiredExp, editableExp, visibilityExp, validExp };
        for (Expression e : exps) if (e != null) e.setDirty(true);
    }

    FormElement invalidElement() {
        FormElement invalidFormElement = null;
        if (validExp != null) {
            // true is passed as the fallback for the valid expression. When a valid expression
            // exists it alone decides; the required and filled-out check and findInvalidElement
            // are then skipped.
            if (!validExp.evaluateBoolean(expressionRuntime, true, getUuid()))
                invalidFormElement = this;
        } else {
            // Example: a required element whose isFilledOut returns false (the base behaviour)
            // reports itself; otherwise the search moves on to findInvalidElement.
            if (isRequired() && !isFilledOut())
                invalidFormElement = this;
            else
                invalidFormElement = findInvalidElement();
        }
        if (invalidFormElement == null)
            return null;
        else
            return isVisible() && isEditable() ? invalidFormElement : null;
    }

    public BaseElement findElementByXmlId(String id, boolean lookForDirty) {
        // The base only compares its own xmlId; lookForDirty plays no part here.
        return Objects.equals(xmlId, id) ? this : null;
    }

    public FormElement findElementByRefName(String refName, FormElement callingChild, boolean onlyDownwards) {
        // refName must not be null or equals throws. After its own check an element climbs to its
        // parent and passes itself as callingChild, so the parent can tell which child started the
        // search; a parent that is the caller is not searched again, and onlyDownwards stops the
        // climb entirely.
        if (refName.equals(getRefName()))
            return this;
        if (parent != null && parent != callingChild && !onlyDownwards)
            return parent.findElementByRefName(refName, this, false);
        return null;
    }

    public List<FormElement> findElementsByRefName(String id, FormElement callingChild, List<FormElement> result, boolean onlyDownwards) {
        // Same walk as findElementByRefName, but every match is added to result, which must not be
        // null; matches come in order from this element upward.
        if (id.equals(getRefName()))
            result.add(this);
        if (parent != null && parent != callingChild && !onlyDownwards)
            return parent.findElementsByRefName(id, this, result, false);
        return result;
    }

    /**
     * Calling each getter forces every expression to be evaluated and its result stored; isValid
     * runs last, after required, visibility and editable are current.
     */
    public void calculateAllExpressions() {
        getTitle();
        getPlaceholder();
        isVisible();
        isEditable();
        isRequired();
        getTooltip();
        isValid();
    }

    /**
     * Creates a duplicate of this form element.
     *
     * @return a duplicate of the form element.
     */
    protected FormElement duplicate() {
        return duplicate(this, getParent());
    }

    /**
     * The concrete class needs a public constructor taking BaseElement, because getConstructor
     * only finds public ones. Any exception along the way is logged and ends in the
     * IllegalStateException at the end of the method.
     */
    protected FormElement duplicate(FormElement prototypeElement, FormElement parent) {
        try {
            // creating and initializing a new instance of the same type, based on the prototype.
            FormElement newInstance = prototypeElement.getClass().getConstructor(BaseElement.class).newInstance(prototypeElement);
            newInstance.setParent(parent);

            // Copy the copyContent flag declared in the superclass
            if (prototypeElement.getClass().getSuperclass() != null) {
                // Only the direct superclass of the concrete class is searched for the copyContent
                // field, and only a field with exactly that name is copied.
                java.lang.reflect.Field[] prototypeFields = prototypeElement.getClass().getSuperclass().getDeclaredFields();
                for (java.lang.reflect.Field field : prototypeFields) {
                    if (field.getName().equals(Field.COPY_CONTENT_PROPERTY_NAME)) {
                        field.setAccessible(true);
                        try {
                            field.set(newInstance, field.get(prototypeElement));
                        } catch (IllegalAccessException e) {
                            Timber.e(e);
                        }
                    }
                }
            }

            // if the field has the copyContent set, copy all fields, else the fields of the prototype will rest as they are initialized.
            if (((Field) newInstance).isCopyContent()) {
                // Copies only the fields declared on the concrete class itself; lists are copied,
                // images one by one.
                copyFields(prototypeElement, newInstance);
            } else if (newInstance instanceof ImageField) {
                // Clear the images array
                ((ImageField) newInstance).images = new ArrayList<>();
            }

            // If the copyContent of a multi choice is set then copy the selection caches to the new choice field
            if (prototypeElement instanceof ChoiceField
                    && ((ChoiceField) prototypeElement).isMultipleChoice()
                    && ((Field) newInstance).isCopyContent()) {
                ((ChoiceField) newInstance).setAllChoiceList(((ChoiceField) prototypeElement).getChoiceList());
                ((ChoiceField) newInstance).setAllSelectedChoicesCache(((ChoiceField) prototypeElement).getSelectedChoicesCache());
                ((ChoiceField) newInstance).setAllSelectedChoicePaths(((ChoiceField) prototypeElement).getSelectedChoicePaths());
            }

            // Each section is duplicated under the new sheet and then reset so it and everything
            // below it get new UUIDs and fixed evaluated values.
            if (prototypeElement instanceof Sheet) {
                for (Section section : ((Sheet) prototypeElement).getSections()) {
                    Section duplicateSection = (Section) duplicate(section, (Sheet) newInstance);
                    duplicateSection.reset();
                    ((Sheet) newInstance).addSection(duplicateSection);
                }
            }

            // copyFields left a Section's CopyOnWriteArrayList fields empty, so children are added
            // only here, once each; sub-sections for which isCopy() is true are left out of the
            // duplicate, and the duplicated children are not reset here.
            if (prototypeElement instanceof Section) {
                for (Field subField : ((Section) prototypeElement).getSubElements()) {
                    if (subField instanceof Section && ((Section) subField).isCopy())
                        continue;
                    Field newField = (Field) duplicate(subField, (Section) newInstance);
                    ((Section) newInstance).addSubElement(newField);
                }
            }
            return newInstance;
        } catch (Exception e) {
            Timber.e(e);
        }
        // Reached only when an exception was caught above.
        throw new IllegalStateException("Error while trying to create a duplicate of " + prototypeElement.getId());
    }

    private void copyFields(FormElement prototypeElement, FormElement newInstance) {
        // getDeclaredFields lists only fields declared on the concrete class, so inherited fields
        // keep what the BaseElement constructor set.
        ArrayList<java.lang.reflect.Field> fields = new ArrayList<>(Arrays.asList(prototypeElement.getClass().getDeclaredFields()));

        for (java.lang.reflect.Field field : fields) {
            field.setAccessible(true);
            try {
                // Lists get their own copy, so copy and prototype don't change each other; a
                // section's children are duplicated one by one after this.
                Object value = field.get(prototypeElement);
                if (value instanceof CopyOnWriteArrayList) {
                    // For a Section every CopyOnWriteArrayList field becomes an empty list, since
                    // duplicate fills the children afterwards; for other classes the list is
                    // copied so adding or removing entries in one does not affect the other.
                    value = new CopyOnWriteArrayList<>(prototypeElement instanceof Section ? new ArrayList<>() : (List<?>) value);
                } else if (value instanceof ArrayList) {
                    // A new ArrayList holding the same element objects, so the two lists can
                    // change independently while the elements stay shared.
                    value = new ArrayList<>((List<?>) value);
                }
                field.set(newInstance, value);

                // give the new instance its own copies of the images
                if (prototypeElement instanceof ImageField) {
                    ((ImageField) newInstance).images = new ArrayList<>();
                    // Each prototype Image is copied through new Image(image), so both fields end
                    // up with separate Image objects.
                    for (Image image : ((ImageField) prototypeElement).images) {
                        ((ImageField) newInstance).images.add(new Image(image));
                    }
                }
            } catch (IllegalAccessException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Evaluates every expression with a null fallback and writes the normalised result back:
     * title, tooltip and placeholder become non-null strings, required and editable become
     * non-null Booleans, and visibility becomes DEFAULT instead of null. placeholder is set before
     * editable, and its isEditable call still uses the old editable as fallback; a locked element
     * stores editable as false.
     */
    private void resetPrivateFields() {
        title = getTitle(null);
        tooltip = getTooltip(null);
        placeholder = getPlaceholder(null);
        required = isRequired(null);
        editable = isEditable(null);
        visibility = getVisibility(null);
    }

    public void reset() {
        // A fresh UUID comes first, so the expression evaluations in resetPrivateFields already
        // use the new identifier; then the reset goes down through sheets and sections.
        uuid = Utils.createUUID();
        resetPrivateFields();
        if (this instanceof Sheet) {
            for (Section section : ((Sheet) this).getSections()) {
                section.reset();
            }
        }
        if (this instanceof Section)
            for (Field field : ((Section) this).getSubElements()) {
                field.reset();
            }
    }

    /**
     * Adds one with no bounds check; before any resetCount the first call gives 0.
     */
    public void inCrementCount() {
        count++;
    }

    public void decrementCount() {
        count--;
    }

    public int getCount() {
        return count;
    }

    public void resetCount() {
        count = 0;
    }

    @Override
    public String toString() {
        return "FormElement{" +
                "xmlId='" + xmlId + '\'' +
                ", expressionRuntime=" + expressionRuntime +
                ", uuid='" + uuid + '\'' +
                ", title='" + title + '\'' +
                ", topSeparator=" + topSeparator +
                ", leftSeparator=" + leftSeparator +
                '}';
    }

    /**
     * toString gives the lowercase name, so the values compared are "hidden", "screen", "print",
     * "developer" and "default".
     */
    public enum Visibility {
        HIDDEN, SCREEN, PRINT, DEVELOPER, DEFAULT;

        /**
         * Names match exactly and case-sensitively, so "Screen" finds no name; it then goes to the
         * true or false check, which also fails, and null comes back. The input must not be null,
         * because visibilityFromBoolRepresentation calls toLowerCase on it.
         */
        public static Visibility fromString(String input) {
            for (int i = 0; i < Visibility.values().length; ++i) {
                if (Visibility.values()[i].toString().equals(input)) {
                    return Visibility.values()[i];
                }
            }
            return visibilityFromBoolRepresentation(input);
        }

        public static Visibility visibilityFromBoolRepresentation(String input) {
            // Case-insensitive: "TRUE" gives DEFAULT, "False" gives HIDDEN, and anything else, ""
            // included, gives null.
            if (Utils.areBothStringsNotEmptyAndEqual("true", input.toLowerCase())) {
                return DEFAULT;
            } else if (Utils.areBothStringsNotEmptyAndEqual("false", input.toLowerCase())) {
                return HIDDEN;
            }

            return null;
        }

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    /**
     * Base version finds no nested invalid element.
     */
    protected FormElement findInvalidElement() {
        return null;
    }

    public String getFieldIcon() {
        return "";
    }

    /**
     * In the base an element is never filled out, so if it is required and has no valid expression
     * it is always reported by invalidElement.
     */
    public boolean isFilledOut() {
        return false;
    }

    /**
     * No-op in the base class.
     */
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent change) {
    }

}
