/*
 * Tests the services screen under Robolectric with the demo user signed in through a StubSession:
 * folder layout, boxes, protected services, deep links, search, the update prompt and the move of
 * stored forms from Realm into Room. setUp takes its server from the session, starts the providers
 * and grants the notification permission, and only then logs in. start builds the root tile
 * screen, optionally with a data Uri, makes it visible and settles 3_000. tagged and tile find
 * tiles and box rows by the model objects stored under TAG_MODEL instead of by view ids.
 */
package com.zenrivo.easysquare.usecases.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.zenrivo.easysquare.AppHost;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.database.data.MigrationFormData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.service.StubSession;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.user.InputFSCActivity;
import com.zenrivo.easysquare.usecases.service.column.ColumnModel;
import com.zenrivo.easysquare.usecases.servicelevelsearch.SearchResult;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import io.realm.Realm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The services screen against the stub server, signed in as the demo user.
 */
@RunWith(RobolectricTestRunner.class)
public class StaggeredServicesActivityTest {

    /**
     * Owned by the StubSession created in setUp; tearDown stops it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        StubSession session = new StubSession();
        server = session.server;
        AppHost.startProviders();
        // the host answered the notification prompt before
        Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The login comes last, after the providers are running.
        session.login();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppHost.endProcess();
    }

    /**
     * A null data argument gives the plain root screen; a Uri is handed on as a deep link.
     */
    private StaggeredServicesActivity start(Uri data) throws Exception {
        StaggeredServicesActivity activity = Robolectric.buildActivity(StaggeredServicesActivity.class,
                IntentUtils.getRootTileActivityIntent(data)).setup().visible().get();
        AppHost.settle(3_000);
        return activity;
    }

