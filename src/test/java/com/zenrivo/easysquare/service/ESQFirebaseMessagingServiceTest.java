/*
 * Delivers a data-only RemoteMessage to ESQFirebaseMessagingService and inspects what it posts
 * through Robolectric's NotificationManager shadow. The notification must carry the message's
 * title, text, channel and badge number. Tapping it must start SplashActivity with the message's
 * link. A token handed to onNewToken must reach the stub server with the next login. Robolectric
 * creates the service in setUp, and StubSession supplies the context and server.
 */
package com.zenrivo.easysquare.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrivo.easysquare.usecases.common.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/**
 * Push messages: delivered to the service as Firebase delivers them (a RemoteMessage built from
 * the message's data); the token Firebase hands over goes to the server with the next login.
 */
@RunWith(RobolectricTestRunner.class)
public class ESQFirebaseMessagingServiceTest {
    /**
     * The deeplink query value is percent-encoded; the whole link must come back unchanged as the
     * data of the started activity's Intent.
     */
    private static final String LINK = "http://127.0.0.1/customer/api5/link?deeplink=%2FMESSAGES%2Finbox%2Fwelcome";
    private StubSession session;
    private ESQFirebaseMessagingService service;

    @Before
    public void setUp() {
        session = new StubSession();
        service = Robolectric.setupService(ESQFirebaseMessagingService.class);
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    /**
     * Sends one message and returns every notification posted so far; the list grows with each
     * call, so two calls give two notifications.
     */
    private List<Notification> receive() {
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("badge", "2").addData("title", "Neue Nachricht").addData("body", "Willkommen")
                .addData("channel_id", "messages").addData("channel_name", "Nachrichten").addData("link", LINK)
                .build());
        NotificationManager manager = session.context.getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Expects exactly one posted notification, so it only works for the first message of a test.
     */
    private Notification deliver() {
        List<Notification> notifications = receive();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    @Test
    public void dataMessagePostsItsNotificationOnItsChannel() {
        Notification notification = deliver();

        assertEquals("Neue Nachricht", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Willkommen", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("messages", notification.getChannelId());
        // The badge value "2" from the message data becomes the notification's number 2.
        assertEquals(2, notification.number);
    }

    @Test
    public void tapOpensTheAppWithTheLink() throws Exception {
        // Two messages with identical data post two separate notifications rather than one
        // replacing the other.
        receive();
        List<Notification> notifications = receive();
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            // Sending the content PendingIntent starts an activity; getNextStartedActivity removes
            // it from the queue, so each pass checks its own start.
            notification.contentIntent.send();

            Intent started = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Uri.parse(LINK), started.getData());
        }
    }

    @Test
    public void newTokenIsSentWithTheNextLogin() {
        service.onNewToken("device-token-1");

        session.login();

        // The server records the token that arrived with the demo user's login.
        assertEquals("device-token-1", session.server.fcmToken(StubServer.DEMO_USER));
    }
}
