/*
 * Drives the sign-in, registration, activation, password, profile and deep-link screens end to end
 * under Robolectric against a StubServer created for each test. setUp points AppHost at that
 * server and starts the providers before any activity is built. tearDown settles background work,
 * then stops the server, then ends the process. The helpers chain screens together: start builds
 * an activity and settles, and next asserts which activity was launched and returns its intent,
 * which the following start takes unchanged. lastMailLink and openLink carry mailed links back in
 * through the manifest's intent filters. Account state is shared across steps through the
 * ESQAccountManager singleton.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.zenrivo.easysquare.AppHost;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.onboarding.VerificationMethodsResponse;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.common.SplashActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.OnBoardingActivity;
import com.zenrivo.easysquare.usecases.onboarding.deleteaccount.DeleteAccountActivity;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The sign-in and account screens against the stub server, each started with the intent
 * the app gives it; the server's answers arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Fresh for every test; tests read its captured mails and change its sessions and user flags
     * between steps.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The address is read back through baseUrl() below rather than assumed from the argument.
        server = StubServer.start(0);
        // Must come before any activity is built, so that every request the screens make goes to
        // this stub.
        AppHost.setServer(server.baseUrl());
        AppHost.startProviders();
        // Answered before, so onboarding asks nothing.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The order matters: settling first keeps late background calls from reaching a server that is
     * already stopped, and the process ends only after both.
     */
    @After
    public void tearDown() throws Exception {
        // Work the screens left on background threads finishes before the process ends.
        AppHost.settle(1_000);
        server.stop();
        AppHost.endProcess();
    }

    /**
     * Builds the screen through the whole setup lifecycle with exactly the given intent, so a
     * screen receives what the previous screen really sent.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The drawer screens bind their views once the service list has arrived.
        AppHost.settle(1_000);
        return activity;
    }

    /**
     * Waits up to 5_000 for the next launched activity and compares class names, because the
     * intent carries only the component name. A null result fails with the source screen's name.
     * The intent is returned so the caller can start that screen with it.
     */
    private static Intent next(Activity activity, Class<?> expected) throws InterruptedException {
        Intent next = AppHost.nextStartedActivity(activity, 5_000);
        assertNotNull("nothing started from " + activity.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Uses the app's own login intent and clicks without waiting; callers follow with next or
     * settle, because the server's answer comes later.
     */
    private static LoginActivity loginClicked(String user, String password) throws InterruptedException {
        LoginActivity login = start(LoginActivity.class, IntentUtils.getLoginActivityIntent(null));
        login.setEmailAddress(user);
        login.setPasswordText(password);
        login.loginClicked();
        return login;
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The last link or code the server mailed to this address. */
    private String lastMailLink(String to) {
        // Walks from the newest mail backwards, so after a resend the most recent link wins.
        List<String> mails = server.mails();
        for (int i = mails.size() - 1; i >= 0; i--) {
            // The group takes "http" and every non-space character after it, so the link ends at
            // the first space or line break.
            Matcher link = Pattern.compile("(http\\S+)").matcher(mails.get(i));
            if (mails.get(i).startsWith("To: " + to) && link.find()) {
                return link.group(1);
            }
        }
        // The failure message lists every captured mail, so a wrong recipient or a missing link
        // can be seen.
        throw new AssertionError("no mail to " + to + " in " + mails);
    }

    /** The app's start: the splash screen reads the server's brand settings, then onboarding opens. */
    private static void appStarted() throws InterruptedException {
        // Only checks that the splash screen hands over to onboarding and does not start that
        // screen. The point of the call is what the splash screen reads from the server.
        next(start(SplashActivity.class, AppHost.launcherIntent(SplashActivity.class)), OnBoardingActivity.class);
    }

    /** Opens the link as Android delivers it: to the one activity that the manifest's filters resolve it to. */
    @SuppressWarnings("unchecked")
    private static Activity openLink(String link) throws Exception {
        // ACTION_VIEW with no component, so only the manifest's filters decide which activity
        // receives it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        List<ResolveInfo> found = ApplicationProvider.getApplicationContext().getPackageManager().queryIntentActivities(view, 0);
        // Exactly one match is required; a link that matches no filter, or matches two, fails here
        // with the link as the message.
        assertEquals(link, 1, found.size());
        // Making the intent explicit mirrors what the system delivers after resolution, so the
        // activity reads the same intent it would get on a device.
        view.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // The cast is unchecked because the class comes by name from the resolved manifest entry
        // at runtime.
        return start((Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name), view);
    }

    /** Registration screen -> /register, then the mailed activation link -> onboarding -> first password. */
    private Intent registerAndActivate(String user, String password) throws Exception {
        // The email and the three consent flags are set on the view model before the click;
        // differentPasswordsKeepTheActivationButtonOff repeats these steps by hand.
        RegistrationActivity registration = start(RegistrationActivity.class, IntentUtils.getRegistrationActivityIntent());
        registration.getViewModel().setEmail(user);
        registration.getViewModel().setDelivery(true);
        registration.getViewModel().setPrivacy(true);
        registration.getViewModel().setElectronicDelivery(true);
        registration.registerClicked();
        // The confirmation is only asserted as the target, never started; the mail the server sent
        // is what the test follows.
        next(registration, ConfirmationActivity.class);

        // The link goes to the activity the manifest picks, which must pass it on to onboarding.
        // Onboarding, started with that forwarded intent, then moves on to activation.
        OnBoardingActivity onBoarding = start(OnBoardingActivity.class, next(openLink(lastMailLink(user)), OnBoardingActivity.class));
        Intent activation = next(onBoarding, ActivateUserActivity.class);
        ActivateUserActivity activate = start(ActivateUserActivity.class, activation);
        setText(activate, R.id.textinputedittext_activation_password1, password);
        setText(activate, R.id.textinputedittext_activation_password2, password);
        // Both fields hold the same password, which the activation button needs. On success the
        // app goes to the services, and that intent is returned for callers that build the
        // services screen.
        activate.findViewById(R.id.btn_activation_primary).performClick();
        return next(activate, StaggeredServicesActivity.class);
    }

    @Test
    public void loginOpensTheServicesAndAnEmptyEmailIsRefused() throws Exception {
        // With an empty email, the error flag is already set right after the click with no settle,
        // so the refusal is decided without the server.
        LoginActivity empty = loginClicked("", StubServer.DEMO_PASSWORD);
        assertTrue(empty.getLoginError().getValue());
        // A 500 window with nothing launched shows that the empty email also starts no screen.
        assertNull(AppHost.nextStartedActivity(empty, 500));

        LoginActivity login = loginClicked(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD);
        next(login, StaggeredServicesActivity.class);
        // The signed-in user is read from the account manager singleton, which later tests in the
        // same method rely on too.
        assertEquals(StubServer.DEMO_USER, ESQAccountManager.getInstance().getCurrentAccount().getUsername());
    }

    @Test
    public void theLandingPageLogsInTheDemoAndTheStoredAccountLogsInAgainOnStart() throws Exception {
        OnBoardingActivity landing = start(OnBoardingActivity.class, IntentUtils.getOnBoardingActivityIntent(null));
        // The landing page follows the intro pages.
        ViewPager pager = landing.findViewById(R.id.pager);
        // Moves to the last page, where the landing page sits after the intro pages.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppHost.settle(500);
        // The demo entry is found by its view tag, not by its id.
        landing.getWindow().getDecorView().findViewWithTag("demo_container").performClick();
        next(landing, StaggeredServicesActivity.class);
        assertEquals(StubServer.DEMO_USER, ESQAccountManager.getInstance().getCurrentAccount().getUsername());

        // After the server drops its sessions, a new onboarding screen still goes straight to the
        // services, so the start signs in again from the stored account without any input.
        server.endSessions();
        OnBoardingActivity restart = start(OnBoardingActivity.class, IntentUtils.getOnBoardingActivityIntent(null));
        next(restart, StaggeredServicesActivity.class);
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        // Unlike the empty email, a wrong password is refused by the server, so the settle is
        // needed before the error flag is set.
        LoginActivity login = loginClicked(StubServer.DEMO_USER, "wrong-password");
        AppHost.settle(1_000);
        assertTrue(login.getLoginError().getValue());
        // A refused login leaves no current account behind.
        assertNull(ESQAccountManager.getInstance().getCurrentAccount());
    }

    @Test
    public void aNewUserRegistersActivatesAndIsTooQuickTheSecondTime() throws Exception {
        registerAndActivate("neu@example.org", "Geheim123");
        assertEquals("neu@example.org", ESQAccountManager.getInstance().getCurrentAccount().getUsername());

        // A second registration with another address goes through. The third, made at once with
        // that same address, gets a note in place of a new mail.
        RegistrationActivity again = start(RegistrationActivity.class, IntentUtils.getRegistrationActivityIntent());
        again.getViewModel().setEmail("neu2@example.org");
        again.getViewModel().setDelivery(true);
        again.getViewModel().setPrivacy(true);
        again.getViewModel().setElectronicDelivery(true);
        again.registerClicked();
        next(again, ConfirmationActivity.class);
        RegistrationActivity tooQuick = start(RegistrationActivity.class, IntentUtils.getRegistrationActivityIntent());
        tooQuick.getViewModel().setEmail("neu2@example.org");
        tooQuick.getViewModel().setDelivery(true);
        tooQuick.getViewModel().setPrivacy(true);
        tooQuick.getViewModel().setElectronicDelivery(true);
        tooQuick.registerClicked();
        Intent note = next(tooQuick, ConfirmationActivity.class);
        // The note travels in the confirmation's extras: the title under "c_viewTitle" and the
        // text under "c_txt".
        assertEquals(tooQuick.getString(R.string.confirmation_label_Note), note.getStringExtra("c_viewTitle"));
        assertTrue(note.getStringExtra("c_txt").startsWith("Bitte warten"));
    }

    @Test
    public void differentPasswordsKeepTheActivationButtonOff() throws Exception {
        RegistrationActivity registration = start(RegistrationActivity.class, IntentUtils.getRegistrationActivityIntent());
        registration.getViewModel().setEmail("zwei@example.org");
        registration.getViewModel().setDelivery(true);
        registration.getViewModel().setPrivacy(true);
        registration.getViewModel().setElectronicDelivery(true);
        registration.registerClicked();
        next(registration, ConfirmationActivity.class);
        // Here the mailed link goes straight into the onboarding intent as its Uri, bypassing
        // openLink's manifest resolution.
        OnBoardingActivity onBoarding = start(OnBoardingActivity.class,
                IntentUtils.getOnBoardingActivityIntent(Uri.parse(lastMailLink("zwei@example.org"))));
        ActivateUserActivity activate = start(ActivateUserActivity.class, next(onBoarding, ActivateUserActivity.class));
        setText(activate, R.id.textinputedittext_activation_password1, "Geheim123");
        setText(activate, R.id.textinputedittext_activation_password2, "Geheim124");
        // The passwords differ only in their last digit, and the button is disabled without any
        // click.
        assertFalse(activate.findViewById(R.id.btn_activation_primary).isEnabled());
    }

    @Test
    public void theTermsAreAcceptedOnlyWithBothBoxesTicked() throws Exception {
        // A new account is registered and then signed out, so its next login is its first with a
        // password.
        registerAndActivate("bedingungen@example.org", "Geheim123");
        ESQAccountManager.getInstance().logoutCurrentAccount();

        LoginActivity login = loginClicked("bedingungen@example.org", "Geheim123");
        AppHost.settle(1_000);
        // After the server's answer, both the terms box and the privacy box are shown.
        assertTrue(login.getShowCheckTerms().getValue());
        assertTrue(login.getShowCheckPrivacy().getValue());

        // Only the terms box is ticked: the click leads nowhere within 1_000, so both boxes are
        // needed.
        login.setTermsChecked(true);
        login.loginClicked();
        assertNull(AppHost.nextStartedActivity(login, 1_000));

        login.setPrivacyChecked(true);
        login.loginClicked();
        next(login, StaggeredServicesActivity.class);
    }

    @Test
    public void aRequiredPasswordChangeLeadsThroughTheNewPasswordToTheServices() throws Exception {
        // Flagged on the server before the login, so the login answer asks for a new password.
        server.requirePasswordChange(StubServer.DEMO_USER);
        LoginActivity login = loginClicked(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD);
        PasswordChangeActivity change = start(PasswordChangeActivity.class, next(login, PasswordChangeActivity.class));
        setText(change, R.id.textinputedittext_password_old, StubServer.DEMO_PASSWORD);
        setText(change, R.id.textinputedittext_password_new1, "Neu12345");
        setText(change, R.id.textinputedittext_password_new2, "Neu12345");
        change.findViewById(R.id.btn_password_primary).performClick();
        next(change, StaggeredServicesActivity.class);

        ESQAccountManager.getInstance().logoutCurrentAccount();
        // After signing out, the new password signs in, so the change reached the server.
        next(loginClicked(StubServer.DEMO_USER, "Neu12345"), StaggeredServicesActivity.class);
    }

    @Test
    public void anActivationCodeIsRequestedByLetterAndEntered() throws Exception {
        // The code request needs a signed-in session, so the demo user logs in first.
        next(loginClicked(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD), StaggeredServicesActivity.class);

        // Opens the request form for the letter method, with an empty last argument; the settle
        // lets the form load before its fields are filled.
        RequestFSCActivity request = start(RequestFSCActivity.class, IntentUtils.getRequestFSCWithMethodActivityIntent(null,
                VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_LETTER, ""));
        AppHost.settle(1_000);
        setText(request, R.id.autocompletetext_request_title, request.getString(R.string.spinner_mrs));
        setText(request, R.id.textinputedittext_request_first, "Erika");
        setText(request, R.id.textinputedittext_request_last, "Muster");
        setText(request, R.id.textinputedittext_request_birth, "01.02.1980");
        setText(request, R.id.textinputedittext_request_street, "Hauptstraße");
        setText(request, R.id.textinputedittext_request_number, "1");
        setText(request, R.id.textinputedittext_request_plz, "12345");
        setText(request, R.id.textinputedittext_request_place, "Musterstadt");
        request.findViewById(R.id.btn_request_primary).performClick();
        // A letter request ends on a confirmation with the "mail" icon, and the server captures
        // the letter as a mail.
        assertEquals("mail", next(request, ConfirmationActivity.class).getStringExtra("c_icn"));
        // (?s) lets .* cross line breaks, so the whole mail is replaced by the token after the
        // last "Code: ". If there is no such label, the mail comes back unchanged.
        String code = server.mails().get(server.mails().size() - 1).replaceAll("(?s).*Code: (\\S+).*", "$1");

        InputFSCActivity input = start(InputFSCActivity.class, IntentUtils.getInputFSCActivityIntent(null));
        // "abc" is refused at once: the error text is on the input layout with no settle.
        setText(input, R.id.textinputedittext_input_qr, "abc");
        input.findViewById(R.id.input_fsc_btn_activate).performClick();
        assertEquals(input.getString(R.string.input_error2), String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) input.findViewById(R.id.textinputlayout_input_qr)).getError()));

        setText(input, R.id.textinputedittext_input_qr, code);
        input.findViewById(R.id.input_fsc_btn_activate).performClick();
        // The error screen is started for a result, so it is read with
        // getNextStartedActivityForResult and polled up to 250 rounds of settle(20).
        Intent result = null;
        for (int i = 0; i < 250 && result == null; i++) {
            AppHost.settle(20);
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(input).getNextStartedActivityForResult();
            result = started != null ? started.intent : null;
        }
        assertNotNull(result);
        assertEquals(FscErrorActivity.class.getName(), result.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from the result value 1 that is expected.
        assertEquals(1, result.getIntExtra("extra_activation_result", -1));
    }

    @Test
    public void theProfileIsShownAndSavedAndLogoutEndsTheSession() throws Exception {
        next(loginClicked(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD), StaggeredServicesActivity.class);

        // The profile needs the signed-in session from the line above.
        ProfileActivity profile = start(ProfileActivity.class, IntentUtils.getProfileActivity());
        AppHost.settle(1_000);
        assertEquals(StubServer.DEMO_USER, ((TextView) profile.findViewById(R.id.textinputedittext_profile_mail)).getText().toString());
        setText(profile, R.id.textinputedittext_profile_first, "Erika");
        profile.findViewById(R.id.btn_profile_primary).performClick();
        AppHost.settle(1_000);
        // Saving closes the profile screen after the server answers.
        assertTrue(profile.isFinishing());
        // A new profile screen shows the saved first name, so it was kept, not only shown by the
        // first screen.
        ProfileActivity again = start(ProfileActivity.class, IntentUtils.getProfileActivity());
        AppHost.settle(1_000);
        assertEquals("Erika", ((TextView) again.findViewById(R.id.textinputedittext_profile_first)).getText().toString());

        LogoutActivity logout = start(LogoutActivity.class, IntentUtils.getLogoutActivityIntent());
        // Logging out leads back to onboarding and clears the current account.
        next(logout, OnBoardingActivity.class);
        assertNull(ESQAccountManager.getInstance().getCurrentAccount());
    }

    @Test
    public void theProfileDeletesTheAccountAndItsLoginIsRefused() throws Exception {
        // The start reads the server's brand settings, which allow account deletion.
        appStarted();
        // Registration comes after appStarted, so the brand settings are already read when the
        // profile is built.
        registerAndActivate("weg@example.org", "Geheim123");

        ProfileActivity profile = start(ProfileActivity.class, IntentUtils.getProfileActivity());
        View deleteButton = profile.findViewById(R.id.btn_profile_secondary);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        deleteButton.performClick();
        // Each screen of the deletion is started with the intent the previous one launched:
        // profile, delete, confirmation, then onboarding.
        DeleteAccountActivity delete = start(DeleteAccountActivity.class, next(profile, DeleteAccountActivity.class));
        delete.findViewById(R.id.btn_message_primary).performClick();
        ConfirmationActivity done = start(ConfirmationActivity.class, next(delete, ConfirmationActivity.class));
        done.findViewById(R.id.btn_confirmation_primary).performClick();
        next(done, OnBoardingActivity.class);
        assertNull(ESQAccountManager.getInstance().getCurrentAccount());

        // The deleted account's login is refused by the server, like a wrong password, and no
        // account is left signed in.
        LoginActivity login = loginClicked("weg@example.org", "Geheim123");
        AppHost.settle(1_000);
        assertTrue(login.getLoginError().getValue());
        assertNull(ESQAccountManager.getInstance().getCurrentAccount());
    }

    @Test
    public void theDemoDrawerLeadsToLoginRegistrationAndTheStartPage() throws Exception {
        // The drawer entries and opened are parallel lists: entry i should lead onboarding to
        // opened[i], and null means the landing page, which opens nothing further.
        List<Integer> demoEntries = Arrays.asList(R.string.menu_caption_login, R.string.menu_caption_register, R.string.menu_caption_landing);
        Class<?>[] opened = {LoginActivity.class, RegistrationActivity.class, null};
        appStarted();
        for (int i = 0; i < demoEntries.size(); i++) {
            // Each round signs the demo in again, because tapping any of these entries signs it
            // out, as the check below shows.
            Intent demo = next(loginClicked(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD), StaggeredServicesActivity.class);
            // visible() is added so the drawer can be opened on a shown window.
            StaggeredServicesActivity services = Robolectric.buildActivity(StaggeredServicesActivity.class, demo).setup().visible().get();
            AppHost.settle(1_000);
            assertTrue(AppHost.openDrawer(services).containsAll(demoEntries));
            AppHost.tapDrawerEntry(services, demoEntries.get(i));
            assertNull(ESQAccountManager.getInstance().getCurrentAccount());
            OnBoardingActivity onBoarding = start(OnBoardingActivity.class, next(services, OnBoardingActivity.class));
            if (opened[i] != null) {
                next(onBoarding, opened[i]);
            } else {
                // For the landing entry, nothing is launched within 500, and the intro pager has
                // its adapter.
                assertNull(AppHost.nextStartedActivity(onBoarding, 500));
                assertNotNull(((ViewPager) onBoarding.findViewById(R.id.pager)).getAdapter());
            }
        }

        // A real account's drawer has profile and logout and shares no entry with the demo drawer.
        Intent own = registerAndActivate("eigen@example.org", "Geheim123");
        StaggeredServicesActivity services = Robolectric.buildActivity(StaggeredServicesActivity.class, own).setup().visible().get();
        AppHost.settle(1_000);
        List<Integer> entries = AppHost.openDrawer(services);
        assertTrue(entries.containsAll(Arrays.asList(R.string.menu_caption_profile, R.string.menu_caption_logout)));
        assertTrue(Collections.disjoint(entries, demoEntries));
    }

    @Test
    public void theResetDeepQueryAndEmailChangeLinksReachTheirScreens() throws Exception {
        // The activation link reaches the app the same way, in registerAndActivate.
        LoginActivity login = start(LoginActivity.class, IntentUtils.getLoginActivityIntent(null));
        // The reset needs only the email field; the mailed reset link then goes through openLink.
        login.setEmailAddress(StubServer.DEMO_USER);
        login.forgotPasswordClicked();
        next(login, ConfirmationActivity.class);
        OnBoardingActivity onBoarding = start(OnBoardingActivity.class, next(openLink(lastMailLink(StubServer.DEMO_USER)), OnBoardingActivity.class));
        // The reset link reaches the password change screen with the user name under "v_username".
        assertEquals(StubServer.DEMO_USER, next(onBoarding, PasswordChangeActivity.class).getStringExtra("v_username"));

        next(loginClicked(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD), StaggeredServicesActivity.class);
        // The deep-query link resolves to the services screen. Built with that intent, the screen
        // opens the form whose data holds the order form's id.
        Intent tiles = next(openLink(server.baseUrl() + "/deepquery?q=Auftrag"), StaggeredServicesActivity.class);
        StaggeredServicesActivity services = Robolectric.buildActivity(StaggeredServicesActivity.class, tiles).setup().visible().get();
        assertTrue(next(services, FormActivity.class).getData().toString().contains(StubServer.formId("order")));

        // An e-mail change link of a type the app does not know is refused, and the address stays.
        String accountId = ESQAccountManager.getInstance().getCurrentAccount().getAccountId();
        // The regid comes from the newest mail to the demo user, which is the reset mail sent
        // above.
        String regid = Uri.parse(lastMailLink(StubServer.DEMO_USER)).getQueryParameter("regid");
        Intent change = next(openLink(server.baseUrl() + "/verifi?user=" + StubServer.DEMO_USER + "&regid=" + regid
                + "&type=email&oldemail=" + StubServer.DEMO_USER + "&email=neu@example.org"), OnBoardingActivity.class);
        // The change link is forwarded to onboarding, which answers with a confirmation carrying
        // the "warning" icon.
        assertEquals("warning", next(start(OnBoardingActivity.class, change), ConfirmationActivity.class).getStringExtra("c_icn"));
        // The account found under the old user name still has the same id, so the address was not
        // changed.
        assertEquals(accountId, ESQAccountManager.getInstance().accountWithUsername(StubServer.DEMO_USER, null).getAccountId());
    }
}
