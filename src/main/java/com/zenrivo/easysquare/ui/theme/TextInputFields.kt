package com.zenrivo.easysquare.ui.theme

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenrivo.easysquare.R

/**
 * TextInputOutlinedWithError is a composable function that defines a custom outlined text input field with optional error handling.
 *
 * @param editString          The current text value of the input field.
 * @param onEditStringChanged The callback function to be invoked when the text value of the input field changes.
 * @param hintString          The hint text for the input field.
 * @param errorString         The error message to display when the input is in an error state.
 * @param isError             Indicates whether the input is in an error state.
 * @param isPassword          Indicates whether the input is for password entry.
 * @param keyBoardAction      The IME action shown on the keyboard.
 * @param onKeyBoardAction    The callback function to be invoked when the "Done" or "Next" button is pressed on the keyboard.
 */
@Composable
fun TextInputOutlinedWithError(
    editString: String,
    onEditStringChanged: (value: String) -> Unit,
    hintString: String = "",
    errorString: String = "",
    isError: Boolean = false,
    isPassword: Boolean = false,
    keyBoardAction: ImeAction = ImeAction.Done,
    onKeyBoardAction: () -> Unit = {}
) {

    // Error state is shown only through these border colors, the trailing icon and the text below;
    // the field itself always gets isError = false, so its built-in error styling never applies.
    val colorPrimary = colorResource(id = R.color.colorPrimary)
    val colorError = colorResource(id = R.color.color_error)

    //State handler to toggling the password field visibility.
    val showPassword = remember {
        // Starts masked. remember keeps the toggle across recompositions but not across a
        // configuration change, so the field masks again afterwards.
        mutableStateOf(false)
    }

    // The field comes first, then the optional error text indented 16dp to line up under it.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        //Determine the visual transformation based on whether the input is a password and its visibility state.
        val visualTransformation = if (showPassword.value || !isPassword) {
            // Non-password fields are never masked, whatever showPassword holds.
            VisualTransformation.None
        } else {
            // Masking affects display only; onEditStringChanged still receives the plain text.
            PasswordVisualTransformation()
        }

        //Define the colors for the OutlinedTextField components.
        val outlinedFieldColors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = Color.Black,
            focusedBorderColor = if (isError) colorError else colorPrimary,
            unfocusedBorderColor = if (isError) colorError else Color.DarkGray,
            focusedLabelColor = colorPrimary,
            unfocusedLabelColor = Color.DarkGray
        )

        //Define the shape of the OutlinedTextField components.
        val shape = CutCornerShape(0)

        //Configure the keyboard options for the OutlinedTextField.
        val keyboardOptions = KeyboardOptions(
            autoCorrect = false,
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Email,
            imeAction = keyBoardAction
        )

        //Define the keyboard action handlers.
        val keyboardActions = KeyboardActions(
            onDone = {
                onKeyBoardAction()
            },
            onNext = {
                onKeyBoardAction()
            }
        )

        //Create the OutlinedTextField.
        OutlinedTextField(
            value = editString,
            onValueChange = {
                //Check if the new value contains a tab or newline character.
                val isMustScroll = Regex("[\t\n]").containsMatchIn(it)
                if (isMustScroll) {
                    //If a tab or newline character is found, trigger the keyboard action.
                    onKeyBoardAction()
                } else {
                    //Otherwise, update the input value.
                    onEditStringChanged(it)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            readOnly = false,
            label = { Text(text = hintString) },
            trailingIcon = {
                if (isError) {
                    // In the error state a password field keeps its visibility toggle, only tinted
                    // with the error color. A plain field shows a non-clickable Info icon, so the
                    // clear action is unavailable while the error is shown.
                    if (isPassword) {
                        Icon(
                            imageVector = if (showPassword.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = "",
                            modifier = Modifier.clickable { showPassword.value = !showPassword.value },
                            tint = colorError
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.Info,
                            contentDescription = "",
                            tint = colorError
                        )
                    }
                } else {
                    if (isPassword) {
                        // The icon shows the action a tap performs: VisibilityOff while the text
                        // is visible, Visibility while it is masked.
                        val passwordImage = if (showPassword.value)
                            Icons.Filled.VisibilityOff
                        else
                            Icons.Filled.Visibility
                        Icon(
                            imageVector = passwordImage,
                            contentDescription = "",
                            modifier = Modifier.clickable { showPassword.value = !showPassword.value },
                            tint = colorPrimary
                        )
                    } else {
                        // Clearing goes through the callback. The field holds no text of its own,
                        // so nothing changes unless the caller stores the empty string and passes
                        // it back as editString.
                        Icon(
                            imageVector = Icons.Filled.Cancel,
                            contentDescription = "",
                            modifier = Modifier.clickable { onEditStringChanged("") },
                            tint = colorPrimary
                        )
                    }
                }
            },
            isError = false,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            maxLines = 1,
            shape = shape,
            colors = outlinedFieldColors
        )
        // errorString is ignored unless isError is true, even when it is non-empty.
        if (isError) {
            Text(
                text = errorString,
                modifier = Modifier.padding(start = 16.dp),
                color = colorError,
                style = MaterialTheme.typography.subtitle2
            )
        }
    }
}

/**
 * TextInputOutlinedWithHelper is a composable function that defines a custom outlined text input field.
 *
 * @param editString         The current text value of the input field.
 * @param onEditStringChanged The callback function to be invoked when the text value of the input field changes.
 * @param hintString         The hint text for the input field.
 * @param helperString       The helper text for the input field.
 */
@Composable
fun TextInputOutlinedWithHelper(
    editString: String,
    onEditStringChanged: (value: String) -> Unit,
    hintString: String = "",
    helperString: String = ""
) {

    val colorPrimary = colorResource(id = R.color.colorPrimary)

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // There is no error variant here; the borders only switch between the primary color when
        // focused and dark grey otherwise.
        val outlineFieldColor = TextFieldDefaults.outlinedTextFieldColors(
            textColor = Color.Black,
            focusedBorderColor = colorPrimary,
            unfocusedBorderColor = Color.DarkGray,
            focusedLabelColor = colorPrimary,
            unfocusedLabelColor = Color.DarkGray
        )

        // Every new value is forwarded unfiltered. TextInputOutlinedWithError instead drops any
        // value containing a tab or newline and runs the keyboard action, so a paste with a line
        // break is lost there but kept here.
        OutlinedTextField(
            value = editString,
            onValueChange = {
                onEditStringChanged(it)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            readOnly = false,
            label = {
                Text(text = hintString)
            },
            trailingIcon = {
                Icon(
                    imageVector = Icons.Filled.Clear,
                    contentDescription = "",
                    modifier = Modifier.clickable { onEditStringChanged("") },
                    tint = colorPrimary
                )
            },
            isError = false,
            singleLine = true,
            maxLines = 1,
            colors = outlineFieldColor
        )
        // The helper line is always composed, even when helperString is empty, so the layout is
        // the same with or without helper text.
        Text(
            text = helperString,
            modifier = Modifier.padding(start = 16.dp),
            color = colorResource(id = R.color.colorFormFontGreyed),
            style = MaterialTheme.typography.subtitle2
        )
    }
}
