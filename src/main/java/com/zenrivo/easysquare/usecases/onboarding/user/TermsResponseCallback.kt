/*
 * Handles the answer to the authenticate call that termsRequest sends after its terms request,
 * using the activity and the account being logged in. It reads the response the same way
 * authenticateRequest does: 200 from the body, 401 parsed from the error body by the view model's
 * account manager, anything else as null. A 200 makes the account current and opens the root tile
 * screen at jumpto or the entry URI; a 401 opens a warning with the username and closes login.
 * Other codes, or a 401 that cannot be parsed, leave the screen unchanged.
 */
package com.zenrivo.easysquare.usecases.onboarding.user

import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse
import com.zenrivo.easysquare.usecases.navigation.IntentUtils
import com.zenrivo.easysquare.user.ESQAccount
import com.zenrivo.easysquare.util.esqlog.EsqLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TermsResponseCallback(private val activity: LoginActivity, private val loginAccount: ESQAccount) :
    Callback<AuthenticationResponse> {

    override fun onResponse(call: Call<AuthenticationResponse>, response: Response<AuthenticationResponse>) {

        val authResponseObject: AuthenticationResponse? = if (response.code() == 200) {
            response.body()
        } else if (response.code() == 401) {
            activity.mainViewModel.getAccountManager()
                .convertErrorBodyToAuthenticateResponse(response.errorBody())
        } else {
            null
        }

        authResponseObject?.let {
            val uri = it.jumpto ?: activity.mainViewModel.getEntryUri()
            when (response.code()) {
                200 -> {
                    activity.mainViewModel.getAccountManager().setCurrentAccount(loginAccount)
                    EsqLog.logUserAuthenticated(loginAccount)
                    val rootTileActivityIntent = IntentUtils.getRootTileActivityIntent(uri)
                    activity.startActivityForwardAnimation(rootTileActivityIntent)
                    activity.finish()
                }
                401 -> {
                    activity.startActivityForwardAnimation(
                        IntentUtils.getConfirmationActivityIntent(
                            null,
                            activity.getString(R.string.login_error, loginAccount.username),
                            "warning"
                        )
                    )
                    activity.finish()
                }
            }
        }
    }

    /**
     * A transport failure shows the terms error dialog, whose buttons finish the activity.
     */
    override fun onFailure(call: Call<AuthenticationResponse>, t: Throwable) {
        activity.showBasicDialog(activity.dialogListener, activity.getString(R.string.terms_error))
    }
}
