/*
 * Checks that LoadNotificationsJob stores its answer and stops repeating against a server that
 * keeps refusing. In the first test the job runs through the app's REST client, and a callback
 * stores each answer with RoomInteractor. In the second test the job is pointed at a local server
 * that answers 401 every time, and the test counts how often it is asked. Each test logs in
 * through a fresh StubSession, which is created in setUp and stopped in tearDown. Room reads run
 * on a separate executor thread, and the test blocks until they return.
 */
package com.zenrivo.easysquare.api.jobs;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zenrivo.easysquare.AppHost;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.data.notification.NotificationUpdates;
import com.zenrivo.easysquare.database.data.NotificationData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor;
import com.zenrivo.easysquare.service.StubSession;
import com.zenrivo.easysquare.user.ESQAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Badge counts: the notifications answer, loaded as the services screen loads it, is stored in
 * Room where the screen reads the count of each service.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadNotificationsJobTest {
    /**
     * Holds the stub server and logged-in context for one test; a new one is made before each
     * test.
     */
    private StubSession session;

    @Before
    public void setUp() {
        session = new StubSession();
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    /**
     * Runs the DAO query on a new single-thread executor and blocks on get(), so the test thread
     * waits for the rows; true is passed to getReadFormResultList as given.
     */
    private List<NotificationData> readRows(String serviceId) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() ->
                AppDatabase.getInstance(session.context).notificationsDao().getReadFormResultList(serviceId, true)).get();
    }

    @Test
    public void badgeCountsAreStoredFromTheNotificationsAnswer() throws Exception {
        ESQAccount account = session.login();
        RoomInteractor roomInteractor = new RoomInteractor(AppDatabase.getInstance(session.context));
        // The callback stores whatever the job loads, and any load error is turned into an
        // AssertionError.
        new LoadNotificationsJob(account, new LoadNotificationsJob.LoadNotificationsCallback() {
            @Override
            public void onNotificationLoaded(NotificationUpdates notificationUpdates) {
                roomInteractor.insertNotifications(notificationUpdates);
            }

            @Override
            public void onNotificationLoadError(Throwable error) {
                throw new AssertionError(error);
            }
        }).execute(RestClient.getInstance().getApi(), account.getBaseServerUrlWithAliasForNotificationsRequest());

        // The demo account has two unread forms in the messages service.
        StubSession.await(() -> {
            // get() throws checked exceptions that the await condition cannot pass on, so they are
            // rethrown as AssertionError.
            try {
                return !readRows("messages").isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Only the first row for the messages service is checked; its total count is the badge
        // value.
        NotificationData row = readRows("messages").get(0);
        assertEquals(2, row.getTotalCount());
    }

    @Test
    public void aServerThatKeepsRefusingIsAskedOnlyUpToTheRepeatLimit() throws Exception {
        ESQAccount account = session.login();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address, and a backlog of 0 uses
        // the system default.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 401 with no body, so every request is refused the same way.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        refusing.start();
        try {
            // Each 401 signs in again at the stub server, which succeeds, and repeats the request.
            new LoadNotificationsJob(account, new LoadNotificationsJob.LoadNotificationsCallback() {
                @Override
                public void onNotificationLoaded(NotificationUpdates notificationUpdates) {
                    // The refusing server never answers with data, so a successful load here would
                    // mean the request went somewhere else.
                    throw new AssertionError(notificationUpdates);
                }

                @Override
                public void onNotificationLoadError(Throwable error) {
                    throw new AssertionError(error);
                }
            }).execute(RestClient.getInstance().getApi(), "http://" + refusing.getAddress().getAddress().getHostAddress() + ":" + refusing.getAddress().getPort() + "/customer/api5/notifications");
            // The job is given a URL built from the server's actual bound host and port, with the
            // notifications path. With a repeat limit of N, the first request plus N repeats gives
            // N + 1 requests, so the wait ends once more than N have arrived.
            StubSession.await(() -> requests.get() > BaseQueueJob.MAX_REPEATS);
            // Waiting a further second gives any extra repeat time to arrive, so that the exact
            // count below catches one request too many.
            AppHost.settle(1_000);
            assertEquals(BaseQueueJob.MAX_REPEATS + 1, requests.get());
        } finally {
            // stop(0) shuts the server down at once, even if the assertion failed.
            refusing.stop(0);
        }
    }
}
