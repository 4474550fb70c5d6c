/*
 * Backs a developer-mode screen where the server base URL and the API cache switch are edited and
 * stored in the default shared preferences, and where stored base-URL accounts can be used for
 * one-tap login. attachView sets baseUrl and oldBaseUrl from the current server URL, reads the
 * cache flag, and fills the account list on a background thread. setLogin writes the chosen row's
 * URL, authenticates against it, and on a 200 response switches the account, maybe fetches brand
 * settings, and opens the root tile activity. deleteItem and restoreItem give a one-step undo over
 * both the list and the database.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.RestClient
import com.zenrivo.easysquare.api.APIConstants
import com.zenrivo.easysquare.api.EasySquareCallBuilder
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse
import com.zenrivo.easysquare.data.onboarding.BrandSettings
import com.zenrivo.easysquare.database.data.BaseUrlAccountData
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase
import com.zenrivo.easysquare.usecases.navigation.IntentUtils
import com.zenrivo.easysquare.user.ESQAccountManager
import com.zenrivo.easysquare.util.Utils
import com.zenrivo.easysquare.util.esqlog.EsqLog
import io.realm.Realm
import java.util.concurrent.Executors
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class DeveloperModePresenter(application: EasysquareApplication) : MvpBasePresenter<DeveloperModeView>() {

    // Snapshot state, so the screen shows the rows once the background read has added them.
    private val baseUrlAccounts = mutableStateListOf<BaseUrlAccountData>()

    /**
     * Comes from the application passed in; setLogin reopens the same default preferences through
     * the base context instead of using this field.
     */
    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * Set in attachView through loadBaseUrl, so reading it before the view is attached throws
     * UninitializedPropertyAccessException; restoreBaseUrl and saveBaseUrl work on this value.
     */
    lateinit var baseUrl : String

    /**
     * The URL as it was at attach time; setLogin compares against it to decide whether brand
     * settings must be fetched.
     */
    lateinit var oldBaseUrl: String

    /**
     * Mirrors the "usecache" preference and changes only through setCacheState, which also
     * persists it.
     */
    var isCacheActive = false
        private set

    var baseUrlChanged = false

    override fun attachView(view: DeveloperModeView) {
        super.attachView(view)

        loadBaseUrl()
        loadUseCacheState()
        // Each attach creates a new single-thread executor, so the database read never runs on the
        // caller's thread and rows reach the list from that worker thread.
        Executors.newSingleThreadExecutor().execute {
            (AppDatabase.getInstance(EasysquareApplication.getInstance().applicationContext) as AppDatabase).let { db: AppDatabase ->
                val allBaseUrlAccounts = db.baseUrlAccountDao().getAll()
                val accountManager = ESQAccountManager.getInstance()
                for (baseUrlAccount: BaseUrlAccountData in allBaseUrlAccounts) {
                    // Only rows whose account has a stored online password are listed; setLogin
                    // would show the failure toast without a request for an account lacking one.
                    if (accountManager.accountWithUsername(baseUrlAccount.username, null).onlinePassword != null) {
                        baseUrlAccounts?.add(baseUrlAccount)
                    }
                }
            }
        }
    }

    /**
     * Resets only the in-memory value; nothing is persisted until saveBaseUrl runs.
     */
    fun restoreBaseUrl() {
        this.baseUrl = APIConstants.EASYSQUARE_SERVER_URL
    }

    /**
     * The change is logged first, then "userserver" is written with apply, which stores
     * asynchronously.
     */
    fun saveBaseUrl() {
        EsqLog.logChangeBaseUrl(preferences, baseUrl)
        preferences.edit().run {
            putString("userserver", baseUrl)
            apply()
        }
    }

    private fun loadBaseUrl() {
        this.baseUrl = APIConstants.currentEasysquareServerUrl()
        this.oldBaseUrl = APIConstants.currentEasysquareServerUrl()
    }

    /**
     * Turning the cache off clears it before the flag is saved, even if it was already off;
     * turning it on only saves the flag.
     */
    fun setCacheState(isActive : Boolean) {
        isCacheActive = isActive
        if (isActive == false) {
            clearCache()
        }
        saveCacheState(isCacheActive)
    }

    fun clearCache() {
        ESQAccountManager.getInstance().clearApiCache()
    }

    private fun saveCacheState(isActive : Boolean) {
        preferences.edit().run {
            putBoolean("usecache", isActive)
            apply()
        }
    }

    private fun loadUseCacheState() {
        isCacheActive = preferences.getBoolean("usecache", true)
    }

    /**
     * The row's URL is written to "userserver" before authentication, so it stays set even when
     * the login then fails.
     */
    fun setLogin(item: BaseUrlAccountData) {
        val baseUrl = item.baseurl
        val preferences = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance().baseContext)
        EsqLog.logChangeBaseUrl(preferences, baseUrl)
        preferences.edit().run{
            putString("userserver", baseUrl)
            apply()
        }

        val accountManager = ESQAccountManager.getInstance()
        var account = accountManager.accountWithUsername(item.username, null)

        val username = account.username
        val password: String? = account.onlinePassword
        // Username and password must both be non-empty; otherwise the failure toast is shown and
        // no request is sent.
        if (username != null && username.isNotEmpty() && password != null && password.isNotEmpty()) {
            val authenticationUrl = baseUrl + APIConstants.AUTHENTICATE_PATH_SEGMENT
            val easySquareCall =
                EasySquareCallBuilder().addFcmToken().build()
            val requestMap  = mutableMapOf<String, String>()
            requestMap.put(APIConstants.Parameter.USERNAME.toString(), account.username)
            requestMap.put(APIConstants.Parameter.PASSWORD.toString(), password)
            val requestBodyString = Utils.getBodyStringFromMap(requestMap)
            val call = RestClient.getInstance().api.authenticate(
                authenticationUrl,
                easySquareCall.parameters,
                Utils.createRequestBody(requestBodyString),
                easySquareCall.headerFields()
            )
            call.enqueue(object : Callback<AuthenticationResponse?> {
                override fun onResponse(
                    call: Call<AuthenticationResponse?>,
                    response: Response<AuthenticationResponse?>
                ) {

                    // A 401 error body is converted into an AuthenticationResponse so the branch
                    // below can show the failure toast. Any other code gives null, so for example
                    // a 500 shows no toast and does not navigate.
                    val authenticateResponse: AuthenticationResponse? = when(response.code()) {
                        200 -> response.body()
                        401 -> accountManager.convertErrorBodyToAuthenticateResponse(response.errorBody())
                        else -> null
                    }

                    if (authenticateResponse != null) {
                        // Passed to the root tile intent; stays null when the response carries no
                        // jump target.
                        var jumpto: Uri? = null
                        if (authenticateResponse.jumpto != null) {
                            jumpto = authenticateResponse.jumpto
                        }
                        when (response.code()) {
                            200 -> { //OK
                                EsqLog.logUserAuthenticated(account)
                                // The plain password is put on the account before it becomes the
                                // current account.
                                account.password = password
                                accountManager.setCurrentAccount(account)
                                // The field takes the row's URL before the comparison: attached at
                                // URL A and logging in with a row at B, B differs from A and brand
                                // settings are requested.
                                this@DeveloperModePresenter.baseUrl = baseUrl
                                val intent: Intent =
                                    IntentUtils.getRootTileActivityIntent(jumpto)
                                // The extra "fsc_fst" carries whether the server requires a
                                // password change.
                                intent.putExtra(
                                    "fsc_fst",
                                    authenticateResponse.isPasswordChangeRequired
                                )
                                if (this@DeveloperModePresenter.baseUrl != oldBaseUrl) {
                                    getBrandParameters()
                                }
                                EasysquareApplication.getInstance().applicationContext.startActivity(intent)
                            }
                            401 -> { //Unauthorized

                                showToastForLoginFailure()
                            }
                        }
                    }
                }

                override fun onFailure(
                    call: Call<AuthenticationResponse?>,
                    t: Throwable
                ) {
                    showToastForLoginFailure()
                }
            })
        } else {

            showToastForLoginFailure()
        }
    }

    /**
     * Requests brand settings from the URL that APIConstants currently reports, not from the
     * baseUrl field, with no FCM token added. A successful non-null body is inserted through
     * brandSettingsDao on a new background thread, and failures are only logged. The try block
     * covers building and enqueueing the call, not the callbacks.
     */
    fun getBrandParameters() {

        try {
            val authenticationUrl = APIConstants.currentEasysquareServerUrl() + APIConstants.BRAND_SETTINGS_URL
            val easySquareCall =
                EasySquareCallBuilder().build()
            val call = RestClient.getInstance().api.getBrandSettings(
                authenticationUrl,
                easySquareCall.parameters,
                easySquareCall.headerFields()
            )
            call.enqueue(object : Callback<BrandSettings?> {
                override fun onResponse(
                    call: Call<BrandSettings?>,
                    response: Response<BrandSettings?>
                ) {
                    val brandSettings : BrandSettings? = response.body()
                    if (brandSettings != null && response.isSuccessful) {
                        val executor = Executors.newSingleThreadExecutor()
                        executor.execute {
                            // The database is opened with the Realm application context here,
                            // unlike the other database calls in this class.
                            val db = AppDatabase.getInstance(Realm.getApplicationContext()) as AppDatabase
                            db.brandSettingsDao().insertBrandSettings(brandSettings)
                        }
                    }
                }

                override fun onFailure(
                    call: Call<BrandSettings?>,
                    t: Throwable) {
                    Timber.e( t)
                }
            })
        } catch (e: java.lang.Exception) {
            Timber.e( e)
        }
    }

    /**
     * Returns the live list itself, so the screen sees later additions and removals.
     */
    fun getBaseUrlAccounts(): SnapshotStateList<BaseUrlAccountData> {
        return baseUrlAccounts
    }

    /**
     * Uses the application context, so it needs no attached view and can run from the network
     * callbacks.
     */
    internal fun showToastForLoginFailure() {
        val context = EasysquareApplication.getInstance().applicationContext
        Toast.makeText(
            context, context.resources.getString(R.string.logInOverListItemFailed),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Holds only the most recently deleted row; a second delete replaces it, so undo goes back
     * only one step.
     */
    private var restoreItem: BaseUrlAccountData? = null

    /**
     * The row leaves the list at once on the caller's thread, while the database delete runs in
     * the background.
     */
    fun deleteItem(item: BaseUrlAccountData) {
        restoreItem = item
        baseUrlAccounts.remove(item)

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            (AppDatabase.getInstance(EasysquareApplication.getInstance().applicationContext) as AppDatabase).let { db: AppDatabase ->
                db.baseUrlAccountDao().delete(item)
            }
        }
    }

    /**
     * The row is inserted again in the background and appended at the end of the list, so it can
     * appear at a different position than before.
     */
    fun restoreItem() {
        if (restoreItem != null) {
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                (AppDatabase.getInstance(EasysquareApplication.getInstance().applicationContext) as AppDatabase).let { db: AppDatabase ->
                    db.baseUrlAccountDao()
                        .insert(restoreItem!!)
                }
            }
            baseUrlAccounts.add(restoreItem!!)
        }
    }
}
