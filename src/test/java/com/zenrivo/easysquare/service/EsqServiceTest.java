/*
 * Exercises EsqService end to end against the stub server, with Robolectric standing in for the
 * device. Every test gets a fresh StubSession, whose constructor points the app at the server and
 * whose login signs in the demo user. The test then asks the session for a service and drives it
 * through its callback API. The private helpers turn those callbacks into blocking calls: each
 * parks its result in an AtomicReference and lets StubSession.await run the main looper until it
 * appears, failing on any error callback. tearDown stops the server and empties the static service
 * map, so each test builds its services anew.
 */
package com.zenrivo.easysquare.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.BoxlistSection;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import android.net.NetworkInfo;

import stubserver.StubServer;

/**
 * The service layer against the stub server: box list and form loads, a form sent with a server
 * action through the offline queue, the queue restored from queue.archive, an upload the server
 * asks for, a form's opening reported, re-login on 401.
 */
@RunWith(RobolectricTestRunner.class)
public class EsqServiceTest {
    /**
     * Made fresh in setUp, so every test talks to its own server instance.
     */
    private StubSession session;
    /**
     * The account signed in by setUp; the resource manager and the read report take it as an
     * argument.
     */
    private ESQAccount account;

    @Before
    public void setUp() {
        session = new StubSession();
        account = session.login();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even after a failed test, so a failure leaves no server or queue worker
        // behind for the next one.
        session.stop();
    }

