/*
 * Numeric form field whose value is kept as text in number. getNumber parses that text and, when a
 * number expression is set, re-evaluates it and overwrites the text on every call. setNumber
 * rounds to the configured decimals in English format before storing. getConcatenatedNumber
 * formats the value for display in the device locale with grouping and suffix, and
 * getNumberFromText turns locale-formatted input into a value through the expression evaluator.
 * Bounds, rounding, default and separators come from optional XML attributes, with fallbacks used
 * by validation and formatting.
 */
package com.zenrivo.easysquare.data.forms;

import android.text.TextUtils;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.NumberFieldValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

import timber.log.Timber;

/**
 * a numberfield for the ESQ
 */

public class NumberField extends Field {

    @Attribute(name = "defaultValue", required = false)
    private Double defaultValue;
    /**
     * Kept as text and parsed on each getMinValue call; a missing or unparsable value falls back
     * to 0.
     */
    @Attribute(name = "minvalue", required = false)
    private String minValue;
    /**
     * Kept as text and parsed on each getMaxValue call; a missing or unparsable value falls back
     * to Double.MAX_VALUE.
     */
    @Attribute(name = "maxvalue", required = false)
    private String maxValue;
    @Attribute(name = "decimaldigits", required = false)
    private Integer decimalDigits;
    @Attribute(name = "rounding", required = false)
    private RoundingMode roundingMode;
    @Attribute(name = "suffix", required = false)
    private String suffix;
    @Attribute(name = "keyboard", required = false)
    private TextField.KeyboardType keyboardType;

    @Attribute(name = "number.expression", required = false)
    private Expression numberExp;

    @Attribute(name = "thousandsSeparator", required = false)
    private Boolean thousandsSeparator;

    @Text(required = false)
    private String number;

    public NumberField() {
        type = "nrf";
    }

    /**
     * The other element must be a NumberField or the cast throws ClassCastException.
     */
    public NumberField(BaseElement other) {
        super(other);

        NumberField n = (NumberField) other;
        defaultValue = n.defaultValue;
        minValue = n.minValue;
        maxValue = n.maxValue;
        decimalDigits = n.decimalDigits;
        roundingMode = n.roundingMode;
        suffix = n.suffix;
        keyboardType = n.keyboardType;

        type = "nrf";

        // Builds a new Expression from the source text, so the copy does not share the other
        // field's Expression object.
        numberExp = n.numberExp != null ? (new Expression(n.numberExp.getExpressionSource())) : null;
        thousandsSeparator = n.thousandsSeparator;
        // The value is carried over only if the source has no parent or its parent section is not
        // a copy; otherwise the copy starts from the default value. The null-parent test
        // short-circuits before getParentSection is called.
        if (n.number != null && (n.getParent() == null || !n.getParentSection().isCopy())) {
            number = n.number;
        } else {
            number = defaultValue != null ? defaultValue.toString() : null;
        }

        setDirty();
    }

    /**
     * The fallback is passed to the expression evaluator. Its result, including null, overwrites
     * the stored text, so a null result clears the value.
     */
    private Double getNumber(Double fallback) {
        if (numberExp != null) {
            Double val = numberExp.evaluateNumber(expressionRuntime, fallback, getUuid());
            number = val != null ? val.toString() : null;
        }
        return getValue(number);
    }

    /**
     * The fallback is the value stored before the expression is re-evaluated.
     */
    public Double getNumber() {
        Double fallback = getValue(number);
        return getNumber(fallback);
    }

    /**
     * Null or unparsable text gives null; parseDouble also accepts forms such as "1e3".
     */
    private Double getValue(String number) {
        Double val = null;
        if (number != null) {
            try {
            val = Double.parseDouble(number);
            } catch (Exception ex) { // values that cannot be parsed are treated as missing
            }
        }
        return val;
    }

