/*
 * Has no layout of its own: onCreate logs out the current account, opens the onboarding screen and
 * finishes at once, so the logout step never stays on the back stack.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccountManager;

/**
 * The drawer's logout: ends the current session (notifications, queued work, cookies, cache) and
 * returns to the onboarding screen.
 */
public class LogoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ESQAccountManager.getInstance().logoutCurrentAccount();
        startActivity(IntentUtils.getOnBoardingActivityIntent(null));
        finish();
    }
}
