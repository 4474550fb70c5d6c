/*
 * Builds the registration screen: a Compose form inside the drawer layout that collects an email
 * address and up to three consent checkboxes, checks them, and sends the email as the username to
 * the authenticate endpoint. The activity holds MutableState flags that the composable reads, so
 * changing them recomposes the form; the composable writes the typed email and the checkbox values
 * into RegistrationViewModel, and registerClicked reads them back from there. The view model must
 * be assigned before the content is composed. Which checkboxes appear is set in initView, which
 * runs when service data arrives through updateServiceData.
 */
package com.zenrivo.easysquare.usecases.onboarding.user

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.zenrivo.easysquare.DrawerActivity
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.RestClient
import com.zenrivo.easysquare.api.APIConstants
import com.zenrivo.easysquare.api.EasySquareCallBuilder
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse
import com.zenrivo.easysquare.database.ServiceListData
import com.zenrivo.easysquare.ui.theme.CheckboxWithLinkAndError
import com.zenrivo.easysquare.ui.theme.CheckboxWithTextAndError
import com.zenrivo.easysquare.ui.theme.EasySquareComposeTheme
import com.zenrivo.easysquare.ui.theme.EsqButton
import com.zenrivo.easysquare.ui.theme.EsqColors
import com.zenrivo.easysquare.ui.theme.EsqSizes
import com.zenrivo.easysquare.ui.theme.TextInputOutlinedWithError
import com.zenrivo.easysquare.ui.theme.typography
import com.zenrivo.easysquare.usecases.navigation.IntentUtils
import com.zenrivo.easysquare.usecases.onboarding.viewmodel.RegistrationViewModel
import com.zenrivo.easysquare.user.ESQAccountManager
import com.zenrivo.easysquare.util.ESQLinkUtil
import com.zenrivo.easysquare.util.Utils
import com.zenrivo.easysquare.util.ValidationUtils
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.util.LinkedHashMap
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegistrationActivity : DrawerActivity() {

    /**
     * Assigned in onCreate before setContent, because RegisterScreenContent receives it directly;
     * reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: RegistrationViewModel

    /**
     * Drives the error state of the email field. It is set on an empty or invalid email or on an
     * unexpected response code, and cleared on every edit of the field.
     */
    var registrationError: MutableState<Boolean> = mutableStateOf(false)
    var screenEnabled: MutableState<Boolean> = mutableStateOf(true)
    /**
     * The three visibility flags start false and are set in initView. When a flag is false, its
     * checkbox is not drawn and registerClicked does not require it.
     */
    var showCheckPrivacy: MutableState<Boolean> = mutableStateOf(false)
    var showCheckDelivery: MutableState<Boolean> = mutableStateOf(false)
    var showCheckElectronicDelivery: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Once true, unchecked visible consent boxes show their error. Nothing in this class sets it
     * back to false.
     */
    var userHasClickedRegister: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize ViewModel before setting the content
        viewModel = ViewModelProvider(this).get(RegistrationViewModel::class.java)

        // The ComposeView is built with this activity as its context, which is why the cast to
        // RegistrationActivity in setContent holds. initContentBinding then places the view in the
        // scrolling drawer layout.
        ComposeView(this).apply {
            setContent {
                EasySquareComposeTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colors.background
                    ) {
                        RegisterScreenContent(context as RegistrationActivity, viewModel)
                    }
                }
            }
            initContentBinding(R.layout.activity_drawer_label_scroll, this)
        }


        setTitle(R.string.registration_label)
        // Registration is shown without the navigation drawer.
        drawerViewModel.setShowDrawer(false)
    }


    /**
     * After the service list is loaded, initView computes the checkbox flags from it, and only
     * then is the progress indicator hidden.
     */
    override fun updateServiceData(sld: ServiceListData?) {
        super.updateServiceData(sld)
        initView(null)
        progressBar?.setVisibility(View.GONE)
    }


    /**
     * Initializes the views for this Activity
     */
    override fun initView(view: View?) {
        // The body runs only while drawer is still null. The visibility flags are computed at that
        // point and are not recomputed by later calls.
        if (drawer == null) {
            super.initView(view)

            // A privacy URL is needed for its checkbox to be shown. A null service head also hides
            // it, because the safe call yields null.
            showCheckPrivacy.value = drawerViewModel.getServiceListHead()?.getPrivacyUrl() != null
            showCheckDelivery.value = drawerViewModel.getServiceListHead()?.getTermsUrl() != null
            showCheckElectronicDelivery.value =
                resources.getBoolean(R.bool.show_electronic_delivery)

        }
    }

    /**
     * Opens the privacy URL through ESQLinkUtil. If no intent can be built for it, a confirmation
     * screen with empty texts and the "warning" icon is shown instead. If the head or the URL is
     * null, nothing happens.
     */
    fun privacyClicked() {
        if (drawerViewModel
                .getServiceListHead() != null && drawerViewModel
                .getServiceListHead().getPrivacyUrl() != null
        ) {
            val navigationLink = drawerViewModel
                .getServiceListHead().getPrivacyUrl()!!
            val navigationIntent = ESQLinkUtil.getNavigationIntent(
                navigationLink,
                null
            )
            if (navigationIntent != null) {
                startActivityForwardAnimation(navigationIntent)
            } else {
                startActivity(
                    IntentUtils
                        .getConfirmationActivityIntent("", "", "warning")
                )
            }
        }
    }

    /**
     * Does the same as privacyClicked, using the terms URL that backs the delivery checkbox.
     */
    fun deliveryClicked() {

        if (drawerViewModel
                .getServiceListHead() != null && drawerViewModel
                .getServiceListHead().getTermsUrl() != null
        ) {
            val navigationLink = drawerViewModel
                .getServiceListHead().getTermsUrl()!!
            val navigationIntent = ESQLinkUtil.getNavigationIntent(
                navigationLink,
                null
            )
            if (navigationIntent != null) {
                startActivityForwardAnimation(navigationIntent)
            } else {
                startActivity(
                    IntentUtils
                        .getConfirmationActivityIntent("", "", "warning")
                )
            }
        }
    }

    /**
     * Checks the form and, if it passes, posts the registration. On failure it only sets flags
     * that the composable turns into error markers.
     */
    fun registerClicked() {

        val emailPattern =
            "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$"

        if (viewModel.getEmail().isEmpty()
            || showCheckDelivery.value && !viewModel.isDelivery()
            || showCheckPrivacy.value && !viewModel.isPrivacy()
            || showCheckElectronicDelivery.value && !viewModel.isElectronicDelivery()
            || !ValidationUtils
                .isValid(
                    viewModel.getEmail(),
                    emailPattern
                )
        ) {
            // Set for every rejected attempt, so that any unchecked visible consent shows its
            // error.
            userHasClickedRegister.value = true

            // Missing consents only mark the attempt; an empty or invalid email is also an error
            if (viewModel.getEmail().isEmpty() || !ValidationUtils.isValid(
                    viewModel.getEmail(),
                    emailPattern
                )
            ) {
                // Only email problems mark the email field. A missing consent leaves that field
                // without an error.
                registrationError.value = true
            }
            return
        }

        val email: String = viewModel.getEmail()

        registrationError.value = false
        if (email.isNotEmpty()) {
            registrationError.value = false
            // The endpoint is built from whichever server is current, so the base URL is read
            // again on every attempt.
            val url = (APIConstants.currentEasysquareServerUrl()
                    + APIConstants.REGISTER_PATH_SEGMENT)

            // The builder adds the FCM token. Its query parameters and header fields are passed
            // into the call separately.
            val easySquareCall = EasySquareCallBuilder().addFcmToken().build()

            // The form body holds a single USERNAME entry. The LinkedHashMap keeps entries in the
            // order they are inserted.
            val bodyMap: MutableMap<String, String> =
                LinkedHashMap()
            bodyMap[APIConstants.Parameter.USERNAME.toString()] = email
            val bodyText: String = Utils.getBodyStringFromMap(bodyMap)
            val body: RequestBody = Utils.createRequestBody(bodyText)

            val api = RestClient.getInstance().api
            val call = api.authenticate(
                url, easySquareCall.parameters,
                body, easySquareCall.headerFields()
            )
            // Retrofit runs the request asynchronously and, on Android, delivers these callbacks
            // on the main thread. That is why they can update Compose state and start activities
            // directly.
            call
                .enqueue(object : Callback<AuthenticationResponse?> {
                    override fun onResponse(
                        call: Call<AuthenticationResponse?>,
                        response: Response<AuthenticationResponse?>
                    ) {
                        // On HTTP 200, the success confirmation with the "paperplane" icon is
                        // shown. The activity finishes so that Back does not return to the form.
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            startActivityForwardAnimation(
                                IntentUtils
                                    .getConfirmationActivityIntent(
                                        getString(R.string.confirmation_txttitle),
                                        getString(R.string.confirmation_txttext),
                                        "paperplane"
                                    )
                            )
                            finish()
                        } else if (response.code() == APIConstants.TOO_MANY_REQUETS) {
                            val authResponse: AuthenticationResponse? = ESQAccountManager
                                .getInstance().convertErrorBodyToAuthenticateResponse(
                                    response.errorBody()
                                )
                            val message: String? = authResponse?.messageText
                            startActivityForwardAnimation(
                                IntentUtils
                                    .getConfirmationActivityIntentWithViewTitle(
                                        null,
                                        message,
                                        "warning",
                                        getString(
                                            R.string.confirmation_label_Note
                                        )
                                    )
                            )
                            finish()
                        } else {
                            // Any other status keeps the user on the form and marks the email
                            // field and the consent boxes with errors.
                            registrationError.value = true
                            userHasClickedRegister.value = true
                        }
                    }

                    override fun onFailure(
                        call: Call<AuthenticationResponse?>,
                        t: Throwable
                    ) {
                        if (mainViewModel.hasConnectivity()) {
                            // server error
                            val isUnknownHost = t is UnknownHostException
                        }
                        // Every transport failure shows the connection error screen. The activity
                        // is not finished, so the user can return and try again.
                        startActivityForwardAnimation(
                            IntentUtils.getConfirmationActivityIntent(
                                null,
                                getString(
                                    R.string.confirmation_errorconnection
                                ),
                                "warning"
                            )
                        )
                    }
                })
        } else {
            registrationError.value = true
        }
    }
}

