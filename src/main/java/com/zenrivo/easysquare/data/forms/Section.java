/*
 * Groups child form fields read from XML by the Simple framework and adds an optional subtitle and
 * footer, each of which can be recomputed from an expression. The children sit in a copy-on-write
 * list that the @Commit step links back to this section. Dirty-marking, expression evaluation,
 * validity checks and lookups all walk that list depth first, in document order. A section can
 * stand in for a separate header: when it is not the header but knows the header's uuid, it
 * reports that uuid as its own. A small click throttle lets repeated clicks on the same uuid
 * through but blocks a click on any other uuid for one second.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.nrx_value.SectionValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.core.Commit;

public class Section extends Field
{
    /**
     * Time in milliseconds of the last accepted click; the initial 0 lets the very first click
     * pass the time check.
     */
    transient long lastTimeClicked = 0;
    transient String lastClickId = "";

    @Attribute(name = "subtitle", required = false)
    private String subtitle;
    @Attribute(name = "subtitle.expression", required = false)
    private Expression subtitleExp;

    @Attribute(name = "footer", required = false)
    private String footer;
    @Attribute(name = "footer.expression", required = false)
    private Expression footerExp;

    @Attribute(name = "copyable", required = false)
    private Boolean copyable;
    @Attribute(name = "isCopy", required = false)
    private Boolean isCopy;

    @Attribute(name = "alignment", required = false)
    private Alignment alignment;
    @Attribute(name = "bottomSeparator", required = false)
    private Boolean bottomSeparator;
    @Attribute(name = "collapsible", required = false)
    private Boolean collapsible;
    @Attribute(name = "initCollapsed", required = false)
    private Boolean initCollapsed;

    /**
     * The union maps each child tag to its class and collects every tag into one list in document
     * order; it may stay null when no child tags are present, which getSubElements covers.
     */
    @ElementListUnion({
            @ElementList(entry = "section", required = false, type = Section.class, inline = true),
            @ElementList(entry = "sheet", required = false, type = Sheet.class, inline = true),
            @ElementList(entry = "textfield", required = false, type = TextField.class, inline = true),
            @ElementList(entry = "numberfield", required = false, type = NumberField.class, inline = true),
            @ElementList(entry = "datefield", required = false, type = DateField.class, inline = true),
            @ElementList(entry = "choicefield", required = false, type = ChoiceField.class, inline = true),
            @ElementList(entry = "checkboxfield", required = false, type = CheckBoxField.class, inline = true),
            @ElementList(entry = "imagefield", required = false, type = ImageField.class, inline = true),
            @ElementList(entry = "signaturefield", required = false, type = SignatureField.class, inline = true),
            @ElementList(entry = "galleryfield", required = false, type = GalleryField.class, inline = true),
            @ElementList(entry = "contactfield", required = false, type = ContactField.class, inline = true),
            @ElementList(entry = "audiofield", required = false, type = AudioField.class, inline = true),
            @ElementList(entry = "button", required = false, type = ButtonField.class, inline = true),
            @ElementList(entry = "notefield", required = false, type = NoteField.class, inline = true),
            @ElementList(entry = "pdffield", required = false, type = PDFField.class, inline = true),
            @ElementList(entry = "attachmentfield", required = false, type = AttachmentField.class, inline = true),
            @ElementList(entry = "separator", required = false, type = SeparatorField.class, inline = true),
            @ElementList(entry = "progressfield", required = false, type = ProgressField.class, inline = true),
    })
    private CopyOnWriteArrayList<Field> subElements;

    @Attribute(name = "style", required = false)
    private String style;

    /**
     * Not XML-mapped, so these two are set only through the setters below; they decide whose uuid
     * getUuid and getFooter use.
     */
    boolean isSectionHeader;
    String sectionHeaderUuid;

    public void setLastTimeClicked(String uuid) {
        lastTimeClicked = System.currentTimeMillis();
        lastClickId = uuid;
    }

    /**
     * A click passes if it repeats the last accepted uuid or if more than 1000 ms have passed.
     * Example: "a" accepted at t=5000 lets "a" through at 5200, but "b" is refused until t is past
     * 6000.
     */
    public boolean canAcceptNextClick(String uuid) {
        return (lastClickId != null && lastClickId.equals(uuid)) || System.currentTimeMillis() - lastTimeClicked > 1000;
    }

    /**
     * Checks and records in one step, so every accepted click restarts the one-second window;
     * calling canAcceptNextClick alone records nothing.
     */
    public boolean canProcessClick(String uuid) {
        if (canAcceptNextClick(uuid)) {
            setLastTimeClicked(uuid);
            return true;
        }
        return false;
    }

    public Section()
    {
        type = "s"; // default
    }

    /**
     * The prototype must be a Section or the cast throws. Expressions are rebuilt from their
     * source so the copy has its own evaluation state. Children are not copied: only an empty list
     * is made when the prototype had one. The style is not copied here either;
     * makeCopyForSectionAdding sets it afterwards.
     */
    public Section(BaseElement prototype)
    {
        super(prototype);

        Section section = (Section) prototype;

        subtitle = section.subtitle;
        subtitleExp = section.subtitleExp!=null? new Expression(section.subtitleExp.getExpressionSource()):null;
        footer = section.footer;
        footerExp = section.footerExp!=null? new Expression(section.footerExp.getExpressionSource()):null;
        copyable = section.copyable;
        isCopy = section.isCopy;
        alignment = section.alignment;
        bottomSeparator = section.bottomSeparator;
        type = "s";

        if (section.subElements != null) {
            subElements = new CopyOnWriteArrayList();
        }

        collapsible = section.collapsible;
        initCollapsed = section.initCollapsed;
    }

    public static Section withTitle(String title, String subtitle, String footer){
        Section section = new Section();
        section.title = title;
        section.subtitle = subtitle;
        section.footer = footer;
        return section;
    }

    public String getSubtitle() {
        // The current subtitle is passed as the expression's fallback, and the result is stored
        // back, so the last evaluated text stays in the field.
        if (subtitleExp != null) subtitle = subtitleExp.evaluateString(expressionRuntime, subtitle, getUuid());

        return subtitle!=null?subtitle:"";
    }

    public String getFooter() {
        // A header evaluates against its own uuid; any other section passes sectionHeaderUuid,
        // which is null if none was set.
        if (footerExp != null) footer = footerExp.evaluateString(expressionRuntime, footer, isSectionHeader?getUuid():sectionHeaderUuid);

        return footer!=null?footer:"";
    }

    @Override
    public String getUuid() {
        // A non-header section linked to a header reports the header's uuid, so both resolve to
        // one identity.
        if (!isSectionHeader && sectionHeaderUuid != null)
            return sectionHeaderUuid;
        else return super.getUuid();
    }

    public boolean isCopyable() {
        return copyable!=null && copyable;
    }

    public boolean isCopy() {
        return isCopy!=null && isCopy;
    }

    public Alignment getAlignment() {
        return alignment==null?Alignment.left:alignment;
    }

    public boolean hasBottomSeparator() {
        // An unset attribute means the separator is shown.
        return bottomSeparator==null?true:bottomSeparator;
    }

    public List<Field> getSubElements() {
        // When the list is null, a fresh empty list is returned but not stored, so adding to it
        // does not change the section; addSubElement stores it.
        return subElements==null? new CopyOnWriteArrayList<Field>():subElements;
    }

    public Field getSubElementAt(int index) {
        // Out-of-range indexes, including negatives, return null instead of throwing.
        return index>=0 && index<getSubElements().size()?subElements.get(index):null;
    }

    public Boolean getCollapsible() {
        return collapsible!=null?collapsible:false;
    }

    public Boolean getInitCollapsed() {
        // A section starts collapsed only if it is collapsible. With collapsible true and
        // initCollapsed unset the result is true; with collapsible unset and initCollapsed true it
        // is false.
        return initCollapsed==null?getCollapsible(): (initCollapsed && getCollapsible());
    }

    public String getStyle() {
        // Any value other than exactly "border", including null, maps to "default".
        return style==null || !style.equals("border")?"default":"border";
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setInitCollapsed(boolean val) {
        initCollapsed = val;
    }

    @Override
    public boolean isFilledOut() {
        for (Field field : getSubElements()) {
            if (field.isFilledOut() && field.getConsiderFilledOut().equals("always")) {
                return true;
            } else if (field.getConsiderFilledOut().equals("notForSheet")){
                return false;
            }
        }
        return false;
    }

    public boolean hasVisibleChild() {
        for (FormElement formElement : getSubElements()) {
            if (formElement.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasExpression() {
        return (subtitleExp != null) || (footerExp != null) || super.hasExpression();
    }

    @Override
    public Value getNrxValue() {
        return new SectionValue(this);
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (subtitleExp != null) subtitleExp.setDirty(true);
        if (footerExp != null) footerExp.setDirty(true);

        for (FormElement element : getSubElements()){
            element.setDirty();
        }
    }

    public void addSubElement(Field element) {
        // Storing the list returned by getSubElements replaces a null list before the add; the
        // cast holds because both branches yield a CopyOnWriteArrayList.
        subElements = (CopyOnWriteArrayList<Field>) getSubElements();
        subElements.add(element);
    }

    public Section makeCopyForSectionAdding() {
        // isCopy is set to true only for the duration of duplicate. This lets child copy
        // constructors such as TextField's, which check the prototype's parent section, start from
        // default values. The copy constructor also copies the flag, so the new section keeps
        // isCopy true. The original value, even null, is then restored on this section.
        Boolean isCopy = this.isCopy;
        this.isCopy = true;
        Section section = (Section) duplicate(this, getParent());
        section.style = this.style;
        this.isCopy = isCopy;
        return section;
    }

    @Override
    protected FormElement findInvalidElement() {
        // Returns the first invalid descendant in child order, or null when there are none.
        for (FormElement formElement : getSubElements()) {
          FormElement invalidElement = formElement.invalidElement();
          if (invalidElement != null) {
              return invalidElement;
          }
        }
        return null;
    }

    @Override
    public BaseElement findElementByXmlId(String xmlId, boolean lookForDirty) {
        // Only children are searched, never this section itself; the first depth-first match is
        // returned.
        if(subElements != null) {
            for (Field field : subElements) {
                BaseElement elementPreFound = field.findElementByXmlId(xmlId, lookForDirty);
                if (elementPreFound != null) return elementPreFound;
            }
        }
        return null;
    }

    @Override
    public FormElement findElementByRefName(String refName, FormElement caller, boolean onlyDownwards) {
        // The search checks this section, then each child except the caller, then the parent
        // unless onlyDownwards is set. Children receive this as caller so they do not climb back
        // up, and skipping the caller keeps an already searched subtree from being searched again.
        if (refName.equals(getRefName())) return this;
        if (subElements != null) {
            for (FormElement element : subElements) {
                if (element != caller) {
                    FormElement preFound = element.findElementByRefName(refName, this, onlyDownwards);
                    if (preFound != null) return preFound;
                }
            }
        }
        if (getParent() != null && getParent() != caller && !onlyDownwards) {
            return getParent().findElementByRefName(refName, this, false);
        }

        return null;
    }

    @Override
    public List<FormElement> findElementsByRefName(String refName, FormElement caller, List<FormElement> items, boolean onlyDownwards) {
        // Walks the tree the same way as findElementByRefName, but adds every match to items
        // instead of stopping at the first one. Matches come in this order: self, subtree, then
        // the rest of the ancestors.
        if (refName.equals(getRefName())) items.add(this);

        if (subElements != null) {
            for (FormElement element : subElements) {
                if (element != caller)
                    items = element.findElementsByRefName(refName, this, items, onlyDownwards);
            }
        }
        if (getParent() != null && getParent() != caller && !onlyDownwards) {
            return getParent().findElementsByRefName(refName, this, items, false);
        }
        return items;
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        // Both getters are called only to evaluate their expressions and store the results.
        getSubtitle();
        getFooter();
        for(FormElement element : getSubElements()){
            element.calculateAllExpressions();
        }
    }

    @Commit
    @Override
    public void prepareData() {
        super.prepareData();
        for(Field element : getSubElements()){
            element.setParent(this);
            element.prepareData();
        }
    }

    public String getChatSubtitle(){
        String subtitle = getSubtitle();
        // With a title, a bullet is placed on the side facing it: left alignment gives " • sub",
        // anything else gives "sub • ". Without a title, the plain subtitle is returned.
        if (!getTitle().isEmpty()) {
            return getAlignment().equals(Alignment.left) ? " \u2022 " + subtitle : subtitle + " \u2022 ";
        } else {
            return subtitle;
        }
    }

    public boolean isSectionHeader() {
        return isSectionHeader;
    }

    public void setSectionHeader(boolean sectionHeader) {
        isSectionHeader = sectionHeader;
    }

    public void setSectionHeaderUuid(String sectionHeaderUuid) {
        this.sectionHeaderUuid = sectionHeaderUuid;
    }

    public boolean isSectionHeaderEmpty() {
        // This reads the raw fields, so an expression-driven subtitle counts only after
        // getSubtitle has stored it; the footer and the other attributes are not checked.
        return title == null && subtitle == null && copyable == null && collapsible == null;
    }

    @Override
    public String toString() {
        return "Section{" +
                "xmlId='" + xmlId + '\'' +
                ", expressionRuntime=" + expressionRuntime +
                ", uuid='" + uuid + '\'' +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", topSeparator=" + topSeparator +
                ", leftSeparator=" + leftSeparator +
                ", subtitle='" + subtitle + '\'' +
                ", subtitleExp=" + subtitleExp +
                ", footer='" + footer + '\'' +
                ", footerExp=" + footerExp +
                ", copyable=" + copyable +
                ", isCopy=" + isCopy +
                ", alignment=" + alignment +
                ", bottomSeparator=" + bottomSeparator +
                ", collapsible=" + collapsible +
                ", initCollapsed=" + initCollapsed +
                ", subElements=" + subElements +
                ", isSectionHeader=" + isSectionHeader +
                ", sectionHeaderUuid='" + sectionHeaderUuid + '\'' +
                '}';
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPSection";
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }


    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_section_footer;
    }
}
