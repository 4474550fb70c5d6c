/*
 * Builds the login form in Compose from a LoginActivity, reading its starting values and flags
 * from the activity and writing every edit back to it. Each text edit updates a remembered local
 * state, so the field redraws, and the matching activity field, and it also resets the activity's
 * loginError so the error display clears as soon as the user types. The terms and privacy
 * checkboxes appear only when the activity's flags ask for them. Their local checked state is
 * copied to the activity on every toggle, and the buttons hand their clicks to activity methods.
 */
package com.zenrivo.easysquare.usecases.onboarding.user

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.ui.theme.CheckboxWithLinkAndError
import com.zenrivo.easysquare.ui.theme.EsqButton
import com.zenrivo.easysquare.ui.theme.EsqColors
import com.zenrivo.easysquare.ui.theme.EsqSizes
import com.zenrivo.easysquare.ui.theme.EsqTextButton
import com.zenrivo.easysquare.ui.theme.TextInputOutlinedWithError
import com.zenrivo.easysquare.ui.theme.typography

@Composable
fun LoginScreenContent(activity: LoginActivity) {
    // remember has no key, so these states take the activity's values only on first composition; a
    // later change to activity.emailAddress or passwordText made elsewhere is not shown here.
    val currentEmailAddress = remember { mutableStateOf(activity.emailAddress) }
    val currentPasswordText = remember { mutableStateOf(activity.passwordText) }
    // These flags are read through .value on each composition and passed down as plain values, so
    // the widgets below see whatever the activity holds at that moment.
    val loginClickedError = activity.loginError.value
    val showTermsCheckbox = activity.showCheckTerms.value
    val showPrivacyCheckbox = activity.showCheckPrivacy.value
    val loginClicked = activity.userHasClickedLogin.value
    val localFocusManager = LocalFocusManager.current
    // Both checkboxes start unchecked whenever this screen enters composition; the activity's
    // termsChecked and privacyChecked only change through the callbacks below.
    val termsChecked = remember { mutableStateOf(false) }
    val privacyChecked = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundDefault)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The outer column fills the screen, while this inner one is capped at the onboarding
        // max-width dimension and centred, so wide screens get a narrow, centred form.
        Column(
            Modifier
                .widthIn(0.dp, dimensionResource(R.dimen.content_onboarding_maxwidth))
                .align(Alignment.CenterHorizontally)
                .padding(start = EsqSizes.large, top = EsqSizes.large, end = EsqSizes.large)
                .background(colorResource(R.color.colorBackgroundDefault)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The email and password fields share the same isError flag, so both turn red
            // together; only this field carries the login_error2 message.
            TextInputOutlinedWithError(
                editString = currentEmailAddress.value,
                onEditStringChanged = {
                    activity.emailAddress = it
                    currentEmailAddress.value = it
                    activity.loginError.value = false
                },
                hintString = stringResource(R.string.login_hintemail),
                errorString = stringResource(R.string.login_error2),
                isError = loginClickedError,
                keyBoardAction = ImeAction.Next,
                onKeyBoardAction = { localFocusManager.moveFocus(FocusDirection.Down) },
                )
            Spacer(modifier = Modifier.height(EsqSizes.mid))
            // The error string here is a single space, so this field is marked in error without
            // wording of its own, leaving the message to the email field above.
            TextInputOutlinedWithError(
                editString = currentPasswordText.value,
                onEditStringChanged = {
                    activity.passwordText = it
                    currentPasswordText.value = it
                    activity.loginError.value = false
                },
                hintString = stringResource(R.string.login_hintpassword),
                errorString = " ",
                isError = loginClickedError,
                isPassword = true,
                onKeyBoardAction = { localFocusManager.clearFocus() }
            )
            if (showTermsCheckbox) {
                Spacer(modifier = Modifier.height(EsqSizes.mid))
                // The callback flips the local termsChecked value on each call and then copies it
                // to the activity. isError is set only after login was clicked while the box is
                // still unticked: login clicked and unticked gives an error, and one tap sets
                // termsChecked to true, which clears it.
                CheckboxWithLinkAndError(
                    id = R.string.registration_txtdelivery,
                    checked = false,
                    onCheckedChanged = { termsChecked.value = !termsChecked.value
                                          activity.termsChecked = termsChecked.value },
                    onLinkClicked = { activity.deliveryClicked() },
                    isError = !termsChecked.value && loginClicked
                )
            }
            // This follows the same toggle-and-copy pattern as the terms box, using privacyChecked
            // and its own link handler.
            if (showPrivacyCheckbox) {
                Spacer(modifier = Modifier.height(EsqSizes.big))
                CheckboxWithLinkAndError(
                    id = R.string.registration_txtprivacy,
                    checked = false,
                    onCheckedChanged = { privacyChecked.value = !privacyChecked.value
                                          activity.privacyChecked = privacyChecked.value},
                    onLinkClicked = { activity.privacyClicked() },
                    isError = !privacyChecked.value && loginClicked
                )
            }
            Spacer(modifier = Modifier.height(EsqSizes.big))
            Text(stringResource(R.string.registration_mandatory_field),
                color = EsqColors.grey76,
                style = typography.body2)
            Spacer(modifier = Modifier.height(EsqSizes.big))
            // Login handling is left to the activity; the loginError and userHasClickedLogin
            // values read above reflect whatever it sets after this call.
            EsqButton(
                onClick = { activity.loginClicked() },
                text = stringResource(R.string.login_btnprimary),
            )
            Spacer(modifier = Modifier.height(EsqSizes.small))
            EsqTextButton(
                onClick = { activity.forgotPasswordClicked() },
                text = stringResource(R.string.login_btnforgotten)
            )
        }
    }
}
