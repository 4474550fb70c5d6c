/*
 * Represents one node in a tree of selectable choices read from nested XML elements, with title,
 * subtitle, selection flags and layout spans. Parent links are not in the XML: prepareData sets
 * them after parsing, and mergedIdenticalChoices and setParent set them on merged trees.
 * mergedIdenticalChoices folds duplicate choices together level by level, and
 * makeCopyOfChainUpToRootChoice extracts the single path from a choice to its root. Since equals
 * and hashCode include the parent, choices compare by their whole ancestor chain.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.nrx_value.nrx_Choice;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(strict = false)
public class Choice extends BaseElement {

    /**
     * Back link to the enclosing choice; not read from XML and left null by the copy constructor.
     */
    private transient Choice parent;

    @Attribute(name="title", required=false)
    private String title;

    @Attribute(name="subtitle", required=false)
    private String subtitle;

    @Attribute(name="selected", required=false)
    private Boolean selected;

    @Attribute(name="default", required=false)
    private Boolean selectedByDefault;

    @Attribute(name="selectionIndex", required=false)
    private Integer selectionIndex;

    @ElementList(entry="choice", type=Choice.class, inline=true, required=false)
    private List<Choice> subchoices;

    @Attribute(name="span", required=false)
    private Integer span;

    @Attribute(name="span.s", required=false)
    private Integer spanS;

    @Attribute(name="span.m", required=false)
    private Integer spanM;

    @Attribute(name="span.l", required=false)
    private Integer spanL;

    public Choice() {
        super();
    }

    /**
     * Deep copy that keeps the prototype's uuid and copies each subchoice recursively; the copies'
     * parent links are not set here.
     */
    public Choice(BaseElement prototype) {
        super(prototype);

        Choice proto = (Choice) prototype;
        this.uuid = proto.getUuid();
        this.title = proto.title;
        this.subtitle = proto.subtitle;
        this.selected = proto.selected;
        this.selectedByDefault = proto.selectedByDefault;
        this.selectionIndex = proto.selectionIndex;

        if (proto.subchoices != null && !proto.subchoices.isEmpty()) {
            this.subchoices = new ArrayList<>();
            for (Choice child : proto.subchoices) {
                this.subchoices.add(new Choice(child));
            }
        }
        span = proto.span;
        spanS = proto.spanS;
        spanM = proto.spanM;
        spanL = proto.spanL;
    }

    /**
     * Each copy is then pointed at the source's parent and at the source's own subchoice list, so
     * the deep-copied children are dropped and the list is shared with the original.
     */
    static List<Choice> createCopyOfChoiceList(List<Choice> choiceList) {

        List<Choice> copiedChoiceList = new ArrayList<>();

        for (Choice c : choiceList) {
            Choice copyChoice = new Choice(c);
            copyChoice.parent = c.parent;
            copyChoice.subchoices = c.subchoices;
            copiedChoiceList.add(copyChoice);
        }

        return copiedChoiceList;
    }


    /**
     * Pairs the first copy of a group of identical choices with the subchoices gathered from every
     * member of that group.
     */
    private static class Tuple {
        final Choice choice;
        public final List<Choice> choiceList;

        Tuple(Choice c, List<Choice> cl) {
            choice = c;
            choiceList = cl;
        }
    }

    /**
     * Choices sharing xmlId, title and subtitle merge into one, in first-appearance order; the
     * getters make a null title equal to an empty one. Example: [A with x,y; B; A with x] becomes
     * [A, B], A's children x, y.
     */
    static List<Choice> mergedIdenticalChoices(List<Choice> choices) {
        List<Tuple> aggregatedChoicesList = new ArrayList<>();
        for (Choice choice : choices) {
            Choice identicalChoice = null;
            List<Choice> identicalSubChoices = null;
            for (Tuple t : aggregatedChoicesList) {
                Choice choice2 = t.choice;
                if (Objects.equals(choice.xmlId, choice2.xmlId)
                        && Objects.equals(choice.getTitle(), choice2.getTitle())
                        && Objects.equals(choice.getSubtitle(), choice2.getSubtitle())) {
                    identicalChoice = choice2;
                    identicalSubChoices = t.choiceList;
                    break;
                }
            }
            if (identicalChoice == null) {
                Choice copiedChoice = new Choice(choice);
                // getSubchoices gives an empty list for null, and the copied list is a fresh
                // ArrayList, so the addAll below never alters a source choice's list.
                List<Choice> copiedSubChoices = createCopyOfChoiceList(choice.getSubchoices());
                aggregatedChoicesList.add(new Tuple(copiedChoice, copiedSubChoices));
            } else {
                identicalSubChoices.addAll(choice.getSubchoices());
            }
        }

        List<Choice> mergedChoicesList = new ArrayList<>();
        for (Tuple t : aggregatedChoicesList) {
            Choice mergedChoice = t.choice;
            // The gathered children are merged the same way and reattached to the merged copy; an
            // empty result is stored as null, like an element parsed with no nested choices.
            mergedChoice.subchoices = mergedIdenticalChoices(t.choiceList);
            if (mergedChoice.subchoices != null && !mergedChoice.subchoices.isEmpty()) {
                for (Choice subChoice : mergedChoice.subchoices) {
                    subChoice.setParent(mergedChoice);
                }
            } else {
                mergedChoice.subchoices = null;
            }
            mergedChoicesList.add(mergedChoice);
        }
        return mergedChoicesList;
    }

    public List<Choice> getSubchoices() {
        if(subchoices == null){
            return new ArrayList<>(0);
        }
        return subchoices;
    }

    public boolean hasSubchoices() {
        return subchoices != null && subchoices.size() > 0;
    }

    public boolean isSelected() {
        return selected != null && selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getSubtitle() {
        return subtitle == null ? "" : subtitle;
    }

    boolean isSelectedByDefault() {
        return selectedByDefault != null && selectedByDefault;
    }

    public boolean isLeafNode(){
        return getSubchoices().isEmpty();
    }

    public Choice getParent() {
        return parent;
    }

    public Integer getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(Integer selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    /**
     * Tablets use span.m and phones span.s, each falling back to span and then 0. Example: on a
     * phone with spanS null and span 2, the result is 2.
     */
    public int getSpan(boolean  isTablet){
        Integer value = isTablet ? spanM : spanS;
        if(value == null){
            value = span;
        }
        return value == null ? 0 : value;
    }

    /**
     * Returns the root of a copied chain in which each ancestor copy holds only the copy below it,
     * while this choice's copy keeps copies of all its own subchoices. Example: R > P > C gives R'
     * > P' > C'.
     */
    Choice makeCopyOfChainUpToRootChoice(){
        return getRootOfChoice(recursiveChoiceChainCopy(this, null));
    }

    private Choice recursiveChoiceChainCopy(Choice currentChoice, Choice subChoice){
        Choice copy = new Choice(currentChoice);

        Choice parentChoice = currentChoice.parent;

        if(parentChoice != null){
            copy.parent = recursiveChoiceChainCopy(parentChoice, copy);
        }

        if(subChoice != null){
            ArrayList<Choice> subChoices = new ArrayList<>();
            subChoices.add(subChoice);
            copy.subchoices = subChoices;
        }

        return copy;
    }

    /**
     * Follows the first subchoice at each level; on a chain from makeCopyOfChainUpToRootChoice
     * this reaches the starting choice's copy, or goes below it if that copy has subchoices.
     */
    Choice getFarthestDescendent() {
        if(getSubchoices().size() == 0){
            return this;
        } else {
            return getSubchoices().get(0).getFarthestDescendent();
        }
    }

    private Choice getRootOfChoice(Choice currentChoice){
        Choice parentChoice = currentChoice.parent;
        return parentChoice == null ? currentChoice : getRootOfChoice(parentChoice);
    }

    /**
     * Case-insensitive substring match on title or subtitle, optionally climbing through the
     * parents; an empty search matches every choice.
     */
    public boolean containsSearchWord(String search, boolean includingParents){
        if(getTitle() != null && getTitle().toLowerCase().contains(search.toLowerCase())){
            return true;
        }
        if(getSubtitle() != null && getSubtitle().toLowerCase().contains(search.toLowerCase())){
            return true;
        }

        if(includingParents && parent != null){
            return parent.containsSearchWord(search, true);
        }

        return false;
    }

    /**
     * Joins the ancestors' titles with an arrow, from the root down to the direct parent, leaving
     * out this choice's own title. Example: Building > Floor > this gives Building → Floor; a root
     * choice gives the empty string.
     */
    public String getPathString() {
        Choice currentChoice = parent;

        if(currentChoice == null){
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if(currentChoice.title != null){
            sb.append(currentChoice.title);
        }

        while((currentChoice = currentChoice.parent) != null){
            sb.insert(0, currentChoice.title + " \u2192 ");
        }
        return sb.toString();
    }

    /**
     * Compares the raw Booleans, so an unset default with selected false counts as filled out
     * although both read as unselected.
     */
    protected boolean isFilledOut() {
        return !Objects.equals(this.selectedByDefault, this.selected);
    }

    @Override
    public Value getNrxValue()
    {
        return new nrx_Choice(this);
    }

    @Override
    @Commit
    public void prepareData(){
        super.prepareData();
        for(Choice c : getSubchoices()){
            c.parent = this;
        }
    }

    public void setParent(Choice parent) {
        this.parent = parent;
    }

    /**
     * Comparing parent recurses through equals, so two choices are equal only if their whole
     * ancestor chains match; hashCode walks the same chain.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Choice choice = (Choice) o;

        if (!Objects.equals(parent, choice.parent)) return false;
        if (!Objects.equals(title, choice.title)) return false;
        if (!Objects.equals(xmlId, choice.xmlId)) return false;
        return Objects.equals(subtitle, choice.subtitle);
    }

    @Override
    public int hashCode() {
        int result = parent != null ? parent.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (xmlId != null ? xmlId.hashCode() : 0);
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        return result;
    }

    @Override
    public String getEditScriptIdentifier(){
        return "OPChoice";
    }
}
