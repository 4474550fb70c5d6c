/*
 * Drives the login screen: a Compose UI set up in onCreate calls back into loginClicked,
 * forgotPasswordClicked, privacyClicked and deliveryClicked, which read the entered credentials
 * from this activity's public fields and flip its mutable states to show errors or acceptance
 * checkboxes. Online, loginClicked sends an authenticate request; offline, it checks the password
 * against the stored account. A 401 answer that asks for privacy or terms acceptance reveals
 * checkboxes, and the next click goes through termsRequest instead, which posts the saved regId
 * and then re-authenticates with TermsResponseCallback. Every request is sent asynchronously with
 * Retrofit enqueue through the same authenticate API method, distinguished only by endpoint.
 */
package com.zenrivo.easysquare.usecases.onboarding.user

import android.content.DialogInterface
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import com.zenrivo.easysquare.DrawerActivity
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.RestClient
import com.zenrivo.easysquare.api.APIConstants
import com.zenrivo.easysquare.api.APIConstants.Parameter.API_VERSION
import com.zenrivo.easysquare.api.APIConstants.Parameter.PASSWORD
import com.zenrivo.easysquare.api.APIConstants.Parameter.REG_ID
import com.zenrivo.easysquare.api.APIConstants.Parameter.USERNAME
import com.zenrivo.easysquare.api.EasySquareCallBuilder
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse
import com.zenrivo.easysquare.database.ServiceListData
import com.zenrivo.easysquare.database.data.BaseUrlAccountData
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase
import com.zenrivo.easysquare.ui.theme.EasySquareComposeTheme
import com.zenrivo.easysquare.usecases.navigation.IntentUtils
import com.zenrivo.easysquare.user.ESQAccount
import com.zenrivo.easysquare.user.ESQAccountManager
import com.zenrivo.easysquare.util.ESQLinkUtil
import com.zenrivo.easysquare.util.Utils
import com.zenrivo.easysquare.util.esqlog.EsqLog
import java.net.UnknownHostException
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : DrawerActivity() {

    /**
     * emailAddress and passwordText are read afresh on each click; if either is empty,
     * loginClicked sets loginError and sends nothing.
     */
    var emailAddress = ""
    var passwordText = ""
    /**
     * loginError is set to true on empty input, on unparsable or unexpected responses, and on
     * online failures; nothing in this class sets it back to false.
     */
    var loginError = mutableStateOf(false)
    /**
     * Both flags are set from a 401 answer; once either is true, loginClicked stops calling
     * authenticateRequest and waits for the matching checked flag before calling termsRequest.
     */
    var showCheckPrivacy = mutableStateOf(false)
    var showCheckTerms = mutableStateOf(false)
    /**
     * Plain booleans, not Compose state; only loginClicked reads them.
     */
    var privacyChecked = false
    var termsChecked = false
    var userHasClickedLogin = mutableStateOf(false)
    /**
     * Holds the registration id from the last 401 answer that asked for acceptance; it stays empty
     * until such an answer arrives, and termsRequest sends it.
     */
    var regId = ""

    /**
     * Closes the activity from any button of the dialogs shown when a terms request fails;
     * TermsResponseCallback reuses it.
     */
    val dialogListener = DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val composeViewLayout = ComposeView(this)
        composeViewLayout.setContent {
            EasySquareComposeTheme {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colors.background
                ) {
                    // The ComposeView is built with this activity, so casting its context back to
                    // LoginActivity holds and hands the screen content this instance.
                    LoginScreenContent(composeViewLayout.context as LoginActivity)
                }
            }
        }
        initContentBinding(R.layout.activity_drawer_label_scroll, composeViewLayout)
        drawerViewModel.setShowDrawer(false)
    }

    /**
     * New service data triggers the guarded initView and hides the progress bar, which may be
     * null, hence the safe call.
     */
    override fun updateServiceData(sld: ServiceListData?) {
        super.updateServiceData(sld)

        initView(null)
        progressBar?.visibility = View.GONE
    }

    override fun initView(view: View?) {
        // only initialize the view once
        if (drawer == null) {
            super.initView(view)
        }
    }

    /**
     * Builds, but does not send, a call to a full endpoint URL: the body map is serialised in
     * insertion order, and the query parameters and headers come from an EasySquareCallBuilder
     * carrying the FCM token.
     */
    private fun authCall(endpoint: String, bodyData: LinkedHashMap<String, String>): Call<AuthenticationResponse> {
        val call = EasySquareCallBuilder().addFcmToken().build()
        val bodyString = Utils.getBodyStringFromMap(bodyData)
        return RestClient.getInstance().getApi().authenticate(endpoint, call.getParameters(), Utils.createRequestBody(bodyString), call.headerFields())
    }

    /**
     * The cast of username to String throws if the account has no username, before any request is
     * made.
     */
    private fun authenticateRequest(accountManager: ESQAccountManager, loginAccount: ESQAccount) {
        loginAccount.languageCode = EasySquareCallBuilder.getLanguageCode()

        val endpoint = loginAccount.authenticationServerUrl + APIConstants.AUTHENTICATE_PATH_SEGMENT
        val bodyData = linkedMapOf(
            USERNAME.toString() to (loginAccount.username as String),
            PASSWORD.toString() to passwordText
        )
        val call = authCall(endpoint, bodyData)
        call.enqueue(object : Callback<AuthenticationResponse> {
            override fun onResponse(call: Call<AuthenticationResponse>, response: Response<AuthenticationResponse>) {
                // Only 200 and 401 yield a response object: 200 from the body, 401 by having the
                // account manager parse the error body. Any other code gives null, so a 500, for
                // example, skips the let block and reaches loginError in the run block.
                val authResponseObject: AuthenticationResponse? = if (response.code() == 200) {
                    response.body()
                } else if (response.code() == 401) {
                    accountManager.convertErrorBodyToAuthenticateResponse(response.errorBody())
                } else {
                    null
                }

                authResponseObject?.let {
                    // A server-supplied jumpto takes priority over the view model's entry URI; the
                    // uri is only used on 200.
                    val uri = it.jumpto ?: mainViewModel.getEntryUri()
                    when (response.code()) {
                        200 -> {
                            // On success the entered password is stored on the account before it
                            // becomes current. The server and account pair is then recorded in the
                            // background, and the root tile screen opens with
                            // isPasswordChangeRequired as an extra; finish removes login from the
                            // back stack.
                            loginAccount.password = passwordText
                            accountManager.setCurrentAccount(loginAccount)
                            saveAccountDataToDatabaseForDeveloperMode(loginAccount)
                            EsqLog.logUserAuthenticated(loginAccount)
                            val rootTileActivityIntent = IntentUtils.getRootTileActivityIntent(uri)
                            rootTileActivityIntent.putExtra("fsc_fst", it.isPasswordChangeRequired)
                            startActivityForwardAnimation(rootTileActivityIntent)
                            finish()
                        }
                        401 -> {
                            // An acceptance request only reveals the checkboxes and keeps regId;
                            // the user has to click login again. Both flags are assigned, so the
                            // one the server did not ask for is reset to false.
                            if (it.shouldShowAcceptTerms() || it.shouldShowAcceptPrivacy()) {
                                showCheckPrivacy.value = it.shouldShowAcceptPrivacy()
                                showCheckTerms.value = it.shouldShowAcceptTerms()
                                regId = it.regid
                            } else if (it.isPasswordChangeRequired) {

                                // A forced password change marks the account, stores the entered
                                // password, makes it current and opens the password-change screen
                                // instead of the root screen.
                                loginAccount.isForcedPassword = true
                                loginAccount.password = passwordText
                                accountManager.setCurrentAccount(loginAccount)

                                val intent = IntentUtils.getPasswordChangeActivity(false)
                                startActivityForwardAnimation(intent)
                                finish()
                            } else {
                                loginError.value = true
                            }
                        }
                        else -> loginError.value = true
                    }
                } ?: run {
                    loginError.value = true
                }

            }

            // On a transport failure, a password the stored account accepts still logs in, opening
            // the root screen with no jump target. Otherwise, connectivity decides between the
            // inline error and the connection-error confirmation, and the login activity stays
            // open in both cases.
            override fun onFailure(call: Call<AuthenticationResponse>, t: Throwable) {

                if (loginAccount.isPasswordValid(passwordText)) {
                    accountManager.setCurrentAccount(loginAccount)
                    val rootTileActivityIntent = IntentUtils.getRootTileActivityIntent(null)
                    startActivityForwardAnimation(rootTileActivityIntent)
                    finish()
                } else {
                    if (mainViewModel.hasConnectivity()) {
                        loginError.value = true
                    } else {
                        val errorText = getString(R.string.confirmation_errorconnection)
                        val iconId = "warning"

                        val intent = IntentUtils.getConfirmationActivityIntent(null, errorText, iconId)
                        startActivityForwardAnimation(intent)
                    }
                }
            }
        })
    }

    fun loginClicked() {
        val emailString = emailAddress
        val passwordString = passwordText

        userHasClickedLogin.value = true

        // The empty check uses the values captured at the start of the call, not the fields, so
        // edits made during the call have no effect.
        if (emailString.isNotEmpty() && passwordString.isNotEmpty()) {
            hideSoftKeyboard()
            // When the input equals both non-empty reviewUser and reviewPassword resources, a
            // non-empty reviewBaseUrl is logged and saved under the "userserver" default
            // preference before the account lookup; apply writes it asynchronously.
            if (resources.getString(R.string.reviewUser).isNotEmpty() &&
                resources.getString(R.string.reviewPassword).isNotEmpty() &&
                emailString == resources.getString(R.string.reviewUser) &&
                passwordString == resources.getString(R.string.reviewPassword)
            ) {
                if (resources.getString(R.string.reviewBaseUrl).isNotEmpty()) {
                    val prefs =
                        PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance().baseContext)
                    EsqLog.logChangeBaseUrl(prefs,resources.getString(R.string.reviewBaseUrl))
                    val editor = prefs.edit()
                    editor.putString("userserver", resources.getString(R.string.reviewBaseUrl))
                    editor.apply()
                }
            }

            val accountManager = ESQAccountManager.getInstance()
            val loginAccount = accountManager.accountWithUsername(emailString, null)
            if (mainViewModel.hasConnectivity()) {
                // Once acceptance has been requested, a click with every shown box ticked sends
                // the terms request and then authenticates again.
                if (!showCheckTerms.value and !showCheckPrivacy.value) {
                    authenticateRequest(accountManager, loginAccount)
                } else if ((!showCheckTerms.value || termsChecked) && (!showCheckPrivacy.value || privacyChecked)) {
                    termsRequest(loginAccount)
                }
            } else {
                // Offline, only a password the stored account accepts opens the root screen;
                // unlike the success paths above, the login activity is not finished here.
                if (loginAccount.isPasswordValid(passwordString)) {
                    accountManager.setCurrentAccount(loginAccount)
                    startActivityForwardAnimation(IntentUtils.getRootTileActivityIntent(null))
                } else {
                    startActivityForwardAnimation(
                        IntentUtils.getConfirmationActivityIntent(
                            null,
                            getString(R.string.confirmation_errorconnection),
                            "warning"
                        )
                    )
                }
            }
        } else {
            loginError.value = true
        }
    }

    /**
     * Stores the entered password and language code on the account, then builds both calls up
     * front: the terms call carries regId and a fixed API version, and the authenticate call uses
     * the account's onlinePassword. The authenticate call runs after the terms call gets any HTTP
     * answer, whatever its status code; a failed terms call shows a dialog whose buttons close the
     * activity.
     */
    private fun termsRequest(loginAccount: ESQAccount) {
        loginAccount.password = passwordText
        loginAccount.languageCode = EasySquareCallBuilder.getLanguageCode()


        val endpointTerms = loginAccount.authenticationServerUrl + APIConstants.TERMS_PATH_SEGMENT
        val bodyDataTerms = linkedMapOf(
            REG_ID.toString() to regId,
            API_VERSION.toString() to "6.163",
        )
        val callTerms = authCall(endpointTerms, bodyDataTerms)

        val endpoint = loginAccount.authenticationServerUrl + APIConstants.AUTHENTICATE_PATH_SEGMENT
        val bodyData = linkedMapOf(
            USERNAME.toString() to (loginAccount.username as String),
            PASSWORD.toString() to (loginAccount.onlinePassword)
        )
        val callAuth = authCall(endpoint, bodyData)

        callTerms.enqueue(object : Callback<AuthenticationResponse> {
            override fun onResponse(call: Call<AuthenticationResponse>, response: Response<AuthenticationResponse>) {
                // authenticate once the terms request has been answered
                callAuth.enqueue(TermsResponseCallback(this@LoginActivity, loginAccount))
            }

            override fun onFailure(call: Call<AuthenticationResponse>, t: Throwable) {
                showBasicDialog(dialogListener, getString(R.string.terms_error))
            }
        })

    }

    /**
     * Keys each row as the current server URL, an underscore and the accountId (server "S" with
     * account 7 gives "S_7"). The work runs on a new single-thread executor so the database is not
     * touched on the main thread. The loop updates a row whose id matches and otherwise inserts,
     * so repeated logins refresh the row instead of adding another.
     */
    private fun saveAccountDataToDatabaseForDeveloperMode(account: ESQAccount) {
        val data = BaseUrlAccountData(
            APIConstants.currentEasysquareServerUrl() + "_" + account.accountId,
            APIConstants.currentEasysquareServerUrl(),
            account.username
        )
        Executors.newSingleThreadExecutor().execute {
            val esqDatabase = AppDatabase.getInstance(EasysquareApplication.getInstance().applicationContext) as AppDatabase
            var hasData = false
            esqDatabase.baseUrlAccountDao().getAll().forEach {
                if (it.id == APIConstants.currentEasysquareServerUrl() + "_" + account.accountId) {
                    esqDatabase.baseUrlAccountDao().update(data)
                    hasData = true
                }
            }
            if (!hasData)
                esqDatabase.baseUrlAccountDao().insert(data)
        }
    }

    /**
     * Sends only the username to the forgot-password path of the current server, not the account's
     * authentication server; nothing is sent when the address is empty. A 200 opens a confirmation
     * and closes login. Any other code opens an error screen with the status code formatted into
     * the title and the address into the text, and leaves login open.
     */
    fun forgotPasswordClicked() {
        hideSoftKeyboard()
        val emailString = emailAddress as String
        if (emailString.isNotEmpty()) {
            val call = EasySquareCallBuilder().addFcmToken().build()

            val bodyData = linkedMapOf(USERNAME.toString() to emailString)
            val bodyString = Utils.getBodyStringFromMap(bodyData)

            val endpoint = APIConstants.currentEasysquareServerUrl() + APIConstants.FORGOT_PASSWORD_PATH_SEGMENT
            RestClient.getInstance().getApi().authenticate(endpoint, call.getParameters(),
                Utils.createRequestBody(bodyString), call.headerFields())
                .enqueue(object : Callback<AuthenticationResponse> {
                    override fun onResponse(call: Call<AuthenticationResponse>, response: Response<AuthenticationResponse>) {
                        if (response.code() == 200) {
                            val title = getString(R.string.confirmation_txttitle)
                            val text = getString(R.string.confirmation_txttext)
                            val iconId = "paperplane"

                            val intent = IntentUtils.getConfirmationActivityIntent(title, text, iconId)
                            startActivityForwardAnimation(intent)
                            finish()
                        } else {
                            val errorText = String.format(getString(R.string.confirmation_errortitle), response.code())
                            val iconId = "paperplane"
                            val emailaddress = String.format(resources.getString(R.string.login_error), emailString)

                            val intent = IntentUtils.getConfirmationActivityIntent(errorText, emailaddress, iconId)
                            startActivityForwardAnimation(intent)
                        }
                    }

                    // Every failure ends in the connection-error confirmation, whatever the
                    // connectivity or exception type.
                    override fun onFailure(call: Call<AuthenticationResponse>, t: Throwable) {
                        if (mainViewModel.hasConnectivity()) {
                            if (t is UnknownHostException) {

                            }
                        }

                        val errorText = getString(R.string.confirmation_errorconnection)
                        val iconId = "warning"
                        val intent = IntentUtils.getConfirmationActivityIntent(null, errorText, iconId)
                        startActivityForwardAnimation(intent)
                    }
                })
        }
    }

    /**
     * Opens the privacy URL from the service list head; if ESQLinkUtil builds no intent, a warning
     * confirmation with an empty title and text is started. Nothing happens when there is no head
     * or no privacyUrl.
     */
    fun privacyClicked() {
        drawerViewModel.getServiceListHead()?.let {
            it.privacyUrl?.let { privacyUrl ->
                val intent = ESQLinkUtil.getNavigationIntent(privacyUrl, null)
                intent?.let {
                    startActivityForwardAnimation(it)
                } ?: run {
                    startActivity(
                        IntentUtils.getConfirmationActivityIntent(
                            "",
                            "",
                            "warning"
                        )
                    )
                }
            }
        }
    }

    /**
     * Same flow as privacyClicked, but with the head's termsUrl.
     */
    fun deliveryClicked() {
        drawerViewModel.getServiceListHead()?.let {
            it.termsUrl?.let { termsUrl ->
                val intent = ESQLinkUtil.getNavigationIntent(termsUrl, null)
                intent?.let {
                    startActivityForwardAnimation(it)
                } ?: run {
                    startActivity(
                        IntentUtils.getConfirmationActivityIntent(
                            "",
                            "",
                            "warning"
                        )
                    )
                }
            }
        }
    }

}
