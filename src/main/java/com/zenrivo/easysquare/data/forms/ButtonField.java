/*
 * Form button read from XML with a style, alignment, icon, color and url, where the color and the
 * url can each come from an expression. Each getter call writes the expression's result back into
 * the color or url field. setDirty marks both expressions dirty so they evaluate again, and
 * calculateAllExpressions just calls both getters. The getters fall back to a dark style, centered
 * alignment, and a left icon position when an icon is set.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.editsession.Expression;

import org.simpleframework.xml.Attribute;

public class ButtonField extends Field {
    @Attribute(name="alignment", required = false)
    private Alignment alignment;

    @Attribute(name="icon", required = false)
    private String icon;

    @Attribute(name="iconPosition", required = false)
    private IconPosition iconPosition;

    @Attribute(name="style", required = false)
    private ButtonStyle style;

    @Attribute(name="color", required = false)
    private String color;

    @Attribute(name="color.expression", required = false)
    private Expression colorExp;

    @Attribute(name="url", required = false)
    private String url;

    @Attribute(name="url.expression", required = false)
    private Expression urlExp;

    public enum ButtonStyle {dark, light, small, border}
    public enum IconPosition {left, right}

    public ButtonField( ) {
        type = "bf";
    }

    /**
     * Copies the style, url and color along with their expressions; alignment, icon and icon
     * position stay unset, so the copy uses the getters' defaults.
     */
    public ButtonField(BaseElement baseElement) {
        super(baseElement);
        ButtonField buttonField = (ButtonField) baseElement;
        url = buttonField.url;
        urlExp = buttonField.urlExp;
        style = buttonField.style;
        type = "bf";
        color = buttonField.color;
        colorExp = buttonField.colorExp;
    }

    /**
     * A null style reaches this switch as dark through getStyle, and any other value also falls to
     * the dark layout.
     */
    @Override
    public int getLayoutID() {
        final ButtonStyle buttonStyle = getStyle();
        switch (buttonStyle) {
            case light: {
                return R.layout.viewgroup_formelement_buttonfield_light;
            }
            case small: {
                return R.layout.viewgroup_formelement_buttonfield_small;
            }
            case border: {
                return R.layout.viewgroup_formelement_buttonfield_border;
            }
            case dark: default: {
                return R.layout.viewgroup_formelement_buttonfield_dark;
            }
        }
    }

    /**
     * The evaluated string replaces url, and the previous url is passed to the evaluation, so the
     * result persists for later calls. An empty result makes the button not editable.
     */
    public String getUrl() {
        if (urlExp != null) {
            url = urlExp.evaluateString(expressionRuntime, url, getUuid());
        }
        return url == null ? "" : url;
    }

    public String getColor() {
        if (colorExp != null) {
            color = colorExp.evaluateString(expressionRuntime, color, getUuid());
        }
        return color == null ? "" : color;
    }

    public void setColor(final String newColor) {
        color = newColor;
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (urlExp != null) {
            urlExp.setDirty(true);
        }
        if (colorExp != null) {
            colorExp.setDirty(true);
        }
    }

    /**
     * A button with no url, whether static or evaluated, cannot be used even when the base field
     * allows editing.
     */
    @Override
    public boolean isEditable() {
        return super.isEditable() && !getUrl().isEmpty();
    }

    @Override
    public boolean hasExpression() {
        return urlExp != null || colorExp != null || super.hasExpression();
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        getUrl();
        getColor();
    }

    public ButtonStyle getStyle() {
        return style == null ? ButtonStyle.dark : style;
    }

    public Alignment getAlignment() {
        return alignment == null ? Alignment.center : alignment;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Returns null when neither a position nor an icon is given.
     */
    public IconPosition getIconPosition() {
        if (iconPosition == null && icon != null) {
            return IconPosition.left;
        }
        return iconPosition;
    }

    /**
     * Buttons hold no input, so they never count as filled out.
     */
    @Override
    public boolean isFilledOut() {
        return false;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPButtonField";
    }
}
