/*
 * Drives sign-in through the app's account manager and REST client against a StubServer that each
 * test starts and stops. Its base URL is written into the default preferences under "userserver"
 * before any request is made. Asynchronous calls report through an ESQCallback into an
 * AtomicReference, and await turns the main looper until that reference is set. Registration is
 * done by direct synchronous API calls: the regid the server mails out is read back and used to
 * set the password. The later tests log in as the demo user and then check what goes with the next
 * request.
 */
package com.zenrivo.easysquare.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.SearchListResponse;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.util.Utils;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;
import stubserver.StubServer;

/**
 * Sign-in against the stub server through the app's own network path: ESQAccountManager, RestClient,
 * OkSingleton's client with its cookie jar and interceptors.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * A new server for every test, so no state from one test reaches the next.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Port 0 is passed and the address is then taken from baseUrl() rather than assumed.
        server = StubServer.start(0);
        // commit() writes synchronously, so the setting is in place before the first request is
        // built.
        PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance())
                .edit().putString("userserver", server.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper (Retrofit answers there) until the value is set. */
    private static <T> T await(Supplier<T> value) {
        // 1000 rounds with a 10 ms sleep each wait at least about ten seconds before the assertion
        // below fails.
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            // Idling runs the callbacks queued on the main looper; without it they stay queued and
            // the loop only times out.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertNotNull("no answer", value.get());
        return value.get();
    }

    /**
     * Both outcomes set a non-null value, so await stops on either. A null answer becomes a marker
     * string, and a failure becomes a string starting "failure: ", which tests tell apart from a
     * typed answer.
     */
    private static <T> ESQCallback<T> into(AtomicReference<Object> result) {
        return new ESQCallback<T>() {
            @Override
            public void onResponse(T response) {
                result.set(response != null ? response : "null answer");
            }

            @Override
            public void onFailure(String errorMessage) {
                result.set("failure: " + errorMessage);
            }
        };
    }

    /**
     * Returns the answer object, or one of the strings made by into, once the shared
     * ESQAccountManager's callback has fired.
     */
    private static Object login(String user, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        ESQAccountManager.getInstance().authenticateUser(user, password, into(result));
        return await(result::get);
    }

    @Test
    public void registeredUserIsAuthenticated() throws Exception {
        String user = "neu@example.org";
        String url = APIConstants.currentEasysquareServerUrl();
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("user", user);
        // One call object supplies the parameters and headers for the register, set-password and
        // terms requests alike.
        EasySquareCall call = new EasySquareCallBuilder().build();
        // execute() sends synchronously and bypasses the account manager; only the status code is
        // checked.
        assertEquals(200, RestClient.getInstance().getApi().authenticate(url + APIConstants.REGISTER_PATH_SEGMENT,
                call.getParameters(), Utils.createRequestBody(Utils.getBodyStringFromMap(body)), call.headerFields()).execute().code());
        // The first mail the stub server recorded must hold "regid=" followed by upper-case hex
        // digits; group 1 captures those digits.
        Matcher regid = Pattern.compile("regid=([0-9A-F]+)").matcher(server.mails().get(0));
        assertTrue(regid.find());
        // "user" stays in the map, so the set-password body sends user, newpassword and regid
        // together.
        body.put("newpassword", "Geheim123");
        body.put("regid", regid.group(1));
        assertEquals(200, RestClient.getInstance().getApi().authenticate(url + APIConstants.SET_PASSWORD_PATH_SEGMENT,
                call.getParameters(), Utils.createRequestBody(Utils.getBodyStringFromMap(body)), call.headerFields()).execute().code());

        // First login: the server asks to accept terms and privacy (a 401 read as AuthenticationResponse).
        AuthenticationResponse terms = (AuthenticationResponse) login(user, "Geheim123");
        assertTrue(terms.shouldShowAcceptTerms() && terms.shouldShowAcceptPrivacy());
        // Cleared so that the terms request carries only the regid taken from the login answer.
        body.clear();
        body.put("regid", terms.getRegid());
        assertEquals(200, RestClient.getInstance().getApi().authenticate(url + APIConstants.TERMS_PATH_SEGMENT,
                call.getParameters(), Utils.createRequestBody(Utils.getBodyStringFromMap(body)), call.headerFields()).execute().code());

        assertTrue(login(user, "Geheim123") instanceof AuthenticationResponse);
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        assertEquals(user, account.getUsername());
        assertTrue(account.isPasswordValid("Geheim123"));
        // Rebuilding an account from its id must give the same id back.
        assertEquals(account.getAccountId(), ESQAccount.fromAccountID(account.getAccountId()).getAccountId());

        // A wrong password arrives through onFailure. String.valueOf copes with either kind of
        // result, and "failure" marks the failure string.
        assertTrue(String.valueOf(login(user, "falsch123")).startsWith("failure"));
    }

    @Test
    public void loginCookieGoesWithTheNextRequest() {
        login(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD);
        AtomicReference<Object> result = new AtomicReference<>();
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        ESQAccountManager.getInstance().requestProfile(account, into(result));
        // requestProfile answers with the account object itself, now holding its profile, which
        // the next line reads.
        assertEquals(account, await(result::get));
        assertEquals("Demo", account.getProfile().getFirstName());
    }

    @Test
    public void csrfTokenOfTheLoginIsKeptAndSent() throws Exception {
        login(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD);
        String url = ESQAccountManager.getInstance().getCurrentAccount().getAuthenticationServerUrl() + APIConstants.VERIFICATION_REQUEST_PATH_SEGMENT;
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put("eMail", "demo@example.org");
        // The builder is told to add the CSRF token header, so this request carries the token kept
        // from the login.
        EasySquareCall call = new EasySquareCallBuilder().addCsrfTokenHeader(true).build();
        Response<String> response = RestClient.getInstance().getApi().verificationRequest(url, call.getParameters(),
                Utils.createRequestBody(Utils.getBodyStringFromMap(body)), call.headerFields()).execute();
        assertEquals(200, response.code());
        assertEquals("OK", response.body());
    }

    @Test
    public void searchAnswersFromJson() {
        login(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD);
        AtomicReference<Object> result = new AtomicReference<>();
        ESQAccountManager.getInstance().requestSearch(ESQAccountManager.getInstance().getCurrentAccount(), "Vertrag", into(result));
        SearchListResponse response = (SearchListResponse) await(result::get);
        // Passes when any hit's cTitle equals the query exactly.
        assertTrue(response.hits.hits.stream().anyMatch(hit -> "Vertrag".equals(hit.source.cTitle)));
    }
}
