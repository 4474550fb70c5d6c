/*
 * Sets up the app against a StubServer for a test, in a fixed order. The constructor starts the
 * server and writes its URL into the "userserver" preference; login signs the demo user in through
 * ESQAccountManager; service then builds an EsqService from the account's service list on the
 * server. await runs Robolectric's main looper until a condition holds, since the app delivers its
 * callbacks there. stop and endServices undo the static state that a test leaves in EsqService's
 * service map and in the account.
 */
package com.zenrivo.easysquare.service;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.data.service.ServiceList;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test helper: the stub server on loopback, the app's "userserver" setting pointed at it, the
 * demo user signed in through ESQAccountManager and services made as the services screen makes
 * them.
 */
public final class StubSession {
    /**
     * Started as the object is made, before the constructor body writes its URL into the
     * preferences.
     */
    public final StubServer server = StubServer.start(0);
    public final Context context = ApplicationProvider.getApplicationContext();

    public StubSession() {
        // commit writes synchronously, so the preference is in place before any later call reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userserver", server.baseUrl()).commit();
    }

    /**
     * Blocks until the account manager reports a successful sign-in, then returns the account it
     * now holds as current; a failure throws with the manager's message.
     */
    public ESQAccount login() {
        AtomicBoolean done = new AtomicBoolean();
        ESQAccountManager.getInstance().authenticateUser(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                done.set(true);
            }

            @Override
            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        });
        await(done::get);
        return ESQAccountManager.getInstance().getCurrentAccount();
    }

    /** The service with this id from the account's service list, as the services screen creates it. */
    public EsqService service(String serviceId) throws Exception {
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        // The call supplies the account's parameters and headers for the request below.
        EasySquareCall call = new EasySquareCallBuilder().username(account).build();
        // The service list is fetched synchronously on the test thread, from the account's
        // authentication server URL plus the services path segment.
        ServiceList list = RestClient.getInstance().getApi()
                .getServiceList(account.getAuthenticationServerUrl() + APIConstants.SERVICES_PATH_SEGMENT, call.getParameters(), call.headerFields())
                .execute().body();
        // The first item with a matching id, in folder order, wins; later duplicates are never
        // reached.
        for (ServiceFolder folder : list.getServiceFolders().getServiceFolders()) {
            for (ServiceItem item : folder.getServiceItems()) {
                if (serviceId.equals(item.getServiceId())) {
                    EsqService service = EsqService.createServiceFromServiceItem(item, account, context);
                    // The caching strategy comes from the item, read through the context, and is
                    // applied as the services screen applies it.
                    service.setCachingStrategy(item.getCachingStrategy(context));
                    // Registering the service with the account lets code that looks services up on
                    // the account, such as getService, find it.
                    account.getEsqServices().add(service);
                    return service;
                }
            }
        }
        throw new AssertionError("no service " + serviceId);
    }

    /** Runs the main looper until the condition holds (callbacks and file writes land there). */
    public static void await(BooleanSupplier condition) {
        // The wait lasts at most 15 seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs every task now due on the main looper; the sleep then gives background threads
            // time to post the next ones.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Stops the server and ends the app's services as a process end does: Robolectric keeps
     * static fields between tests, so the services made for this server would otherwise serve the
     * next test.
     */
    public void stop() throws Exception {
        server.stop();
        endServices();
    }

    public void endServices() throws Exception {
        // The map is a private static field reached by reflection; this name must match the field
        // in EsqService.
        java.lang.reflect.Field field = EsqService.class.getDeclaredField("esqServiceHashMap");
        field.setAccessible(true);
        java.util.Map<?, ?> services = (java.util.Map<?, ?>) field.get(null);
        // Each queue is stopped before the map is cleared, since the map is this helper's only way
        // to reach them.
        for (Object service : services.values()) {
            ((EsqService) service).getQueueController().stopWorking();
        }
        // Cleared in place: the static map object stays, only empty.
        services.clear();
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        // No account is current when login never ran or failed, and then there is no list to
        // clear.
        if (account != null) {
            account.getEsqServices().clear();
        }
    }
}
