package com.zenrivo.easysquare.usecases.onboarding.developermode

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.MVPBaseActivity
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.ui.theme.EasySquareComposeTheme
import com.zenrivo.easysquare.usecases.onboarding.OnBoardingActivity
import com.zenrivo.easysquare.user.ESQAccountManager
import com.zenrivo.easysquare.util.FileUtils

class DeveloperModeActivity : MVPBaseActivity<DeveloperModeView, DeveloperModePresenter>(),
    DeveloperModeView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EasySquareComposeTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
                    DeveloperScreen(this, this.presenter)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setTitle(R.string.onboarding_title_debug)
        // Runs on every resume, not only after the first creation.
        FileUtils.logFilesPathRecursive(applicationContext)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Only when the base URL changed: the current account is logged out first, then the new
        // URL is saved and brand parameters are fetched for it.
        if (presenter!!.baseUrlChanged){
            logoutCurrentUser()
            presenter!!.saveBaseUrl()
            presenter!!.getBrandParameters()
        }
        // Onboarding is started on every back press, whether or not the URL changed.
        startActivity(Intent(this, OnBoardingActivity::class.java))
    }

    fun logoutCurrentUser(){
        // Logout is attempted only when an account is active, so having no current account is not
        // an error here.
        if (ESQAccountManager.getInstance().currentAccount!=null)
            ESQAccountManager.getInstance().logoutCurrentAccount()
    }
    override fun createPresenter(): DeveloperModePresenter {
        // The cast assumes the app runs as EasysquareApplication. Any other application class
        // throws ClassCastException.
        val application = application as EasysquareApplication
        return DeveloperModePresenter(application)
    }

}
