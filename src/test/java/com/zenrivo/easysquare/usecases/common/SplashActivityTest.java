/*
 * Starts the app from its launcher intent against a fresh stub server and checks what
 * SplashActivity hands on: the onboarding screen, the brand settings it fetched and an account
 * restored from preferences. setUp ends any earlier process before pointing AppHost at the new
 * server and starting providers, and tearDown stops the server and ends the process again, so no
 * test inherits another's state. start builds the splash, expects OnBoardingActivity as the next
 * started screen and builds it from that intent.
 */
package com.zenrivo.easysquare.usecases.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.zenrivo.easysquare.AppHost;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.onboarding.BrandSettings;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.usecases.onboarding.OnBoardingActivity;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ServerBrandConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.endProcess();
        server = StubServer.start(0);
        AppHost.setServer(server.baseUrl());
        AppHost.startProviders();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppHost.endProcess();
    }

    private OnBoardingActivity start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, AppHost.launcherIntent(SplashActivity.class)).setup().get();
        Intent next = AppHost.nextStartedActivity(splash, 10_000);
        assertNotNull("Splash opened no screen", next);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().visible().get();
        AppHost.settle(1_000);
        return onBoarding;
    }

    @Test
    public void launcherOpensTheLandingPageWithLoginRegisterAndDemo() throws Exception {
        OnBoardingActivity onBoarding = start();

        ViewPager pager = onBoarding.findViewById(R.id.pager);
        // The pager's adapter is filled after start, so the test waits for it; a false result from
        // settleUntil fails the assertion.
        assertTrue("the onboarding pages are shown", AppHost.settleUntil(() -> pager.getAdapter() != null, 10_000));
        // The landing buttons sit on the last page: with n pages, setCurrentItem(n - 1) shows it,
        // and isShown then checks each tagged view is visible.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppHost.settle(500);

        for (String tag : new String[]{"landing_button_login", "landing_button_register", "demo_container"}) {
            View button = pager.findViewWithTag(tag);
            assertNotNull(tag, button);
            assertTrue(tag, button.isShown());
        }
    }

    @Test
    public void brandSettingsFromTheServerAreStoredAndRead() throws Exception {
        start();

        BrandSettings stored = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
                .brandSettingsDao().getBrandSettings("v6.163-4-gaea9ac");
        assertNotNull(stored);
        assertTrue(stored.isAllowDeleteAccount());
        assertEquals(BrandSettings.RegistrationMethods.immediate, ServerBrandConfig.getInstance().regMethod);
        assertTrue(ServerBrandConfig.getInstance().allowAccountDeletion);
    }

    @Test
    public void aStoredAccountIsRestored() throws Exception {
        ESQAccount stored = new ESQAccount(StubServer.DEMO_USER, server.baseUrl());
        stored.setPassword(StubServer.DEMO_PASSWORD);
        // commit writes synchronously, so the account id is stored before the splash is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
                .putString("currentAccount", stored.getAccountId()).commit();

        // No next screen is awaited here; only the account manager's current account is checked
        // after setup.
        Robolectric.buildActivity(SplashActivity.class, AppHost.launcherIntent(SplashActivity.class)).setup();

        ESQAccount current = ESQAccountManager.getInstance().getCurrentAccount();
        assertNotNull(current);
        assertEquals(stored.getAccountId(), current.getAccountId());
        assertEquals(StubServer.DEMO_USER, current.getUsername());
    }
}
