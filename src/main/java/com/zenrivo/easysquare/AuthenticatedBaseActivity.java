/*
 * Activities built on this base make sure a signed-in account exists and switch their resources to
 * the API language. onCreate checks the account before calling super when state is being restored.
 * onStart registers on the default EventBus and applies the locale, and onStop unregisters, so
 * authentication-finished messages arrive only between those two calls. A counting idling resource
 * lets Espresso tests wait while form work is in progress.
 */
package com.zenrivo.easysquare;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.test.espresso.IdlingResource;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.usecases.common.SplashActivity;
import com.zenrivo.easysquare.user.AuthenticationFinishedMessage;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.TestingFlags;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base activity that checks if the user is logged and can change the app language
 */
public abstract class AuthenticatedBaseActivity extends DrawerActivity {

    /**
     * Espresso treats this resource as idle whenever its count is zero.
     */
    private CountingIdlingResource countingIdlingResource = new CountingIdlingResource("FORMACTIVITY_IR");
    /**
     * Captured once when the activity is constructed; changeResourceLocale uses this snapshot,
     * while fallBackToOnBoardingOnIllegalState asks the manager again on each call.
     */
    protected final ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();

    public IdlingResource getFormActivityIdlingResource() {
        // Recreates the counter if it was cleared and hands back the same instance, so a test that
        // registered it sees later increments.
        if (countingIdlingResource == null)
            countingIdlingResource = new CountingIdlingResource("FORMACTIVITY_IR");

        return countingIdlingResource;
    }

    public void decrementFormActivityIdlingResource() {
        // Decrements only when busy, so the count never drops below zero; a call at count 0 is
        // ignored.
        if (null != countingIdlingResource && !countingIdlingResource.isIdleNow())
            countingIdlingResource.decrement();
    }

    public void incrementFormActivityIdlingResource() {
        incrementFormActivityIdlingResource(false);
    }

    public void incrementFormActivityIdlingResource(boolean over) {
        // Without over, the count rises only from idle, so it stays at most 1; with over set to
        // true it can stack to 2, 3 and so on, and needs that many decrements.
        if (null != countingIdlingResource && (countingIdlingResource.isIdleNow() || over))
            countingIdlingResource.increment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so the account is checked
        // before super restores any state.
        if (null != savedInstanceState) {
            fallBackToOnBoardingOnIllegalState();
        }
        super.onCreate(savedInstanceState);

        // The flag comes from the launching intent's "espressoTesting" extra and defaults to
        // false.
        TestingFlags.setEspressoTesting(getIntent().getBooleanExtra("espressoTesting", false));
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop so registration stays balanced across start/stop
        // cycles.
        EventBus.getDefault().register(this);

        changeResourceLocale();

    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(AuthenticationFinishedMessage autoLoginFinished) {
        fallBackToOnBoardingOnIllegalState();
    }

    /**
     * Changes the resource locale to the language specified in the esq api
     */
    private void changeResourceLocale() {
        // Runs only with a captured account; the case-insensitive match means "DE" against a
        // default of "de" changes nothing.
        if (account != null) {
            String apiLangCode = EasySquareCallBuilder.getLanguageCode();
            if (!apiLangCode.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                Locale locale = new Locale(apiLangCode);
                Resources resources = getBaseContext().getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.setLocale(locale);
                // Updates the base context's resources, so strings loaded afterwards use the new
                // locale.
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
    }

    public void fallBackToOnBoardingOnIllegalState() {

        // Reads the account fresh; when none exists SplashActivity is started, but this activity
        // is not finished here.
        if (ESQAccountManager.getInstance().getCurrentAccount() == null) {
            //Handle illegal state
            Intent i = new Intent(getApplicationContext(), SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

}
