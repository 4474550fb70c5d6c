/*
 * Builds the app's reusable Compose controls: checkboxes that pair a box with text and an optional
 * error icon, full-width buttons in filled, text and outlined styles, and TextView-backed views
 * for HTML and styled resource text. The round and square boxes are reached through EsqCheckbox,
 * which keeps its own toggle state and passes each new value to the caller's callback. Several
 * composables remember a copy of the initial checked value, so after first composition their state
 * changes on clicks rather than through the checked argument. Colors come from R.color resources
 * and shared theme objects.
 */
package com.zenrivo.easysquare.ui.theme

import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.zenrivo.easysquare.R

@Composable
fun CheckboxWithText(
    text: String,
    checked: Boolean,
    onCheckedChanged: (Boolean) -> Unit
) {
    // The box below draws from the checked parameter, not from this state. It changes only when
    // the caller passes the new value back after onCheckedChanged.
    val checkedState = remember { mutableStateOf(checked) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The callback lambda is remembered with checkedState and onCheckedChanged as keys, so it
        // is rebuilt only when the caller supplies a different function. The colors are passed by
        // position as the checked, unchecked and checkmark colors.
        Checkbox(
                checked = checked,
                onCheckedChange = remember(checkedState, onCheckedChanged) {
                    { value ->
                        checkedState.value = value
                        onCheckedChanged(value)
                    }
                }, colors = CheckboxDefaults.colors(
                colorResource(R.color.colorPrimary),
                colorResource(R.color.colorPrimary),
                colorResource(R.color.color_on_primary)
        )
        )
        Text(text = text, color = colorResource(R.color.color_on_surface))
    }
}

@Composable
fun CheckboxWithLinkAndError(
        id: Int,
        checked: Boolean,
        onCheckedChanged: (Boolean) -> Unit,
        onLinkClicked: () -> Unit,
        isError: Boolean = false,
        isRound: Boolean = true
) {
    // Remembered without a key, so only the checked value from first composition reaches
    // EsqCheckbox. Later changes to checked are not picked up here.
    val checkedState = remember { mutableStateOf(checked) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        EsqCheckbox(checkedState.value, onCheckedChanged, isRound)
        // A click anywhere on the text runs onLinkClicked and does not toggle the box.
        Text(
                text = annotatedStringResource(id),
                modifier = Modifier
                        .weight(0.8f)
                        .clickable(onClick = onLinkClicked),
                color = colorResource(R.color.colorAccent),
                style = Typography.body1
        )

        // The checkbox and spacer have no weight, so Row measures them first and divides the
        // remaining width by weight. With the icon shown, the text gets 0.8/0.9 (about 89 percent)
        // and the icon about 11 percent. When isError is false, ErrorIcon emits nothing, and the
        // text is the only weighted child, so it takes all the remaining width.
        ErrorIcon(isError, modifier = Modifier.size(EsqSizes.iconSize).weight(0.1f))
        // Adds a fixed 15 dp gap after the error icon at the end of the row.
        Spacer(modifier = Modifier.size(15.dp))
    }

}

@Composable
fun CheckboxWithTextAndError(
        id: Int,
        checked: Boolean,
        onCheckedChanged: (Boolean) -> Unit,
        isError: Boolean = false,
        isRound: Boolean = true
) {
    // As in CheckboxWithLinkAndError, later changes to checked do not reach the box.
    val checkedState = remember { mutableStateOf(checked) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        EsqCheckbox(checkedState.value, onCheckedChanged, isRound)
        // The text has no clickable modifier here, so only the box toggles.
        Text(
                text = annotatedStringResource(id),
                modifier = Modifier
                        .weight(0.8f),
                color = colorResource(R.color.colorAccent),
                style = Typography.body1
        )

        ErrorIcon(isError, modifier = Modifier.size(EsqSizes.iconSize).weight(0.1f))
        Spacer(modifier = Modifier.size(15.dp))
    }
}

@Composable
fun EsqCheckbox(
        checked: Boolean,
        onCheckedChanged: (Boolean) -> Unit,
        isRound: Boolean = true
) {
    // This state drives both shapes. Each click flips it and then reports the flipped value, so
    // false becomes true and onCheckedChanged(true) is called. Any argument the inner box passes
    // to the lambda is ignored.
    val checkedState = remember { mutableStateOf(checked) }
    if (isRound) {
        // EsqCheckboxRound keeps its own remembered copy and flips it on the same click, so the
        // two copies stay in step from the shared starting value.
        EsqCheckboxRound(checkedState.value, remember(checkedState, onCheckedChanged) {
            {
                checkedState.value = !checkedState.value
                onCheckedChanged(checkedState.value)
            }
        })
    } else {
        // EsqCheckboxSquare draws from its checked argument, so it redraws from this state on
        // recomposition.
        EsqCheckboxSquare(checkedState.value, remember(checkedState, onCheckedChanged) {
            {
                checkedState.value = !checkedState.value
                onCheckedChanged(checkedState.value)
            }
        })
    }
}

