/*
 * Models a checkbox form field read from XML, whose subtitle and checked state can each be
 * overridden by an expression. Evaluating an expression writes its result back into subtitle or
 * checked, so the getters change state, and calculateAllExpressions and reset rely on that. Edit
 * scripts set the state through setChecked, and setDirty flags both expressions together with the
 * field.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.CheckBoxFieldValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import org.simpleframework.xml.Attribute;

public class CheckBoxField extends Field {

    @Attribute(name = "subtitle", required = false)
    private String subtitle;

    @Attribute(name = "multiline", required = false)
    private Boolean multiLine;

    @Attribute(name = "defaultValue", required = false)
    private Boolean defaultValue;

    @Attribute(name = "subtitle.expression", required = false)
    private Expression subtitleExp;

    @Attribute(name = "checked.expression", required = false)
    private Expression checkedExp;

    @Attribute(name = "checked", required = false)
    private Boolean checked;

    @Attribute(name = "autolock", required = false)
    private Boolean autolock;

    public CheckBoxField(){
        super();
        type = "cbf";
    }

    public CheckBoxField(BaseElement prototype){
        super(prototype);

        CheckBoxField pt = (CheckBoxField) prototype;
        this.subtitle = pt.subtitle;
        this.defaultValue = pt.defaultValue;
        this.subtitleExp = pt.subtitleExp;
        this.checkedExp = pt.checkedExp;
        this.autolock = pt.autolock;
        type = "cbf";

        // the value of checked should not be copied of copy of section
        if(pt.checked != null && (pt.getParent() == null || !pt.getParentSection().isCopy() )){
            this.checked = pt.checked;
        } else {
            // Reached when the prototype has no checked value or lies in a copied section, so the
            // copy starts from the prototype's default, which may itself be null.
            this.checked = pt.defaultValue;
        }
    }

    /**
     * An absent defaultValue counts as unchecked.
     */
    public boolean getDefaultValue(){
        return defaultValue != null && defaultValue;
    }

    /**
     * With subtitleExp set, evaluates it with the given fallback and stores the result in
     * subtitle; a null result is returned as the empty string.
     */
    private String getSubtitle(String defaultSubtitle){
        // subtitle.expression overrules subtitle
        if(subtitleExp != null){
            subtitle = subtitleExp.evaluateString(expressionRuntime, defaultSubtitle, getUuid());
        }

        return subtitle == null ? "" : subtitle;
    }

    /**
     * Passes the current subtitle as fallback, so an expression that yields nothing keeps the
     * previous text.
     */
    public String getSubtitle(){
        return getSubtitle(subtitle);
    }

    /**
     * Stores the expression result in checked before the null-as-false test, as
     * getSubtitle(String) does for the subtitle.
     */
    private boolean isChecked(Boolean fallbackChecked){
        // checked.expression overrules checked
        if(checkedExp != null){
            checked = checkedExp.evaluateBoolean(expressionRuntime, fallbackChecked, getUuid());
        }

        return checked != null && checked;
    }

    public boolean isChecked(){
        return isChecked(checked);
    }

    @Override
    public boolean isEditable(){
        // A checkbox driven by a checked expression is never editable, whatever the base class
        // allows.
        return super.isEditable() && checkedExp == null;
    }

    @Override
    public boolean isAutoLock() {
        return autolock != null && autolock;
    }

    @Override
    public boolean isFilledOut(){
        // Both sides read null as false, so with neither defaultValue nor checked set the field
        // counts as not filled out.
        if(getDefaultValue() == isChecked()){
            return false;
        }

        // checked.expression overrules checked
        if(checkedExp != null){
            // With a checked expression, the field counts as filled out only when evaluating it as
            // a string with no fallback yields null.
            String c = checkedExp.evaluateString(expressionRuntime, null, getUuid());
            return c == null;
        }

        return true;
    }

    @Override
    public boolean hasExpression(){
        return subtitleExp != null || checkedExp != null || super.hasExpression();
    }

    @Override
    public Value getNrxValue()
    {
        return new CheckBoxFieldValue(this);
    }

    @Override
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent change)
    {
        String newValue = change.getStringNewValue();
        // Boolean.valueOf gives true only for the text true in any letter case; null or any other
        // text unchecks the box.
        boolean checked = Boolean.valueOf(newValue);

        setChecked(checked);
    }

    public void setChecked(boolean checked){
        this.checked = checked;
    }

    public void setAutolock(Boolean autolock) {
        this.autolock = autolock;
    }
    public Boolean getMultiLine() {
        return (this.multiLine == null ? Boolean.valueOf(false) : this.multiLine);
    }

    public void setMultiLine(Boolean multiLine) {
        this.multiLine = multiLine;
    }

    @Override
    public void setDirty(){
        super.setDirty();
        if(subtitleExp != null){
            subtitleExp.setDirty(true);
        }
        if(checkedExp != null){
            checkedExp.setDirty(true);
        }
    }

    @Override
    public void reset(){
        super.reset();

        // re-evaluate expressions without fallback, otherwise restore the default
        if(checkedExp != null){
            // isChecked(null) already assigns checked, and this assignment then turns a null
            // expression result into false.
            checked = isChecked(null);
        } else {
            checked = defaultValue;
        }
        if(subtitleExp != null){
            // getSubtitle(null) returns the empty string for a null result, so subtitle ends up
            // empty rather than null.
            subtitle = getSubtitle(null);
        }
    }

    @Override
    public void calculateAllExpressions(){
        super.calculateAllExpressions();
        // Both getters are called only to write the evaluated expressions into subtitle and
        // checked; their return values are dropped.
        getSubtitle();
        isChecked();
    }

    @Override
    public String getEditScriptIdentifier(){
        return "OPCheckboxField";
    }

    @Override
    public boolean isSupportedByEditScript(){
        return true;
    }

    // Views
    @Override
    public int getLayoutID(){
        return R.layout.viewgroup_formelement_checkboxfield;
    }

}