/**
 * Reads the activity's MutableState values during composition, so changes made by registerClicked
 * or the response callbacks redraw the form. The typed email and consent choices flow back into
 * the view model.
 */
@Composable
fun RegisterScreenContent(activity: RegistrationActivity,
                                  model: RegistrationViewModel)
{
    // Seeded once from model.email, with null becoming an empty string. After that, edits update
    // both this state and the model.
    val email = remember { mutableStateOf(model.email ?: "") }
    val registrationError = activity.registrationError.value
    val isShownDelivery = activity.showCheckDelivery.value
    val isShownPrivacy = activity.showCheckPrivacy.value
    val userHasClickedRegister = activity.userHasClickedRegister.value
    val isShownElectronicDelivery = activity.showCheckElectronicDelivery.value

    val keyboardFocusManager = LocalFocusManager.current
    // The checked states start false whatever the model holds. Toggles flip these local values and
    // copy them to the model, and the error markers read them, while each checkbox's visible
    // checked value comes from the model.
    val deliveryChecked = remember { mutableStateOf(false) }
    val privacyChecked = remember { mutableStateOf(false) }
    val electronicDeliveryChecked = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundDefault))
    ) {

        // Content width is capped by content_onboarding_maxwidth and centred, so the form does not
        // stretch on wide screens.
        Column(
            modifier = Modifier
                .widthIn(
                    min = 0.dp,
                    max = dimensionResource(R.dimen.content_onboarding_maxwidth)
                )
                .align(Alignment.CenterHorizontally)
                .padding(start = EsqSizes.large, top = EsqSizes.large, end = EsqSizes.large)
        ) {
            // Each edit stores the text in both the local state and the model, and clears the
            // email error so that it stays hidden until the next rejected attempt.
            TextInputOutlinedWithError(
                editString = email.value,
                onEditStringChanged = {email.value = it
                                 model.email = it
                                 activity.registrationError.value = false},
                hintString = stringResource(id = R.string.login_hintemail),
                errorString = stringResource(id = R.string.registration_invalid_email),
                isError = registrationError,
                keyBoardAction = ImeAction.Done,
                onKeyBoardAction = { keyboardFocusManager.clearFocus() })

            Spacer(modifier = Modifier.height(EsqSizes.mid))
            // The delivery consent carries a link that opens the terms URL through
            // deliveryClicked.
            if (isShownDelivery) {

                Spacer(modifier = Modifier.height(EsqSizes.mid))

                CheckboxWithLinkAndError(
                    id = R.string.registration_txtdelivery,
                    checked = model.isDelivery,
                    onCheckedChanged = {
                        deliveryChecked.value = !deliveryChecked.value
                        model.isDelivery = deliveryChecked.value
                    },
                    onLinkClicked = { activity.deliveryClicked() },
                    // mostra errore solo se quel checkbox non è stato spuntato
                    isError = !deliveryChecked.value && userHasClickedRegister
                )
            }

                // The privacy consent links to the privacy URL through privacyClicked.
                if (isShownPrivacy) {
                    Spacer(modifier = Modifier.height(EsqSizes.big))

                    CheckboxWithLinkAndError(
                        id = R.string.registration_txtprivacy,
                        checked = model.isPrivacy,
                        onCheckedChanged = { privacyChecked.value = !privacyChecked.value
                            model.isPrivacy = privacyChecked.value },
                        onLinkClicked = { activity.privacyClicked() },
                        // mostra errore solo se quel checkbox non è stato spuntato
                        isError = !privacyChecked.value && userHasClickedRegister
                    )
                }

                // The electronic delivery consent has no link. Whether it is shown comes from the
                // show_electronic_delivery boolean resource, not from service data.
                if (isShownElectronicDelivery) {
                    Spacer(modifier = Modifier.height(EsqSizes.big))

                    CheckboxWithTextAndError(
                        id = R.string.registration_txtdeliveryelectronic,
                        checked = model.isElectronicDelivery,
                        onCheckedChanged = {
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

                // The button delegates to registerClicked, which checks the email and consents
                // this composable has written into the view model.
                EsqButton(
                    onClick = { activity.registerClicked() },
                    text = stringResource(id = R.string.registration_btnprimary)
                )
        }
    }
}