@Composable
fun EsqCheckboxSquare(
        checked: Boolean,
        onCheckedChanged: (Boolean) -> Unit
) {
    val checkedState = remember { mutableStateOf(checked) }
    // The outer Box is iconClickSize, and the Checkbox inside is iconSize and centered. This gives
    // a touch area that can be larger than the drawn box.
    Box(modifier = Modifier.size(EsqSizes.iconClickSize)) {
        Checkbox(
                checked = checked,
                onCheckedChange = remember(checkedState, onCheckedChanged) {
                    { value ->
                        checkedState.value = value
                        onCheckedChanged(value)
                    }
                }, colors = CheckboxDefaults.colors(
                colorResource(R.color.colorPrimary),
                colorResource(R.color.colorPrimary),
                colorResource(R.color.color_on_primary)
        ),
                modifier = Modifier.size(EsqSizes.iconSize).align(Alignment.Center)
        )
    }
}

@Composable
fun EsqCheckboxRound(
        checked: Boolean,
        onCheckedChanged: (Boolean) -> Unit
) {
    val checkedState = remember { mutableStateOf(checked) }
    // The whole iconClickSize box takes clicks, and the icon inside is drawn at iconSize and
    // centered.
    Box(modifier = Modifier.size(EsqSizes.iconClickSize)
            .clickable(
                    onClick = remember(checkedState, onCheckedChanged) {
                        {
                            checkedState.value = !checkedState.value
                            onCheckedChanged(checkedState.value)
                        }
                    }
            )) {
        // Unlike the square variant, this icon follows its local state, so it redraws on click
        // without waiting for the caller.
        Icon(
                imageVector = if (checkedState.value) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = "",
                modifier = Modifier.size(EsqSizes.iconSize).align(Alignment.Center),
                tint = colorResource(id = R.color.colorPrimary)
        )
    }
}

@Composable
fun EsqButton(
        onClick: () -> Unit,
        text: String
) {
    // Fills the parent's width, takes its corners from the corner_radius dimension and draws the
    // label in color_on_primary.
    Button(
            onClick = onClick, modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(dimensionResource(R.dimen.corner_radius))
    ) {
        Text(text = text, color = colorResource(R.color.color_on_primary))
    }
}

@Composable
fun EsqTextButton(
        onClick: () -> Unit,
        text: String
) {
    // Also fills the width but has no fill or border, and the label is in colorPrimary.
    TextButton(
            onClick = onClick, modifier = Modifier
            .fillMaxWidth(),
    ) {
        Text(text = text, color = colorResource(R.color.colorPrimary))
    }
}

@Composable
fun EsqOutlinedButton(
        onClick: () -> Unit,
        text: String
) {
    // The outline comes from modifiers: an EsqColors.background fill, then a 1 dp colorPrimary
    // border with corner_radius corners, both added on top of the button's own styling.
    OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                    .fillMaxWidth()
                    .background(EsqColors.background)
                    .border(
                            1.dp,
                            colorResource(id = R.color.colorPrimary),
                            RoundedCornerShape(dimensionResource(R.dimen.corner_radius))
                    )
    ) {
        Text(text = text, color = colorResource(R.color.colorPrimary))
    }
}

@Composable
fun EsqCustomOutlinedButton(
        modifier: Modifier = Modifier,
        onClick: () -> Unit,
        text: String,
        icon: ImageVector? = Icons.Filled.CheckCircle
) {
    // Builds the same outlined look on a TextButton. It uses the caller's modifier instead of
    // forcing full width.
    TextButton(
            onClick = onClick,
            modifier = modifier
                    .background(EsqColors.background)
                    .border(
                            1.dp,
                            colorResource(id = R.color.colorPrimary),
                            RoundedCornerShape(dimensionResource(R.dimen.corner_radius))
                    )
    ) {
        // Passing null drops the icon and its 8 dp end padding, leaving only the text. The default
        // icon is a check circle.
        if (icon != null) {
            Icon(imageVector = icon, contentDescription = "", modifier = Modifier.padding(end = 8.dp))
        }
        // No color is set, so the text takes the TextButton's content color.
        Text(text = text)
    }
}

@Composable
fun ErrorIcon(
        show: Boolean,
        modifier: Modifier = Modifier
) {
    // The color is resolved before the check, so it is read on every composition even when nothing
    // is shown.
    val tint = colorResource(R.color.color_error)
    // When show is false, nothing is emitted and the icon takes no space in the layout.
    if (show)
        Icon(
                imageVector = Icons.Filled.Error,
                contentDescription = "",
                modifier = modifier,
                tint = tint
        )
}

@Composable
fun EsqHtmlText(html: String, modifier: Modifier = Modifier, color: Color = Color.Black) {
    // factory runs only when the TextView is created, so color is applied once. update sets the
    // text and runs again on recomposition, so a new html value is re-parsed but a new color is
    // not applied. COMPACT mode separates block elements with single line breaks.
    AndroidView(modifier = modifier,
            factory = { context ->
                TextView(context).apply {
                    setTextColor(color.toArgb())
                }
            },
            update = {
                it.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
    )
}

@Composable
fun textResource(id: Int): CharSequence {
    // Resources.getText keeps the styling spans of the string resource, which StyledText can then
    // show.
    return LocalContext.current.resources.getText(id)
}

@Composable
fun StyledText(text: CharSequence, modifier: Modifier = Modifier) {
    // A TextView is used because Compose Text takes a String or AnnotatedString and would drop the
    // spans of a plain CharSequence. update sets the text again whenever it runs.
    AndroidView(
            modifier = modifier,
            factory = { context -> TextView(context) },
            update = { it.setText(text) }
    )
}