    public void setNumber(Double number) {
        int decimals = getDecimalDigits();
        try {
            // Example with 2 decimals and HALF_UP: 3.14159 formats to "3.14" and is stored as
            // "3.14". 2.5 formats to "2.50", and Double.toString stores "2.5". The English locale
            // and disabled grouping keep the formatted text parsable by Double.valueOf.
            if (number != null && decimals > 0) {
                DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.ENGLISH);
                df.setRoundingMode(getRoundingMode());
                df.setMaximumFractionDigits(decimals);
                df.setMinimumFractionDigits(decimals);
                df.setGroupingUsed(false);
                Double val = Double.valueOf(df.format(number));
                this.number =  val != null ? val.toString() : null;
            } else {
                String val = number != null ? number.toString() : null;
                // Drops a trailing ".0" when no decimals are configured, e.g. 5.0 becomes "5"
                // while 5.25 stays "5.25".
                if (val != null && val.endsWith(".0") && val.length() > 2) {
                    val = val.substring(0, val.length() - 2);
                }
                this.number = val;
            }
        } catch (Exception ex) {
            // On failure the error is logged and the previous stored value is kept.
            Timber.e(ex);
        }
    }

    public Double getDefaultValue() {
        return defaultValue;
    }

    public Double getMinValue() {
        try {
            if (minValue != null) return Double.valueOf(minValue);
        } catch (NumberFormatException ex) {
            // ignore
        }
        return 0d;
    }

    public Double getMaxValue() {
        try {
            if (maxValue != null) return Double.valueOf(maxValue);
        } catch (NumberFormatException ex) {
            // ignore
        }
        return Double.MAX_VALUE;
    }

    public Integer getDecimalDigits() {
        return decimalDigits == null ? 0 : decimalDigits;
    }

    /**
     * The mode is chosen from the currently stored number, not from a value being formatted.
     */
    public java.math.RoundingMode getRoundingMode() {
        if (roundingMode != null) {
            switch (roundingMode) {
                case UP:
                    return java.math.RoundingMode.UP;
                case DOWN:
                    return java.math.RoundingMode.DOWN;
                case BANKERS:
                    return java.math.RoundingMode.HALF_EVEN;
                default:
                    // DEFAULT rounds ties toward positive infinity: a non-negative stored value
                    // uses HALF_UP (2.5 to 3), and a negative one uses HALF_DOWN (-2.5 to -2). NaN
                    // also fails the >= 0 test and gets HALF_DOWN.
                    if (getValue(number) != null && !(getValue(number) >= 0)) {
                        return java.math.RoundingMode.HALF_DOWN;
                    }
                    return java.math.RoundingMode.HALF_UP;
            }
        } else {
            if (getValue(number) != null && !(getValue(number) >= 0)) {
                return java.math.RoundingMode.HALF_DOWN;
            }
            return java.math.RoundingMode.HALF_UP;
        }
    }

    public String getSuffix() {
        // Ensures exactly one leading space is added when missing: "kg" becomes " kg", " kg" is
        // unchanged, and null gives "".
        return suffix == null ? "" : suffix.startsWith(" ") ? suffix : " " + suffix;
    }

    public TextField.KeyboardType getKeyboardType() {
        return keyboardType == null ? TextField.KeyboardType.NumbersAndPunctuation : keyboardType;
    }

    @Override
    public boolean isFilledOut() {
        // Counts as filled only when the value differs from the default and any expression
        // evaluates to null as a string. A null value with a null default is not filled.
        return !Objects.equals(getNumber(), getDefaultValue())
               && (numberExp == null || numberExp.evaluateString(expressionRuntime, null, getUuid()) == null);
    }

    @Override
    public boolean isEditable() {
        return super.isEditable() && numberExp == null;
    }

    @Override
    public Value getNrxValue() {
        return new NumberFieldValue(this);
    }

    @Override
    public boolean hasExpression() {
        return numberExp != null || super.hasExpression();
    }

    public Double getNumberFromText(String textFromEdit){
        // Example in a locale with '.' grouping and ',' decimal: "1.234,5" loses '.' to give
        // "1234,5", then ',' becomes '.' to give "1234.5". The text is then evaluated as an
        // expression, so input such as "2+3" yields 5.
        String decimalSeparatorLocal = String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
        String groupingSeparatorLocale = String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getGroupingSeparator());
        DecimalFormatSymbols decimalFormatSymbolsEnglish = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        String decimalSeparatorEnglish = String.valueOf(decimalFormatSymbolsEnglish.getDecimalSeparator());

        String formattedNumber = textFromEdit.replace(groupingSeparatorLocale,"");
        if(!decimalSeparatorLocal.equals(decimalSeparatorEnglish)){
            if(formattedNumber.contains(decimalSeparatorLocal)){
                formattedNumber = formattedNumber.replace(decimalSeparatorLocal, decimalSeparatorEnglish);
            }
            String groupingSeparatorEnglish = String.valueOf(decimalFormatSymbolsEnglish.getGroupingSeparator());
            if(formattedNumber.contains(groupingSeparatorEnglish)){
                formattedNumber = formattedNumber.replace(groupingSeparatorEnglish, decimalSeparatorEnglish);
            }
        }
        // Empty text gives 0, and text the evaluator rejects gives null.
        return evaluateMathExpression(formattedNumber);
    }

    public String getStringForNumber(){
        String formattedNumber = "";
        Double number = getNumber();
        if(number != null) {
            String decimalSeparatorLocal = String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
            String decimalSeparatorEnglish = String.valueOf(DecimalFormatSymbols.getInstance(Locale.ENGLISH).getDecimalSeparator());
            // String.format uses the default locale, so the separator may be ',' and both are
            // stripped at the end. Example: 2.5 gives "2.500000000000000", then "2.5".
            formattedNumber = String.format("%.15f",number).replaceAll("0+$", "").replaceAll("[.,]+$", "");
            // Whole values such as 3.0 are written without a fraction as "3", based on intValue
            // truncation.
            if (number.doubleValue() == Double.valueOf(number.intValue()).doubleValue()) {
                formattedNumber = String.valueOf(number.intValue());
            }
            if(!decimalSeparatorLocal.equals(decimalSeparatorEnglish)){
                return formattedNumber.replace(decimalSeparatorEnglish, decimalSeparatorLocal);
            }
        }
        return formattedNumber;
    }

    private Double evaluateMathExpression(String formattedNumber){
        double calculatedFormula = 0;
        try {
            if(!TextUtils.isEmpty(formattedNumber)) {
                // A null evaluation result fails on unboxing; the resulting exception is caught
                // below and null is returned.
                calculatedFormula = new Expression(formattedNumber).evaluateNumber(expressionRuntime, null, getUuid());
            }
        } catch (Exception jme){ //catch all exceptions in this case because not parsable char is not exactly defined
            return null;
        }
        return calculatedFormula;
    }

    public String getConcatenatedNumber(){
        // Reads the stored text without re-evaluating the expression.
        Double number = getValue(this.number);
        if (number != null) {
            DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.getDefault());
            df.setRoundingMode(getRoundingMode());

            int decimalPoints = getDecimalDigits();
            if (decimalPoints > 0) {
                df.setMaximumFractionDigits(decimalPoints);
                df.setMinimumFractionDigits(decimalPoints);
            } else {
                // Without configured decimals, no fraction digits are forced, and as many as the
                // value has are shown.
                df.setMaximumFractionDigits(Short.MAX_VALUE);
                df.setMinimumFractionDigits(0);
            }

            // Grouping is on unless the attribute is explicitly false. Example with 2 decimals, a
            // locale using '.' grouping and ',' decimal, and suffix "kg": 1234.5 shows as
            // "1.234,50 kg".
            boolean groupingUsed = thousandsSeparator == null || thousandsSeparator;
            df.setGroupingUsed(groupingUsed);

            String resString = df.format(number);
            if (!getSuffix().isEmpty()) {
                resString = resString.concat(getSuffix());
            }
            return resString;
        }
        return "";
    }

    /**
     * sets the number of this field from the new value of the OPNumberField
     *
     * @param editSession the edit
     * @param content the content the edit-script holds that has the new value
     */
    @Override
    public void setValueFromEditScript(Edit editSession, EditChangeFieldContent content) {
        // Empty text clears the value; non-numeric text makes Double.valueOf throw
        // NumberFormatException, which is not caught here.
        if (content.getStringNewValue().isEmpty()){
            setNumber(null);
        } else {
            setNumber(Double.valueOf(content.getStringNewValue()));
        }
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (numberExp != null) numberExp.setDirty(true);
    }

    @Override
    protected FormElement findInvalidElement() {
        // Unparsable text counts as valid. Because the minimum defaults to 0, a value of -1 is
        // invalid when no minvalue is given, and with minvalue 0 and maxvalue 10, a value of 12 is
        // invalid.
        if (this.number != null) {
            Double number = getValue(this.number);
            if (number != null && (number.compareTo(getMaxValue()) > 0 || number.compareTo(getMinValue()) < 0)) {
                return this;
            }
        }
        return null;
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        // Called for its side effect of refreshing the stored text from the number expression.
        getNumber();
    }

    @Override
    public void reset() {
        super.reset();
        if (numberExp != null) {
            // If the expression yields null, String.valueOf stores the text "null", which getValue
            // then reads as a missing value.
            this.number = String.valueOf(getNumber(null));
        } else {
            this.number =  defaultValue != null ? defaultValue.toString() : null;
        }
    }

    public enum RoundingMode {
        DEFAULT, UP, DOWN, BANKERS
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPNumberField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_numberfield;
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }
}