    /** Views under root tagged with a model of the given type (tiles: ServiceItem, box rows: Box). */
    private static List<View> tagged(View root, Class<?> model) {
        // Walks the tree depth-first in pre-order, root included, so matches come back in child
        // order, which is the order on screen.
        List<View> found = new ArrayList<>();
        if (model.isInstance(root.getTag(StaggeredServicesActivity.TAG_MODEL))) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(tagged(((ViewGroup) root).getChildAt(i), model));
            }
        }
        return found;
    }

    /**
     * Returns the first tile whose model has this exact title, or null, which the tests use to
     * assert that a tile is absent.
     */
    private static View tile(StaggeredServicesActivity activity, String title) {
        for (View tile : tagged(activity.serviceGroupRecycler, ServiceItem.class)) {
            if (title.equals(((ServiceItem) tile.getTag(StaggeredServicesActivity.TAG_MODEL)).getTitle())) {
                return tile;
            }
        }
        return null;
    }

    @Test
    public void servicesAreShownByFolderWithMessagesInTheActionBar() throws Exception {
        StaggeredServicesActivity activity = start(null);

        // The list is flat: the folder header at index 0, then its three ColumnModel entries at
        // indexes 1 to 3.
        List<Object> items = activity.adapter.getItems();
        // one folder ("main") and its three columns, its services dealt over them; the MESSAGES
        // folder goes to the action bar
        assertEquals(4, items.size());
        assertEquals("Meine Services", ((ServiceFolder) items.get(0)).getServiceGroupTitle());
        assertEquals("Formulare", ((ColumnModel) items.get(1)).getItems().get(0).getTitle());
        assertEquals("Vertrag", ((ColumnModel) items.get(2)).getItems().get(0).getTitle());
        assertNotNull(tile(activity, "Formulare"));
        assertNotNull(tile(activity, "Vertrag"));
        // The messages service has no tile, because its folder goes to the action bar.
        assertNull(tile(activity, "Nachrichten"));

        // the message service's badge: its two unread inbox forms (read when the menu is made)
        activity.invalidateOptionsMenu();
        AppHost.settle(1_000);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The menu item's id is the hash code of "messages", and the count view sits inside its
        // action view.
        View badge = toolbar.getMenu().findItem("messages".hashCode()).getActionView().findViewById(R.id.service_count);
        assertEquals("2", ((TextView) badge).getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void aTileShowsItsBoxesAndABoxOpensTheFormScreen() throws Exception {
        StaggeredServicesActivity activity = start(null);

        tile(activity, "Formulare").performClick();
        AppHost.settle(3_000);

        // Box rows appear inside the clicked tile. tagged keeps their on-screen order, so the list
        // also checks the order of the boxes.
        List<View> rows = tagged(tile(activity, "Formulare"), Box.class);
        List<String> titles = new ArrayList<>();
        for (View row : rows) {
            titles.add(((Box) row.getTag(StaggeredServicesActivity.TAG_MODEL)).getTitle());
        }
        assertEquals(List.of("Eingang", "Vorlagen", "Entwürfe", "Gesendet"), titles);

        // The first row is the inbox, and the form intent names the service under "s_id" and the
        // box under "b_id".
        rows.get(0).performClick();
        Intent form = AppHost.nextStartedActivity(activity, 1_000);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("forms", form.getStringExtra("s_id"));
        assertEquals("inbox", form.getStringExtra("b_id"));
    }

    @Test
    public void aProtectedServiceAsksForItsActivationCode() throws Exception {
        StaggeredServicesActivity activity = start(null);

        // A protected service sends the user to code entry with "CONTRACT" under "fsc_xcs" and
        // shows no boxes.
        tile(activity, "Vertrag").performClick();
        Intent next = AppHost.nextStartedActivity(activity, 1_000);
        assertEquals(InputFSCActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CONTRACT", next.getStringExtra("fsc_xcs"));
        assertTrue(tagged(tile(activity, "Vertrag"), Box.class).isEmpty());
    }

    @Test
    public void aDeepLinkOpensItsForm() throws Exception {
        // The form's path is encoded into the deeplink query parameter, so its slashes survive as
        // one value.
        Uri link = Uri.parse(server.baseUrl() + "/link?deeplink=" + Uri.encode("/FORMS/inbox/" + StubServer.formId("order")));
        StaggeredServicesActivity activity = start(link);

        Intent form = AppHost.nextStartedActivity(activity, 3_000);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("forms", form.getStringExtra("s_id"));
        assertEquals("inbox", form.getStringExtra("b_id"));
        // The form screen receives the original link unchanged as its data.
        assertEquals(link, form.getData());
    }

    /**
     * Sets the text, fires the keyboard's search action, then polls up to 100 rounds of settle(20)
     * until the adapter has rows. Each row is type and title joined with nothing between them; if
     * no rows arrive, the list comes back empty.
     */
    private static List<String> search(StaggeredServicesActivity activity, String text) throws Exception {
        AutoCompleteTextView field = activity.findViewById(R.id.result_drop_down);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 100 && rows.isEmpty(); i++) {
            AppHost.settle(20);
            ListAdapter adapter = field.getAdapter();
            for (int r = 0; adapter != null && r < adapter.getCount(); r++) {
                SearchResult result = (SearchResult) adapter.getItem(r);
                rows.add(result.getCType() + result.getCTitle());
            }
        }
        return rows;
    }

    @Test
    public void searchListsItsHitsOrSaysThereAreNone() throws Exception {
        StaggeredServicesActivity activity = start(null);

        assertTrue(search(activity, "formul").contains("Service - Formulare"));
        // A search with no hits yields one row whose joined type and title equal the no-result
        // text.
        assertEquals(List.of(activity.getString(R.string.search_no_result_text)), search(activity, "zzz"));
    }

    @Test
    public void anAvailableUpdateIsOfferedOnceADay() throws Exception {
        // The cast holds because the factory gives the fake manager in this test setup; it is then
        // set to report an available update.
        FakeAppUpdateManager store = (FakeAppUpdateManager) AppUpdateManagerFactory.create(ApplicationProvider.getApplicationContext());
        store.setUpdateAvailable(2);
        try {
            start(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            // After dismissing, a second start shows no new dialog: the latest dialog is still
            // this one.
            dialog.dismiss();

            start(null);
            assertEquals(dialog, ShadowDialog.getLatestDialog());
        } finally {
            // Reset in finally, so a failed assertion does not leave the update offered to other
            // tests.
            store.setUpdateNotAvailable();
        }
    }

    @Test
    public void oldRealmFormsMoveIntoRoomOnceAndLeaveRealm() throws Exception {
        start(null); // opens the user's Realm
        String xml;
        try (InputStream in = getClass().getResourceAsStream("/stubserver/forms/letter.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A stored form is parsed from the test resources with the app's serializer and put into
        // two old rows under different keys.
        Form form = EasysquareApplication.getSerializer().read(Form.class, xml, false);
        List<MigrationFormData> old = new ArrayList<>();
        for (String key : List.of("forms/drafts/a", "forms/drafts/b")) {
            MigrationFormData row = new MigrationFormData();
            row.key = key;
            row.setForm(form);
            old.add(row);
        }
        // Both rows are written in one Realm transaction before the next start.
        Realm.getDefaultInstance().executeTransaction(realm -> old.forEach(realm::copyToRealm));

        // The second start runs the migration; the wait is for the second key, "forms/drafts/b".
        start(null);
        AppDatabase db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext());
        AppHost.settleUntil(() -> db.formDataDao().getFormDataById("forms/drafts/b") != null, 5_000);
        for (MigrationFormData row : old) {
            FormData migrated = db.formDataDao().getFormDataById(row.key);
            // Each row keeps its form text unchanged in Room, and that text still parses into a
            // form.
            assertEquals(row.getFormAsString(), migrated.getFormString());
            assertNotNull(migrated.loadForm());
        }
        assertTrue(Realm.getDefaultInstance().where(MigrationFormData.class).findAll().isEmpty());
        // The migration shows a progress dialog while it runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        // A third start shows no new dialog, so with Realm empty the migration does not run again.
        start(null);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}