    /**
     * Requests the box list and blocks until the callback delivers one; the didChange flag is
     * ignored. A later call returns the list as the service delivers it then, which the
     * read-report test relies on to see its flag cleared.
     */
    private static Boxlist boxList(EsqService service) {
        AtomicReference<Boxlist> result = new AtomicReference<>();
        service.getBoxList(new EsqService.BoxlistReceivedCallback() {
            @Override
            public void onBoxlistReceived(Boxlist boxlist, boolean didChange) {
                result.set(boxlist);
            }

            @Override
            public void onError(String errorMessage) {
                // An error callback is never an expected outcome here; it throws with the
                // service's message.
                throw new AssertionError(errorMessage);
            }
        }, true, null);
        // The callback arrives on the main looper, so the wait must run that looper; await gives
        // up after 15 seconds.
        StubSession.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Loads one form by id and blocks until it arrives; any other outcome of the load fails
     * through into().
     */
    private static Form form(EsqService service, String formId) {
        AtomicReference<Form> result = new AtomicReference<>();
        service.getFormWithId(formId, into(result));
        StubSession.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Only onFormReceived counts as success: a syntax error, a service error and even a URL form
     * all throw, so the id must name an ordinary form.
     */
    private static EsqService.FormReceivedCallback into(AtomicReference<Form> result) {
        return new EsqService.FormReceivedCallback() {
            @Override
            public void onFormReceived(Form form) {
                result.set(form);
            }

            @Override
            public void onError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }

            @Override
            public void onSyntaxError(String message) {
                throw new AssertionError(message);
            }

            @Override
            public void onUrlFormReceived(UrlForm form) {
                throw new AssertionError("url form");
            }
        };
    }

    /**
     * Searches every section's boxes in order and returns the first form head of the first box
     * with this id. The box must hold at least one head, and an unknown id fails with that id in
     * the message.
     */
    private static FormHead head(Boxlist boxlist, String boxId) {
        for (BoxlistSection section : boxlist.getSections()) {
            for (Box box : section.getBoxes()) {
                if (boxId.equals(box.getBoxid())) {
                    return box.getForms().get(0);
                }
            }
        }
        throw new AssertionError("no box " + boxId);
    }

    /**
     * Returns the type of the form's first action whose type is a ServerActionType, which is what
     * sendFormWithAction needs; a form without such an action fails.
     */
    private static ServerActionType sendAction(Form form) {
        for (Action action : form.getActions()) {
            if (action.getType() instanceof ServerActionType) {
                return (ServerActionType) action.getType();
            }
        }
        throw new AssertionError("no server action");
    }

    /**
     * Two round trips: the box list, to find the first head of the "templates" box, then the form
     * under that head's id.
     */
    private static Form template(EsqService service) {
        return form(service, head(boxList(service), "templates").getId());
    }

    /** Sends the template with its send action; the form is saved first, then the action. */
    private static void send(EsqService service, Form template) {
        FormEditSession editSession = FormEditSession.withForm(template, service.getServiceId(), false);
        // Results are reported later to the TransactionPerformedCallback registered on the
        // service, which is how the tests observe the save and the queue.
        service.sendFormWithAction(editSession, "template", sendAction(template));
    }

    /** Takes the device off the network (null) or puts it back. */
    private void setNetwork(NetworkInfo info) {
        Shadows.shadowOf(session.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Records the transactions that the service queues and finishes. */
    private static final class Transactions implements EsqService.TransactionPerformedCallback {
        /**
         * Each reference keeps only the latest report of its kind, so a test reads it right after
         * the step whose transaction it wants.
         */
        final AtomicReference<TransactionInfo> queued = new AtomicReference<>();
        final AtomicReference<TransactionInfo> finished = new AtomicReference<>();

        /**
         * No test needs completed actions, so they are dropped.
         */
        @Override
        public void onActionCompleted(String oppcUrl, TransactionInfo transactionInfo) {
        }

        @Override
        public void onTransactionFinished(TransactionInfo transactionInfo, String responseCode, String errorMessage) {
            finished.set(transactionInfo);
        }

        @Override
        public void onTransactionQueued(TransactionInfo transactionInfo) {
            queued.set(transactionInfo);
        }

        @Override
        public void onError(TransactionInfo transactionInfo, String errorMessage) {
            // A transaction error fails the test at once.
            throw new AssertionError(errorMessage);
        }

        @Override
        public void onFormSaved(String formId) {
        }
    }

    @Test
    public void boxListAndFormAreLoadedThroughTheService() throws Exception {
        EsqService service = session.service("forms");

        FormHead order = head(boxList(service), "inbox");
        Form form = form(service, order.getId());

        // The service hands back the form that the box's head pointed to: the stub server's order
        // form.
        assertEquals(StubServer.formId("order"), form.getId());
    }

    @Test
    public void formSentWithActionIsSavedAndSentThroughTheQueue() throws Exception {
        EsqService service = session.service("forms");
        Transactions transactions = new Transactions();
        service.registerTransactionListener(transactions);

        send(service, template(service));
        // Waits for both the finished report and an empty queue, so the server and journal checks
        // below see the state after the queue has dropped the job.
        StubSession.await(() -> transactions.finished.get() != null && service.getQueueController().isQueueEmpty());

        // The save needed the CSRF token: the server's 403 led to a re-login that fetched it.
        TransactionInfo info = transactions.finished.get();
        // The server holds a form under the new id that the finished transaction carries.
        assertNotNull(session.server.form(StubServer.DEMO_USER, "forms", info.newId));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(session.context).getString("x-csrf-token", "").isEmpty());
        // A finished transaction no longer has an entry in the service's journal.
        assertNull(service.getPendingTransactionsJournal().getTransaction(info.transactionId));
        // Detaches the recorder from the service it was registered on.
        service.unregisterTransactionListener(transactions);
    }

    @Test
    public void queueIsRestoredFromItsArchiveAfterARestart() throws Exception {
        EsqService service = session.service("forms");
        Transactions transactions = new Transactions();
        service.registerTransactionListener(transactions);
        // The template is loaded while still online; only the order form's load below happens
        // offline.
        Form template = template(service);
        // The current network is kept so it can be put back after the restart.
        NetworkInfo network = session.context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        setNetwork(null);

        // Opening a form offline queues its load, a job with a transaction of its own.
        service.getFormWithId(StubServer.formId("order"), into(new AtomicReference<>()));
        // Offline, the send is queued rather than performed, so its new form id comes from the
        // queued report.
        send(service, template);
        String newId = transactions.queued.get().newId;
        // The queue's file on disk; its existence shows that the queued jobs were written out
        // before the restart.
        String archive = FileUtils.getServiceQueuePath(false, session.context, service);
        assertTrue(FileUtils.doesFileExist(archive));

        // A restart while offline: the old services end, the app makes them anew from the archive.
        session.endServices();
        EsqService restarted = session.service("forms");
        // The network comes back (a restored job is due from the next millisecond on).
        Thread.sleep(5);
        // The network is put back on the shadow ConnectivityManager before the receiver is told of
        // the change.
        setNetwork(network);
        // The receiver is called directly with a CONNECTIVITY_ACTION intent, the broadcast the
        // system sends when the network changes.
        new NetworkChangeReceiver().onReceive(session.context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // All three must hold: the queued form stored on the server, the restarted service's queue
        // drained, and the archive deleted once nothing is left in it.
        StubSession.await(() -> session.server.form(StubServer.DEMO_USER, "forms", newId) != null
                && restarted.getQueueController().isQueueEmpty() && !FileUtils.doesFileExist(archive));
        // The recorder was registered on the first service object, so it is detached there.
        service.unregisterTransactionListener(transactions);
    }

    @Test
    public void resourceRequestedByTheServerIsUploaded() throws Exception {
        EsqService service = session.service("forms");
        AtomicReference<ResourceCacheEntry> photo = new AtomicReference<>();
        // Fetches the "photo" image resource for the "forms" service into the resource cache; the
        // cached file is what the upload must match byte for byte.
        ResourceManager.getInstance().getImageResourceForImage(account, "photo", "forms", null, new ESQCallback<ResourceCacheEntry>() {
            @Override
            public void onResponse(ResourceCacheEntry entry) {
                photo.set(entry);
            }

            @Override
            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        });
        StubSession.await(() -> photo.get() != null);
        // The stub server records an upload request for the photo under this user and service.
        session.server.requestUpload(StubServer.DEMO_USER, "forms", "photo", "resource");

        // This box list load is the exchange that carries the request to the app; the list it
        // returns is not checked.
        boxList(service);

        StubSession.await(() -> session.server.upload("photo") != null);
        // The uploaded bytes equal those of the file that the resource manager cached.
        assertArrayEquals(Files.readAllBytes(Paths.get(photo.get().getFilename())), session.server.upload("photo"));
    }

    @Test
    public void openedFormIsReportedToTheServer() throws Exception {
        // The "messages" service, whose inbox head carries a read-confirmation flag.
        EsqService service = session.service("messages");
        // Before the report, the server marks the head as needing a read confirmation.
        assertTrue(head(boxList(service), "inbox").isReadconfirm());

        // The id comes from a second box list load; the report itself takes only the account and
        // the form id.
        service.informServerAboutOpenForm(account, head(boxList(service), "inbox").getId());
        // The report goes through the service's queue, so an empty queue means it has been sent.
        StubSession.await(() -> service.getQueueController().isQueueEmpty());

        // A fresh load shows that the server cleared the flag after the report.
        assertFalse(head(boxList(service), "inbox").isReadconfirm());
    }

    @Test
    public void expiredSessionIsAnsweredByReloginAndRetry() throws Exception {
        EsqService service = session.service("forms");
        // Every session the server knows ends, so the app's stored session gets a 401 on its next
        // request.
        session.server.endSessions();

        // The box list still arrives with the order form: the service logged in again and repeated
        // the call.
        assertEquals(StubServer.formId("order"), head(boxList(service), "inbox").getId());
    }
}
