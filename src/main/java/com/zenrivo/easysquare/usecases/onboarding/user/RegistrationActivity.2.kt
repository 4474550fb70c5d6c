package com.zenrivo.easysquare.usecases.onboarding.user

import androidx.compose.foundation.background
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.ui.theme.CheckboxWithLinkAndError
import com.zenrivo.easysquare.ui.theme.CheckboxWithTextAndError
import com.zenrivo.easysquare.ui.theme.EsqButton
import com.zenrivo.easysquare.ui.theme.EsqColors
import com.zenrivo.easysquare.ui.theme.EsqSizes
import com.zenrivo.easysquare.ui.theme.TextInputOutlinedWithError
import com.zenrivo.easysquare.ui.theme.typography
import com.zenrivo.easysquare.usecases.onboarding.viewmodel.RegistrationViewModel

@Composable
fun RegisterScreenContent(activity: RegistrationActivity,
                                  model: RegistrationViewModel)
{
    // Seeded from model.email only once. Later changes to model.email do not refill the field,
    // because remember has no key.
    val email = remember { mutableStateOf(model.email ?: "") }
    val registrationError = activity.registrationError.value
    val isShownDelivery = activity.showCheckDelivery.value
    val isShownPrivacy = activity.showCheckPrivacy.value
    val userHasClickedRegister = activity.userHasClickedRegister.value
    val isShownElectronicDelivery = activity.showCheckElectronicDelivery.value

    val keyboardFocusManager = LocalFocusManager.current
    // These start unchecked on every new composition and are not seeded from the model. The error
    // flags below read these local values, while each checkbox displays the model field.
    val deliveryChecked = remember { mutableStateOf(false) }
    val privacyChecked = remember { mutableStateOf(false) }
    val electronicDeliveryChecked = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundDefault))
    ) {

        // Width is capped by content_onboarding_maxwidth and centred. Padding covers start, top
        // and end only, so the button sits flush with the bottom edge.
        Column(
            modifier = Modifier
                .widthIn(
                    min = 0.dp,
                    max = dimensionResource(R.dimen.content_onboarding_maxwidth)
                )
                .align(Alignment.CenterHorizontally)
                .padding(start = EsqSizes.large, top = EsqSizes.large, end = EsqSizes.large)
        ) {
            // Every keystroke copies the text into the model and clears registrationError, so the
            // invalid-email message hides as soon as the user edits.
            TextInputOutlinedWithError(
                value = email.value,
                onValueChanged = {email.value = it
                                 model.email = it
                                 activity.registrationError.value = false},
                labelText = stringResource(id = R.string.login_hintemail),
                errorText = stringResource(id = R.string.registration_invalid_email),
                isError = registrationError,
                keyboardImeAction = ImeAction.Done,
                keyboardDoneAction = { keyboardFocusManager.clearFocus() })

            Spacer(modifier = Modifier.height(EsqSizes.mid))
            if (isShownDelivery) {

                // This stacks on the spacer above, so the delivery row gets mid plus mid of space
                // and the later rows get big.
                Spacer(modifier = Modifier.height(EsqSizes.mid))

                // The error shows only after the register button has been tapped and while this
                // box stays unchecked.
                CheckboxWithLinkAndError(
                    labelResId = R.string.registration_txtdelivery,
                    isChecked = model.isDelivery,
                    onToggle = {
                        deliveryChecked.value = !deliveryChecked.value
                        model.isDelivery = deliveryChecked.value
                    },
                    onClickLink = { activity.deliveryClicked() },
                    // mostra errore solo se quel checkbox non è stato spuntato
                    isError = !deliveryChecked.value && userHasClickedRegister
                )
            }

                if (isShownPrivacy) {
                    Spacer(modifier = Modifier.height(EsqSizes.big))

                    CheckboxWithLinkAndError(
                        labelResId = R.string.registration_txtprivacy,
                        isChecked = model.isPrivacy,
                        onToggle = { privacyChecked.value = !privacyChecked.value
                            model.isPrivacy = privacyChecked.value },
                        onClickLink = { activity.privacyClicked() },
                        // mostra errore solo se quel checkbox non è stato spuntato
                        isError = !privacyChecked.value && userHasClickedRegister
                    )
                }

                if (isShownElectronicDelivery) {
                    Spacer(modifier = Modifier.height(EsqSizes.big))

                    CheckboxWithTextAndError(
                        labelResId = R.string.registration_txtdeliveryelectronic,
                        isChecked = model.isElectronicDelivery,
                        onToggle = {
                            electronicDeliveryChecked.value = !electronicDeliveryChecked.value
                            model.isElectronicDelivery = electronicDeliveryChecked.value
                    },
                        // mostra errore solo se quel checkbox non è stato spuntato
                        isError = !electronicDeliveryChecked.value && userHasClickedRegister
                    )
                }

            Spacer(modifier = Modifier.height(EsqSizes.big))
            Text(
                text = stringResource(id = R.string.registration_mandatory_field),
                style = typography.body2,
                color = EsqColors.grey76
            )
            Spacer(modifier = Modifier.height(EsqSizes.big))

                // Only calls the activity. The checkbox errors depend on userHasClickedRegister
                // becoming true there.
                EsqButton(
                    onClick = { activity.registerClicked() },
                    text = stringResource(id = R.string.registration_btnprimary)
                )
        }
    }
}
