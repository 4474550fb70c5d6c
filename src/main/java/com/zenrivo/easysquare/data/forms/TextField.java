/*
 * Represents a single-line or multi-line text input whose value is the XML element's text,
 * optionally driven by an expression. It also has a default value, a keyboard type and length
 * limits. Each call to getText re-evaluates the expression and stores the result in text, so the
 * filled-out test, validation and reset all read through it. The copy constructor and reset fall
 * back to the default value, and edit-script changes write the new string directly.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.TextFieldValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class TextField extends Field
{
    @Text(required = false)
    private String text;

    @Attribute(name = "text.expression", required = false)
    private Expression textExp;

    @Attribute(name = "defaultValue", required = false)
    private String defaultValue;

    @Attribute(name = "keyboard", required = false)
    private KeyboardType keyboardType;

    @Attribute(name = "minlength", required = false)
    private Integer minLength;

    @Attribute(name = "maxlength", required = false)
    private Integer maxLength;

    @Attribute(name = "multiline", required = false)
    private Integer multiline;

    public TextField()
    {
        type = "tf";
    }

    public TextField(BaseElement prototype)
    {
        super(prototype);

        // The prototype must be a TextField or the cast throws.
        TextField textField = (TextField) prototype;

        defaultValue = textField.defaultValue;
        keyboardType = textField.keyboardType;
        minLength = textField.minLength;
        maxLength = textField.maxLength;
        multiline = textField.multiline;
        type = "tf";

        // The expression is rebuilt from its source so the copy has its own evaluation state.
        textExp = textField.textExp != null ? new Expression(textField.textExp.getExpressionSource()) : null;

        // copies of a section start with the default value instead of the entered text
        if (textField.text == null || (textField.getParent() != null && textField.getParentSection().isCopy())){
            text = textField.defaultValue;
        } else {
            text = textField.text;
        }
    }

    /**
     * defaultVal is passed to the expression as its fallback argument, and the result overwrites
     * text. getText passes the current text, while validation and reset pass null; a null text
     * yields "".
     */
    private String getText(String defaultVal) {
        if (textExp != null) text = textExp.evaluateString(expressionRuntime, defaultVal, getUuid());

        return text != null ? text : "";
    }

    public String getText() {
        return getText(text);
    }

    public String getDefaultValue()
    {
        return defaultValue == null ? "" : defaultValue;
    }

    public KeyboardType getKeyboardType() {
        return keyboardType != null ? keyboardType : KeyboardType.Default;
    }

    public void setText(String newValue)
    {
        text = newValue;
    }

    public int getMinLength() {
        return minLength == null ? 0 : minLength;
    }

    public int getMaxLength() {
        return maxLength == null ? 0 : maxLength;
    }

    @Override
    public boolean isFilledOut()
    {
        // Filled out means the text differs from the default, with a null default counting as "",
        // and any expression evaluates to null with a null fallback. Example: default "" and typed
        // "abc" with no expression gives true. Calling getText here can also update text.
        return !Objects.equals(getDefaultValue(), getText()) &&
                (textExp == null || textExp.evaluateString(expressionRuntime, null, getUuid()) == null);
    }

    @Override
    public boolean isEditable()
    {
        // Expression-driven text is never user-editable.
        return super.isEditable() && textExp == null;
    }

    @Override
    public Value getNrxValue() {
        return new TextFieldValue(this);
    }

    @Override
    public boolean hasExpression() {
        return (textExp != null) || super.hasExpression();
    }

    public int getMultiLines(){
        // null gives 1, 0 means unlimited (Integer.MAX_VALUE), 1 and negatives give 1, and 5 gives
        // 5.
        if (multiline == null) return 1;
        else if(multiline == 0) return Integer.MAX_VALUE;
        else return multiline <= 1 ? 1 : multiline;
    }

    @Override
    public void setValueFromEditScript(Edit editScript, EditChangeFieldContent editChange)
    {
        setText(editChange.getStringNewValue());
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (textExp != null) textExp.setDirty(true);
    }

    @Override
    protected FormElement findInvalidElement() {
        // The length is taken with a null fallback. The field reports itself when it is not
        // visible, when it is longer than a nonzero maximum, or when it is shorter than the
        // minimum; a maximum of 0 means no upper bound. Example: min 2, max 5 and "abcdef" (6
        // characters) returns this.
        int length = getText(null).length();
        return !isVisible() || (getMaxLength() != 0 && length > getMaxLength()) || length < getMinLength()
                ? this : null;
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        getText();
    }

    @Override
    public void reset() {
        super.reset();
        // With an expression, the text is re-evaluated with a null fallback and stored; otherwise
        // it returns to the default, which may be null and then reads as "".
        if (textExp != null) {
            text = getText(null);
        } else {
            text = defaultValue;
        }
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPTextField";
    }

    /**
     * getKeyboardType falls back to Default when the attribute is absent.
     */
    public enum KeyboardType
    {
        Default,

        NumbersAndPunctuation,
        NumberPad,
        URL,
        EmailAddress,
        DecimalPad,
        Scanner,
        Calculator,
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_textfield;
    }
}
