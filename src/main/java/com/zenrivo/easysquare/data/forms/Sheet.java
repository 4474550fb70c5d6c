/*
 * Models a sheet: XML attributes for subtitle, icon, link, chat and scrolling, an ordered list of
 * sections, and a transient link to its form. After reading, prepareData makes each section's
 * parent this sheet and then prepares it; the upward ref-name searches and getParentForm rely on
 * those links. Lookups by xml id, the validity check and the fill state walk the sections in order
 * and stop at the first hit, while the ref-name searches can also climb to the parent. setDirty
 * and calculateAllExpressions handle the sheet's own icon expression and then pass down to every
 * section.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.nrx_value.SheetValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

/**
 * A page of a form holding sections. The form's root is a sheet, and a sheet inside a section
 * opens as its own page.
 */
public class Sheet extends Field {

    @Attribute(name = "subtitle", required = false)
    private String subtitle;
    @Attribute(name = "icon", required = false)
    private String icon;
    /**
     * Evaluated by getComputedIcon, whose result replaces icon.
     */
    @Attribute(name = "icon.expression", required = false)
    private Expression iconExp;
    @Attribute(name = "url", required = false)
    private String url;
    /**
     * These are Boolean wrappers, so an absent attribute stays null, and isChat and
     * shouldScrollToBottom read null as false.
     */
    @Attribute(name = "chat", required = false)
    private Boolean chat;
    @Attribute(name = "scrollToBottom", required = false)
    private Boolean scrollToBottom;

    /**
     * Section elements sit directly in the sheet element, so the list is null until getSections
     * creates it.
     */
    @ElementList(entry = "section", inline = true, required = false, type = Section.class)
    private List<Section> sections;

    /**
     * Set for the form's root sheet; a nested sheet finds its form through its parents.
     */
    private transient Form parentForm;

    public Sheet() {
        type = "sh";
    }

    /**
     * The sections are not copied here; FormElement.duplicate adds copies of them.
     */
    public Sheet(BaseElement prototype) {
        super(prototype);
        Sheet sheet = (Sheet) prototype;
        subtitle = sheet.subtitle;
        icon = sheet.icon;
        // The copy gets a new Expression built from the prototype's source, not the same
        // Expression object.
        iconExp = sheet.iconExp != null ? new Expression(sheet.iconExp.getExpressionSource()) : null;
        url = sheet.url;
        chat = sheet.chat;
        scrollToBottom = sheet.scrollToBottom;
        type = "sh";
    }

    public List<Section> getSections() {
        // Created lazily; callers get the field itself, so addSection and removeSubElement change
        // this sheet.
        if (sections == null) {
            sections = new ArrayList<>();
        }
        return sections;
    }

    public void addSection(Section section) {
        getSections().add(section);
    }

    public int getIndexOfSection(Section section) {
        return getSections().indexOf(section);
    }

    public void insertSubElementAtIndex(Section section, int index) {
        // Unlike addSection, this also sets the section's parent. The index must lie between 0 and
        // the section count, or List.add throws.
        section.setParent(this);
        getSections().add(index, section);
    }

    public void removeSubElement(Section section) {
        // Removes the first equal section and leaves that section's parent link as it was.
        getSections().remove(section);
    }

    public String getSubtitle() {
        return subtitle == null ? "" : subtitle;
    }

    /**
     * icon.expression overrules icon.
     */
    public String getComputedIcon() {
        if (iconExp != null) {
            // The current icon is passed in, and the result is stored back into icon, so each
            // evaluation starts from the previous result.
            icon = iconExp.evaluateString(expressionRuntime, icon, getUuid());
        }
        return icon == null ? "" : icon;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public boolean isChat() {
        return chat != null && chat;
    }

    public boolean shouldScrollToBottom() {
        return scrollToBottom != null && scrollToBottom;
    }

    void setParentForm(Form parentForm) {
        this.parentForm = parentForm;
    }

    @Override
    public Form getParentForm() {
        // Asks up the parent chain only while nothing is cached and a parent exists, and caches
        // the answer. A root sheet already has its form from Form.prepareData.
        if (parentForm == null && getParent() != null) {
            parentForm = super.getParentForm();
        }
        return parentForm;
    }

    @Override
    public boolean isFilledOut() {
        // The sheet counts as filled out as soon as any one section is; a sheet with no sections
        // is not.
        for (Section section : getSections()) {
            if (section.isFilledOut()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected FormElement findInvalidElement() {
        // Gives the first invalid element in section order, or null when every section is valid.
        for (Section section : getSections()) {
            FormElement invalidElement = section.invalidElement();
            if (invalidElement != null) {
                return invalidElement;
            }
        }
        return null;
    }

    @Override
    public BaseElement findElementByXmlId(String xmlId, boolean lookForDirty) {
        // The sheet itself is never matched against xmlId; only the subtrees of its sections are
        // searched.
        for (Section section : getSections()) {
            BaseElement element = section.findElementByXmlId(xmlId, lookForDirty);
            if (element != null) return element;
        }
        return null;
    }

    /**
     * Same walk as Section: this sheet, its sections, then the parent, never turning back to the
     * caller.
     */
    @Override
    public FormElement findElementByRefName(String refName, FormElement caller, boolean onlyDownwards) {
        // refName must not be null, since equals is called on it.
        if (refName.equals(getRefName())) return this;
        for (Section section : getSections()) {
            // Skipping the caller keeps a search that came up out of a section from going back
            // down into that same section.
            if (section != caller) {
                FormElement found = section.findElementByRefName(refName, this, onlyDownwards);
                if (found != null) return found;
            }
        }
        // Climbs with this sheet as the caller and onlyDownwards false. A search started in
        // section A of a nested sheet S checks S, then S's other sections, then S's parent, which
        // does not go back into S.
        if (getParent() != null && getParent() != caller && !onlyDownwards) {
            return getParent().findElementByRefName(refName, this, false);
        }
        return null;
    }

    @Override
    public List<FormElement> findElementsByRefName(String refName, FormElement caller, List<FormElement> items, boolean onlyDownwards) {
        // Collects every match instead of stopping at the first. The items list is passed through
        // each call and replaced by whatever that call returns.
        if (refName.equals(getRefName())) items.add(this);
        for (Section section : getSections()) {
            if (section != caller) {
                items = section.findElementsByRefName(refName, this, items, onlyDownwards);
            }
        }
        if (getParent() != null && getParent() != caller && !onlyDownwards) {
            return getParent().findElementsByRefName(refName, this, items, false);
        }
        return items;
    }

    @Override
    public boolean hasExpression() {
        return iconExp != null || super.hasExpression();
    }

    @Override
    public void setDirty() {
        // The sheet's own state is marked first, then its icon expression and every section, so
        // the whole subtree gets recomputed.
        super.setDirty();
        if (iconExp != null) iconExp.setDirty(true);
        for (Section section : getSections()) {
            section.setDirty();
        }
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        // Called only for its side effect of refreshing the icon field.
        getComputedIcon();
        for (Section section : getSections()) {
            section.calculateAllExpressions();
        }
    }

    /**
     * Simple XML calls this after reading; parent links are set before each section prepares its
     * own children.
     */
    @Commit
    @Override
    public void prepareData() {
        // Each section gets this sheet as its parent before it prepares, so its upward links
        // already work while it prepares its own children.
        super.prepareData();
        for (Section section : getSections()) {
            section.setParent(this);
            section.prepareData();
        }
    }

    @Override
    public Value getNrxValue() {
        return new SheetValue(this);
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPSheet";
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }
}
