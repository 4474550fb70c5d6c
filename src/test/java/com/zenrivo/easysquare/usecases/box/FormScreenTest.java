/*
 * Drives FormActivity under Robolectric against a StubServer session: setUp logs in, opens the
 * "forms" service, builds the screen from a deep link to the inbox's order form and waits until
 * the form's adapter has rows. Each test finds views in the live view tree by predicates, touches
 * them with synthetic touch events or clicks, and checks the edit session's form elements, the
 * intents started or what the server stored. Time moves only through await, which runs the main
 * looper in 20 ms steps for at most 15 seconds; idle adds drawing between steps. tearDown destroys
 * the current screen, stops the server and drops the app's process-wide state, so each test starts
 * anew.
 */
package com.zenrivo.easysquare.usecases.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.zenrivo.easysquare.AppHost;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.controller.ExpandableLayout;
import com.zenrivo.easysquare.controller.attachmentfieldcontroller.AttachmentFieldViewGroup;
import com.zenrivo.easysquare.controller.checkboxfieldcontroller.CheckBoxFieldViewGroup;
import com.zenrivo.easysquare.controller.common.QRCaptureFragment;
import com.zenrivo.easysquare.controller.choicefieldcontroller.ChoiceFieldViewGroup;
import com.zenrivo.easysquare.controller.datefieldcontroller.DateFieldViewGroup;
import com.zenrivo.easysquare.controller.galleryfieldcontroller.GalleryFieldViewGroup;
import com.zenrivo.easysquare.controller.imagefieldcontroller.ImageFieldViewGroup;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imageedit.ImageEditActivity;
import com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager.ImageViewPagerActivity;
import com.zenrivo.easysquare.controller.numberfieldcontroller.NumberFieldViewGroup;
import com.zenrivo.easysquare.controller.pdffieldcontroller.PDFFieldViewGroup;
import com.zenrivo.easysquare.controller.sheetcontroller.SheetFieldViewGroup;
import com.zenrivo.easysquare.controller.textfieldcontroller.TextFieldViewGroup;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SignatureActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SignatureFieldViewGroup;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SimpleMapActivity;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.service.StubSession;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceListFragment;
import com.zenrivo.easysquare.usecases.camera.CameraActivity;
import com.zenrivo.easysquare.usecases.common.EasysquareFloatingActionButton;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.usecases.service.video.VideoViewActivity;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.EsqLocationManager;
import com.zenrivo.easysquare.util.NetworkChangeReceiver;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.easysquare.util.widget.FormElementEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The form screen against the stub server: the order form of the "forms" service's inbox opened
 * from its box (full screen, as on phones), its fields edited through their views, a section
 * copied, a choice made, a sub-sheet opened and left, a signature drawn, the form sent, and its
 * summary shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EasysquareApplication.class, qualifiers = "w360dp-h2000dp")
public class FormScreenTest {

    /**
     * The server of setUp's session; tests read stored forms and uploads from it, and tearDown
     * stops it.
     */
    private StubServer server;
    /**
     * Tests that rebuild the screen store the new controller and activity here, because tearDown
     * destroys only the controller this field holds and the helpers search only this activity's
     * views.
     */
    private ActivityController<FormActivity> controller;
    private FormActivity activity;

    @Before
    public void setUp() throws Exception {
        StubSession session = new StubSession();
        server = session.server;
        // The providers start before login, as they would before any app code in a new process;
        // this call also installs the handler that collects exceptions of app threads for
        // endProcess.
        AppHost.startProviders();
        session.login();
        session.service("forms");
        // The deep link names the order form by its server id; with true as the fourth argument
        // the form opens full screen, while the split-view test builds the same intent with false.
        controller = Robolectric.buildActivity(FormActivity.class, IntentUtils.getFormActivityIntent("forms", "inbox", false, true,
                DeepLinkURIParser.createURI("forms", "inbox", null, StubServer.formId("order"), "deeplink"))).setup().visible();
        activity = controller.get();
        // The form loads asynchronously, so a test starts only once the adapter exists and holds
        // rows.
        await(() -> activity.formViewModel.adapter != null && activity.formViewModel.adapter.getItemCount() > 0);
    }

    @After
    public void tearDown() throws Exception {
        // The screen goes first and endProcess last: endProcess closes the database and throws if
        // an app thread failed, so it must see everything the screen and server left running.
        controller.pause().stop().destroy();
        server.stop();
        AppHost.endProcess();
    }

    @Test
    public void formOpenedFromTheBoxShowsItsFields() {
        // Opened full screen from the deep link, the screen holds the fragment tagged "ff" and
        // keeps flfContainer gone; the title joins the form's title with the customer text, which
        // editedTextReachesTheSessionAndItsExpressions sees follow an edit.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ff"));
        assertEquals(View.GONE, activity.flfContainer.getVisibility());
        assertNotNull(findText("Position"));
        assertNotNull(findText("Kunde"));
        assertEquals("Auftrag Muster GmbH", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchInTheFormListShowsTheFormsThatMatch() {
        ActivityController<FormActivity> box = openBox();
        FormActivity list = box.get();
        try {
            // The query is in capitals and still finds "Vertragsunterlagen", so the filter ignores
            // case; of the box's two forms only that one matches.
            search(list, "VERTRAG");
            await(() -> list.boxViewModel.adapter.getItemCount() == 1);
            assertEquals("Vertragsunterlagen", list.boxViewModel.adapter.getItems().get(0).getTitle());
            // The looper runs once more before the count label is read, so work posted after the
            // adapter change has run.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1 entries", ((TextView) list.findViewById(R.id.tv_form_list_count)).getText().toString());
            // the search closed, the list shows all forms again
            menu(list).findItem(1).collapseActionView();
            await(() -> list.boxViewModel.adapter.getItemCount() == 2);
        } finally {
            // The extra screen is destroyed here because tearDown only handles the controller
            // field.
            box.pause().stop().destroy();
        }
    }

    @Test
    public void formListFilterIsKeptWhenTheBoxIsReloaded() {
        ActivityController<FormActivity> box = openBox();
        FormActivity list = box.get();
        try {
            search(list, "xyz");
            // "xyz" matches neither of the box's two forms.
            await(() -> list.boxViewModel.adapter.getItemCount() == 0);
            // the box reloaded (here offline, from the stored box list) still shows only what the filter lets through
            list.boxViewModel.startBoxListCall(false, true);
            // Gives the reload time to replace the list before the filter's effect is checked.
            settle(200);
            assertEquals(0, list.boxViewModel.adapter.getItemCount());
            // The empty-box view and the "0 entries" label show that the reloaded rows passed
            // through the same filter.
            assertEquals(View.VISIBLE, list.findViewById(R.id.ll_empty_box).getVisibility());
            assertEquals("0 entries", ((TextView) list.findViewById(R.id.tv_form_list_count)).getText().toString());
        } finally {
            box.pause().stop().destroy();
        }
    }

    @Test
    public void formListIsSortedByTitleBothWaysAlsoWhileSearching() {
        ActivityController<FormActivity> box = openBox();
        FormActivity list = box.get();
        // the titles of the list's rows as shown
        java.util.function.Supplier<List<String>> titles = () -> {
            settle(100);
            ViewGroup rows = list.findViewById(R.id.rv_form_list);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++) {
                shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.txt_formhead_row1title)).getText().toString());
            }
            return shown;
        };
        try {
            // The first tap on sort by title sorts ascending, the second one the other way round,
            // as the two asserted lists show.
            menu(list).performIdentifierAction(2, 0);
            assertEquals(List.of("Auftrag", "Vertragsunterlagen"), titles.get());
            menu(list).performIdentifierAction(2, 0);
            assertEquals(List.of("Vertragsunterlagen", "Auftrag"), titles.get());
            // a search shows its hits in the chosen order
            search(list, "a");
            assertEquals(List.of("Vertragsunterlagen", "Auftrag"), titles.get());
        } finally {
            box.pause().stop().destroy();
        }
    }

    /** The inbox opened without a form: its list shows the box's two form heads. */
    private ActivityController<FormActivity> openBox() {
        // The null deep link opens the inbox without a form, so the screen shows the box list.
        ActivityController<FormActivity> box = Robolectric.buildActivity(FormActivity.class,
                IntentUtils.getFormActivityIntent("forms", "inbox", false, true, null)).setup().visible();
        await(() -> box.get().boxViewModel.adapter.getItemCount() == 2);
        return box;
    }

    /** The menu of the list's toolbar: 1 search, 2 sort by title, 3 sort by subtitle. */
    private static android.view.Menu menu(FormActivity list) {
        // Item ids as named in the javadoc; tests call findItem and performIdentifierAction with
        // them.
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
    }

    /** Types the text into the search of the list's toolbar. */
    private static void search(FormActivity list, String text) {
        // The item is expanded first so its search view takes the query; false changes the query
        // without submitting it, so the list filters on the text change alone.
        menu(list).findItem(1).expandActionView();
        ((androidx.appcompat.widget.SearchView) menu(list).findItem(1).getActionView()).setQuery(text, false);
    }

    @Test
    public void editedTextReachesTheSessionAndItsExpressions() {
        FormElementEditText customer = (FormElementEditText) findView(v -> v instanceof FormElementEditText && "Muster GmbH".contentEquals(((TextView) v).getText()));
        // The text carries spaces at both ends, yet the title reads "Auftrag Beispiel AG" with one
        // space, so the spaces never reach the title expression.
        type(customer, "  Beispiel AG ");
        assertTrue(activity.getEditSession().isCurrentFormEdited());
        assertEquals("Auftrag Beispiel AG", activity.getSupportActionBar().getTitle().toString());
        type(findView(v -> v instanceof NumberFieldViewGroup && hasTitle(v, "Menge")).findViewById(R.id.edit_txt), "4");
        // the screen ended before the form is left: reopened, the form replays its edits
        settle(300);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(FormActivity.class, IntentUtils.getFormActivityIntent("forms", "inbox", false, true,
                DeepLinkURIParser.createURI("forms", "inbox", null, StubServer.formId("order"), "deeplink"))).setup().visible();
        activity = controller.get();
        await(() -> activity.formViewModel.adapter != null && activity.formViewModel.adapter.getItemCount() > 0);
        assertEquals("Auftrag Beispiel AG", activity.getSupportActionBar().getTitle().toString());
        // Both edits, the customer text in the title and the quantity 4, come back after the
        // rebuild, and the form still counts as edited.
        assertEquals(4.0, ((NumberField) field("qty")).getNumber(), 0.0);
        assertTrue(activity.getEditSession().isCurrentFormEdited());
        Form sent = send();
        // String.valueOf turns a form the server does not hold yet into "null", so the check stays
        // false until the sent form arrives.
        await(() -> String.valueOf(server.form(StubServer.DEMO_USER, "forms", sent.getId())).contains("Beispiel AG"));
    }

    @Test
    public void numberBelowItsMinimumIsShownInvalid() {
        NumberFieldViewGroup quantity = (NumberFieldViewGroup) findView(v -> v instanceof NumberFieldViewGroup && hasTitle(v, "Menge"));
        FormElementEditText input = quantity.findViewById(R.id.edit_txt);
        // The text "0" lies below the quantity's minimum; the field still takes the number 0 and
        // only marks itself invalid.
        type(input, "0");
        NumberField field = (NumberField) field("qty");
        assertEquals(0.0, field.getNumber(), 0.0);
        assertFalse(field.isValid());
    }

    @Test
    public void datePickedInItsDialogReachesTheField() {
        // The date field reacts to a touch sequence, so tap dispatches down and up rather than
        // calling performClick; the picker is then the latest dialog.
        tap(findView(v -> v instanceof DateFieldViewGroup));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker counts months from 0 and the formatter from 1: month 2 here is month 3 in the
        // expected ISO string and in the text shown.
        picker.updateDate(2025, 2, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DateField due = (DateField) field("due");
        assertEquals(EasysquareDateFormatter.convertDateTimeToISOString(2025, 3, 20, 0, 0, 0), due.getDate());
        assertNotNull(findText("20.03.2025"));
    }

    @Test
    public void checkboxTickedReachesTheSessionAndShowsItsDependentField() {
        // The dependent field is not shown while the box is unticked, so findText gives null.
        assertNull(findText("Grund der Eile"));
        tap(findView(v -> v instanceof CheckBoxFieldViewGroup && hasTitle(v, "Eilig")));
        CheckBoxField urgent = (CheckBoxField) field("urgent");
        assertTrue(urgent.isChecked());
        assertNotNull(findText("Grund der Eile"));
    }

    @Test
    public void buttonOpensItsComputedUrl() {
        // The button's URL is computed from the form: its q parameter carries the customer text
        // "Muster GmbH".
        findView(v -> v.getId() == R.id.form_button).performClick();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("Muster GmbH", opened.getData().getQueryParameter("q"));
    }

    @Test
    public void noteShowsItsText() {
        assertNotNull(findText("Bitte die Pflichtfelder ausfüllen."));
    }

    @Test
    public void digitsTypedOnTheCalculatorKeyboardReachTheNumberField() {
        NumberFieldViewGroup price = (NumberFieldViewGroup) findView(v -> v instanceof NumberFieldViewGroup && hasTitle(v, "Einzelpreis"));
        FormElementEditText input = price.findViewById(R.id.edit_txt);
        // Focus on the price input brings up the app's own calculator keyboard.
        input.requestFocus();
        View keyboard = activity.findViewById(R.id.custom_keyboard);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        input.selectAll(); // the old price is replaced
        for (String key : new String[]{"1", "2", "*", "2", "="}) {
            // Keys are found as direct children of the keyboard by their text; the sequence 1, 2,
            // *, 2, = computes 12 × 2 = 24, and "=" closes the keyboard.
            findView(v -> v.getParent() == keyboard && key.contentEquals(((TextView) v).getText())).performClick();
        }
        idle();
        assertEquals(View.GONE, keyboard.getVisibility());
        NumberField field = (NumberField) field("price");
        assertEquals(24.0, field.getNumber(), 0.0);
    }

    @Test
    public void copyableSectionIsCopiedAndItsCopyRemoved() {
        // The root sheet's section count before copying; each add adds one section and each
        // removal takes one away.
        int sections = form().getSheet().getSections().size();
        View add = findView(v -> v.getId() == R.id.copyable_icon_add && v.getVisibility() == View.VISIBLE);
        add.performClick();
        idle();
        assertEquals(sections + 1, form().getSheet().getSections().size());
        // The copy repeats the section's titles, so "Position" now shows twice.
        assertEquals(2, findTexts("Position").size());
        // an empty copy goes at once
        findView(v -> v.getId() == R.id.copyable_icon_remove && v.getVisibility() == View.VISIBLE).performClick();
        idle();
        // No dialog was shown in this test before, so a null latest dialog shows that the empty
        // copy went without a question.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(sections, form().getSheet().getSections().size());
        assertEquals(1, findTexts("Position").size());
        // a filled copy after its confirmation
        findView(v -> v.getId() == R.id.copyable_icon_add && v.getVisibility() == View.VISIBLE).performClick();
        idle();
        // Collects the shown quantity fields in tree order; index 1 is the one in the new copy.
        List<View> quantities = new ArrayList<>();
        for (View view : allViews(activity.getWindow().getDecorView())) {
            if (view instanceof NumberFieldViewGroup && view.isShown() && hasTitle(view, "Menge")) quantities.add(view);
        }
        FormElementEditText copied = quantities.get(1).findViewById(R.id.edit_txt);
        // Typing into the copy makes it filled, so its removal asks first.
        type(copied, "5");
        findView(v -> v.getId() == R.id.copyable_icon_remove && v.getVisibility() == View.VISIBLE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(sections, form().getSheet().getSections().size());
    }

    @Test
    public void choiceMadeInItsListReturnsToTheSheet() {
        // Opening the choice field creates the activity's choiceViewModel; it goes back to null
        // when the list closes.
        tap(findView(v -> v instanceof ChoiceFieldViewGroup && hasTitle(v, "Zahlung")));
        assertNotNull(activity.choiceViewModel);
        ((View) findText("Vorkasse").getParent().getParent()).performClick();
        idle();
        assertNull(activity.choiceViewModel);
        ChoiceField payment = (ChoiceField) field("payment");
        // A single tap selects "Vorkasse" and brings the sheet back, and the field holds only that
        // choice.
        assertEquals(List.of("Vorkasse"), selectedTitles(payment));
    }

    @Test
    public void selectAllAfterASearchSelectsTheFoundChoices() {
        tap(findView(v -> v instanceof ChoiceFieldViewGroup && hasTitle(v, "Extras")));
        menu(-112); // unselect all: "Lieferung" was selected
        ((SearchView) findView(v -> v instanceof SearchView)).setQuery("ver", false);
        // The filter "ver" hides "Montage" and keeps "Verpackung".
        idle();
        assertNull(findText("Montage"));
        assertNotNull(findText("Verpackung"));
        menu(-111); // select all
        menu(-104); // save
        assertNull(activity.choiceViewModel);
        ChoiceField extras = (ChoiceField) field("extras");
        // Select all takes only the choices the search shows, and the preselected "Lieferung"
        // stays unselected after unselect all; the order is the field's own.
        assertEquals(List.of("Versicherung", "Verpackung"), selectedTitles(extras));
    }

    @Test
    public void popoverChoiceListOfTheSplitViewSelectsInItsDialog() {
        // The full-screen screen of setUp is replaced by one built with false in the fourth
        // argument.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(FormActivity.class, IntentUtils.getFormActivityIntent("forms", "inbox", false, false,
                DeepLinkURIParser.createURI("forms", "inbox", null, StubServer.formId("order"), "deeplink"))).setup().visible();
        activity = controller.get();
        await(() -> activity.formViewModel.adapter != null && activity.formViewModel.adapter.getItemCount() > 0);
        tap(findView(v -> v instanceof ChoiceFieldViewGroup && hasTitle(v, "Extras")));
        // In this layout the choice list is the dialog fragment tagged "clf".
        ChoiceListFragment popover = (ChoiceListFragment) activity.getSupportFragmentManager().findFragmentByTag("clf");
        RecyclerView list = (RecyclerView) popover.getView();
        View mounting = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row carries its Choice as tag, so the row is found by the choice's title.
            if ("Montage".equals(((Choice) list.getChildAt(i).getTag()).getTitle())) mounting = list.getChildAt(i);
        }
        mounting.performClick();
        idle();
        // Cancelling the dialog still keeps the tap's selection: "Montage" joins the preselected
        // "Lieferung".
        popover.getDialog().cancel();
        idle();
        assertNull(activity.choiceViewModel);
        ChoiceField extras = (ChoiceField) field("extras");
        assertEquals(List.of("Lieferung", "Montage"), selectedTitles(extras));
    }

    @Test
    public void savedFormStaysOpenUnderItsNewIdAndIsStoredOnTheServer() {
        FormElementEditText customer = (FormElementEditText) findView(v -> v instanceof FormElementEditText && "Muster GmbH".contentEquals(((TextView) v).getText()));
        type(customer, "Beispiel AG");
        // Toolbar items use the hash code of their action's name as id, as this call and those for
        // copy, web and mail show.
        menu("save".hashCode());
        String id = form().getId();
        // Saving gives the form a new id, different from the order form it was opened as.
        assertFalse(id.equals(StubServer.formId("order")));
        // Waits until the view model has moved to the new id and the server holds the edited form
        // under it.
        await(() -> id.equals(activity.formViewModel.formID) && String.valueOf(server.form(StubServer.DEMO_USER, "forms", id)).contains("Beispiel AG"));
        // The screen stays on the form after saving: the "ff" fragment and the customer field are
        // still there.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ff"));
        assertNotNull(findText("Kunde"));
        // the box is refreshed and lists the form under its new id
        await(() -> activity.boxViewModel.containsForm(id));
    }

    @Test
    public void copyActionFollowsTheLinkToTheServersCopy() {
        menu("copy".hashCode());
        Intent[] opened = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait.
        await(() -> (opened[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        String link = opened[0].getData().getQueryParameter("deeplink");
        assertTrue(link, link.contains("/drafts/"));
        // The id of the server's copy is the last path segment of the deeplink parameter, after
        // its last slash.
        assertNotNull(server.form(StubServer.DEMO_USER, "forms", link.substring(link.lastIndexOf('/') + 1)));
    }

    @Test
    public void openUrlActionOpensItsUrl() {
        menu("web".hashCode());
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.org/auftrag", opened.getDataString());
    }

    @Test
    public void mailActionAttachesTheFormXml() throws Exception {
        menu("mail".hashCode());
        // The started intent is a chooser; the mail itself is its EXTRA_INTENT.
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(List.of("buero@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // A file:// URI would make the start throw on Android 7 and later: the mail app gets a
        // content URI that it may read.
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI is opened through the providers that setUp created from the manifest,
        // and the file holds the form XML with the customer text.
        try (InputStream in = activity.getContentResolver().openInputStream(attached)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Muster GmbH"));
        }
    }

    @Test
    public void clearIconEmptiesTheText() {
        View customer = findView(v -> v instanceof TextFieldViewGroup && hasTitle(v, "Kunde"));
        // Focus on the customer input makes its clear icon visible.
        customer.findViewById(R.id.edit_txt).requestFocus();
        View clear = customer.findViewById(R.id.clear_icon);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        idle();
        TextField field = (TextField) field("customer");
        // Cleared, the customer text is empty and the field is invalid, as a required field would
        // be.
        assertEquals("", field.getText());
        assertFalse(field.isValid());
    }

    @Test
    public void scannedCodeReachesTheScannerTextField() throws Exception {
        // Tapping the serial number input starts the scanner, which first needs the camera.
        tap(findView(v -> v instanceof TextFieldViewGroup && hasTitle(v, "Seriennummer")).findViewById(R.id.edit_txt));
        // the camera permission is asked for first; the activity hands the grant on to the field
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is handed to the activity by calling its result method, as the system would
        // after the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        QRCaptureFragment scanner = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The last QRCaptureFragment in the manager's list is taken.
            if (fragment instanceof QRCaptureFragment) scanner = (QRCaptureFragment) fragment;
        }
        // the camera is a device: the decoded code comes through the scanner's own callback, as the decoder hands it on
        Field callback = QRCaptureFragment.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(new BarcodeResult(new Result("SN-4711", null, null, BarcodeFormat.QR_CODE), null));
        idle();
        TextField serial = (TextField) field("serial");
        // The code reaches both the field and its shown text.
        assertEquals("SN-4711", serial.getText());
        assertNotNull(findText("SN-4711"));
    }

    @Test
    public void galleryShowsTheImagesOfItsSourceField() {
        // The gallery field stands on the sub-sheet that "Anlagen" opens.
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        RecyclerView gallery = findView(v -> v instanceof GalleryFieldViewGroup).findViewById(R.id.gallery_rv);
        // The gallery lists the one image of its source field, the image field that holds "photo".
        assertEquals(1, gallery.getAdapter().getItemCount());
    }

    @Test
    public void subSheetIsOpenedAndLeft() {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        // Entering the sub-sheet puts one element on subElementList; leaving it empties the list
        // again.
        assertEquals(1, activity.formViewModel.subElementList.size());
        assertNotNull(findText("Dateien"));
        assertFalse(activity.formViewModel.isRootSheet());
        // the device turned: the screen opened by its deep link keeps the sub-sheet
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(1, activity.formViewModel.subElementList.size());
        assertNotNull(findText("Dateien"));
        // Back leaves the sub-sheet and returns to the root sheet.
        activity.onBackPressed();
        idle();
        assertTrue(activity.formViewModel.subElementList.isEmpty());
        assertTrue(activity.formViewModel.isRootSheet());
    }

    @Test
    public void sentFormIsSavedOnTheServer() {
        FormElementEditText customer = (FormElementEditText) findView(v -> v instanceof FormElementEditText && "Muster GmbH".contentEquals(((TextView) v).getText()));
        type(customer, "Beispiel AG");
        // sent offline, the form waits in the queue: its row in the list shows the upload icon
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The network is kept so it can be restored after the offline send.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself offline.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        Form sent = send();
        idle();
        RecyclerView rows = activity.findViewById(R.id.rv_form_list);
        assertTrue(rows.isShown());
        // The list row is found by the tag of the order form's id, the form opened in setUp.
        assertEquals(View.VISIBLE, rows.findViewWithTag(StubServer.formId("order")).findViewById(R.id.icon_formhead_upload).getVisibility());
        // the network back, the queue delivers the form and the icon goes from the list
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        // The test delivers the connectivity change itself by calling the receiver with the
        // matching action.
        new NetworkChangeReceiver().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> {
            String saved = server.form(StubServer.DEMO_USER, "forms", sent.getId());
            return saved != null && saved.contains("Beispiel AG");
        });
        // The icon goes once the queue has delivered the form.
        await(() -> rows.findViewWithTag(StubServer.formId("order")).findViewById(R.id.icon_formhead_upload).getVisibility() == View.GONE);
    }

    @Test
    public void templateSentBecomesANewSentFormAndStaysAsItWas() {
        // The template's XML as stored before the test, compared as a whole at the end.
        String template = server.form(StubServer.DEMO_USER, "forms", StubServer.formId("report"));
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(FormActivity.class, IntentUtils.getFormActivityIntent("forms", "templates", false, true,
                DeepLinkURIParser.createURI("forms", "templates", null, StubServer.formId("report"), "deeplink"))).setup().visible();
        activity = controller.get();
        await(() -> activity.formViewModel.adapter != null && activity.formViewModel.adapter.getItemCount() > 0);
        type(findView(v -> v instanceof TextFieldViewGroup && hasTitle(v, "Beschreibung")).findViewById(R.id.edit_txt), "Wasserschaden im Keller");
        // Unlike send(), no confirmation is answered here: the quick menu button alone sends the
        // template.
        findView(v -> v instanceof EasysquareFloatingActionButton).findViewById(R.id.quick_menu_button).performClick();
        idle();
        // form() holds the sent form under its new id once the button is pressed.
        String sentId = form().getId();
        await(() -> {
            String saved = server.form(StubServer.DEMO_USER, "forms", sentId);
            return saved != null && saved.contains("Wasserschaden im Keller");
        });
        // the send action done (its transaction left the app's journal), the template is as it was
        await(() -> ESQAccountManager.getInstance().getCurrentAccount().getService("forms").getPendingTransactionsJournal().getTransactionInfoForFormId(sentId) == null);
        // The template's stored XML is unchanged string for string.
        assertEquals(template, server.form(StubServer.DEMO_USER, "forms", StubServer.formId("report")));
        // the sent box, reloaded from the server as the services screen reloads it, lists the new form
        ActivityController<FormActivity> box = Robolectric.buildActivity(FormActivity.class,
                IntentUtils.getFormActivityIntent("forms", "sent", false, true, null)).setup().visible();
        try {
            box.get().boxViewModel.startBoxListCall(true, true);
            // The new head must appear among the sent box's rows under the sent id.
            await(() -> box.get().boxViewModel.adapter.getItems().stream().anyMatch(head -> sentId.equals(head.getId())));
        } finally {
            box.pause().stop().destroy();
        }
    }

    @Test
    public void photoTakenIntoTheImageFieldIsUploadedWithTheSentForm() throws Exception {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        // The image field held one image ("photo"); the taken photo becomes the second.
        takePhoto(findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_add));
        ImageField photos = (ImageField) field("photos");
        assertEquals(2, photos.getImages().size());
        // The photo's bytes are read before sending, from the local file the image points to.
        byte[] photo = Files.readAllBytes(new File(photos.getImages().get(1).getLocalDirtyFilePath()).toPath());
        // Back returns to the root sheet, where the quick menu sends the form.
        activity.onBackPressed();
        idle();
        Form sent = send();
        // the saved form names the uploaded photo under its new resource id
        await(() -> {
            String saved = server.form(StubServer.DEMO_USER, "forms", sent.getId());
            // Every resourceId in the saved XML is tried; a form the server does not hold yet
            // gives an empty string and so no match.
            Matcher ids = Pattern.compile("resourceId=\"([^\"]+)\"").matcher(saved == null ? "" : saved);
            while (ids.find()) {
                // The photo counts as uploaded only if some upload holds exactly its bytes.
                if (Arrays.equals(photo, server.upload(ids.group(1)))) return true;
            }
            return false;
        });
    }

    @Test
    public void imageDeletedInThePagerAfterConfirmationLeavesTheField() {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        ((ViewGroup) findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_thumbnails)).getChildAt(0).performClick();
        ActivityController<ImageViewPagerActivity> pagerController = Robolectric.buildActivity(ImageViewPagerActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        ImageViewPagerActivity pager = pagerController.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        pager.findViewById(R.id.delete_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ImageField photos = (ImageField) field("photos");
        // The field held one image, so after the deletion it is empty.
        assertTrue(photos.getImages().isEmpty());
        // the last image gone, the pager closes
        assertTrue(pager.isFinishing());
        pagerController.pause().stop().destroy();
        assertTrue(activity.getEditSession().isCurrentFormEdited());
    }

    @Test
    public void summaryShowsTheWholeFormLocked() {
        // The summary is created from the open form and found by the returned id.
        String summaryId = activity.getEditSession().createFlatSummaryFromForm(null);
        Intent intent = IntentUtils.getFormSummaryIntent(summaryId, "forms", SummaryActionType.SummaryActionConfigurationOption.LONG);
        // The extra names the box the form came from.
        intent.putExtra("b_id", "inbox");
        ActivityController<FormActivity> summaryController = Robolectric.buildActivity(FormActivity.class, intent).setup().visible();
        FormActivity summary = summaryController.get();
        try {
            await(() -> summary.formViewModel.adapter != null && summary.formViewModel.adapter.getItemCount() > 0);
            assertEquals(FormSummaryFactory.FormSummaryState.LONG, summary.formViewModel.summaryState);
            // the sub-sheet's section stands on the summary's one sheet
            assertTrue(summary.formViewModel.isRootSheet());
            // The summary has more sections than the form's root sheet because the sub-sheet's
            // sections are flattened into its one sheet.
            assertTrue(summary.formViewModel.getLiveData().getValue().getSheet().getSections().size() > form().getSheet().getSections().size());
            assertFalse(summary.formViewModel.getLiveData().getValue().getSheet().isEditable());
            // its text fields take no input
            int texts = 0;
            for (View view : allViews(summary.getWindow().getDecorView())) {
                if (view instanceof FormElementEditText && view.isShown()) {
                    // Every shown text input must refuse focus; the count then proves at least one
                    // was checked.
                    assertFalse(view.isFocusable());
                    texts++;
                }
            }
            assertTrue(texts > 0);
        } finally {
            summaryController.pause().stop().destroy();
        }
    }

    @Test
    public void signatureDrawnIsShownInItsFieldWithItsTime() {
        tap(findView(v -> v instanceof SignatureFieldViewGroup));
        // Tapping the field starts the signature screen; the test builds it from that intent.
        Intent signing = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(signing);
        ActivityController<SignatureActivity> signatureController = Robolectric.buildActivity(SignatureActivity.class, signing).setup().visible();
        SignatureActivity signatureActivity = signatureController.get();
        draw(signatureActivity.findViewById(R.id.signature_pad));
        signatureActivity.findViewById(R.id.signature_saveButton).performClick();
        // Saving a drawn signature finishes the signature screen.
        assertTrue(signatureActivity.isFinishing());
        signatureController.pause().stop().destroy();
        // The result reaches the form field only after the signature screen is destroyed and the
        // looper runs.
        idle();

        SignatureField signature = (SignatureField) field("sign");
        assertEquals(1, signature.getImages().size());
        TextView timestamp = findView(v -> v instanceof SignatureFieldViewGroup).findViewById(R.id.sign_timestamp);
        // The field shows a time next to the new signature.
        assertFalse(timestamp.getText().toString().isEmpty());
    }

    @Test
    public void signatureAndAttachmentAreUploadedWithTheSentForm() throws Exception {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        // The attachment field's add icon opens a chooser; openCamera takes the camera screen from
        // it.
        takePhoto(findView(v -> v instanceof AttachmentFieldViewGroup).findViewById(R.id.attachment_add));
        idle();
        // the field's view lists its files: the form's document and the new photo
        ViewGroup listed = findView(v -> v instanceof AttachmentFieldViewGroup).findViewById(R.id.attachment_files);
        // Row 0 is the form's document, row 1 the photo just taken.
        assertEquals(2, listed.getChildCount());
        assertTrue(((TextView) listed.getChildAt(1).findViewById(R.id.attachment_name)).getText().length() > 0);
        // the photo removed, documents are picked: three are more than the field takes, a PDF and a PNG are added
        listed.getChildAt(1).findViewById(R.id.attachment_remove).performClick();
        idle();
        File pdf = new File(activity.getCacheDir(), "Angebot.pdf");
        File png = new File(activity.getCacheDir(), "Plan.png");
        byte[] pdfBytes = serverResource("info.pdf");
        byte[] pngBytes = serverResource("photo.png");
        Files.write(pdf.toPath(), pdfBytes);
        Files.write(png.toPath(), pngBytes);
        // The field holds one file and has room for two more, so three picks are too many: the
        // toast names the limit 2 and no file is added.
        pickFiles(pdf, png, pdf);
        assertEquals(activity.getString(R.string.exceeded_photos_limit, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((AttachmentField) field("files")).getFiles().size());
        // Two picks fit: the field now lists three files, in picking order, and hides its add icon
        // because it is full.
        pickFiles(pdf, png);
        View attachments = findView(v -> v instanceof AttachmentFieldViewGroup);
        listed = attachments.findViewById(R.id.attachment_files);
        assertTrue(((TextView) listed.getChildAt(1).findViewById(R.id.attachment_name)).getText().toString().endsWith(".pdf"));
        assertTrue(((TextView) listed.getChildAt(2).findViewById(R.id.attachment_name)).getText().toString().endsWith(".png"));
        assertEquals(View.GONE, attachments.findViewById(R.id.attachment_add).getVisibility());
        // Back returns to the root sheet, where the signature field stands.
        activity.onBackPressed();
        idle();
        tap(findView(v -> v instanceof SignatureFieldViewGroup));
        ActivityController<SignatureActivity> signing = Robolectric.buildActivity(SignatureActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        draw(signing.get().findViewById(R.id.signature_pad));
        signing.get().findViewById(R.id.signature_saveButton).performClick();
        signing.pause().stop().destroy();
        idle();
        SignatureField signature = (SignatureField) field("sign");
        // The signature's bytes are read from its local file before sending.
        byte[] signed = Files.readAllBytes(new File(signature.getImages().get(0).getLocalDirtyFilePath()).toPath());
        Form sent = send();
        // the saved form names the uploads under their resource ids, the documents with their extensions and MIME types
        await(() -> {
            String saved = String.valueOf(server.form(StubServer.DEMO_USER, "forms", sent.getId()));
            Matcher ids = Pattern.compile("resourceId=\"([^\"]+)\"").matcher(saved);
            boolean signatureUploaded = false;
            while (ids.find()) signatureUploaded |= Arrays.equals(signed, server.upload(ids.group(1)));
            // Matches only resourceId, name and mimeType in that order, with a name ending in .pdf
            // or .png.
            Matcher files = Pattern.compile("resourceId=\"([^\"]+)\" name=\"[^\"]+\\.(pdf|png)\" mimeType=\"([^\"]+)\"").matcher(saved);
            List<String> documents = new ArrayList<>();
            while (files.find()) {
                // Each document is checked against the bytes of its own source file, chosen by its
                // extension.
                if (Arrays.equals(files.group(2).equals("pdf") ? pdfBytes : pngBytes, server.upload(files.group(1)))) documents.add(files.group(2) + " " + files.group(3));
            }
            // The document list must be exactly the PDF then the PNG, each with its MIME type.
            return signatureUploaded && documents.equals(List.of("pdf application/pdf", "png image/png"));
        });
    }

    /** Picks the files in the system's document picker that the attachment field opens through the system's chooser. */
    private void pickFiles(File... files) {
        findView(v -> v instanceof AttachmentFieldViewGroup).findViewById(R.id.attachment_add).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        // The picker is wrapped in the chooser's EXTRA_INTENT and must take only PDF and PNG.
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(List.of("application/pdf", "image/png"), Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        // The first file starts the ClipData and the others are added in order, so the order of
        // arguments is the picking order.
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) picked.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(picked);
        // The result goes back as the answer to the chooser that the field started.
        Shadows.shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void imagePickedFromTheGalleryIsAddedToTheImageField() throws Exception {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        // With the camera already allowed, the add icon starts the camera screen without asking.
        Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_add).performClick();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        camera.get().findViewById(R.id.open_gallery).performClick();
        // The gallery button starts ACTION_PICK for a result from the camera screen.
        Intent pick = Shadows.shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), serverResource("photo.png"));
        // The picked PNG comes back as a file URI, as a gallery app would return it.
        Shadows.shadowOf(camera.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        camera.get().findViewById(R.id.ready_btn).performClick();
        camera.pause().stop().destroy();
        idle();
        ImageField photos = (ImageField) field("photos");
        assertEquals(2, photos.getImages().size());
        assertTrue(new File(photos.getImages().get(1).getLocalDirtyFilePath()).length() > 0);
        // The field's thumbnails show both images.
        assertEquals(2, ((ViewGroup) findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_thumbnails)).getChildCount());
    }

    @Test
    public void imageDownloadedFromThePagerLandsInDownloads() throws Exception {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        ((ViewGroup) findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_thumbnails)).getChildAt(0).performClick();
        ActivityController<ImageViewPagerActivity> pager = Robolectric.buildActivity(ImageViewPagerActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The download icon saves the shown image to Downloads.
        pager.get().findViewById(R.id.download_icon).performClick();
        // the app's WorkManager runs the download
        assertTrue(awaitDownload(serverResource("photo.png")).getName().endsWith(".jpg"));
        pager.pause().stop().destroy();
    }

    @Test
    public void galleryItemLinkPlaysItsVideo() {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        ((View) findText("Film ansehen").getParent()).performClick();
        // setup without visible is enough to read the player's state.
        ActivityController<VideoViewActivity> video = Robolectric.buildActivity(VideoViewActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        // The player is the only child of the content view.
        VideoView player = (VideoView) ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.example.org/film?videoID=42", Shadows.shadowOf(player).getVideoURIString());
        // The state is START, so playing began as soon as the screen was set up.
        assertEquals(ShadowVideoView.START, Shadows.shadowOf(player).getCurrentVideoState());
        video.pause().stop().destroy();
    }

    @Test
    public void galleryItemLinksFollowDeepLinksAndWebLinks() {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        ((View) findText("Zum Auftrag").getParent()).performClick();
        Intent deepLink = Shadows.shadowOf(activity).getNextStartedActivity();
        // A gallery link in the app's own format goes to StaggeredServicesActivity with the link
        // as its deeplink parameter.
        assertEquals(StaggeredServicesActivity.class.getName(), deepLink.getComponent().getClassName());
        assertEquals("/FORMS/inbox/order", deepLink.getData().getQueryParameter("deeplink"));
        ((View) findText("Hilfe").getParent()).performClick();
        Intent web = Shadows.shadowOf(activity).getNextStartedActivity();
        // A web link goes to whatever app views the URL.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/hilfe", web.getDataString());
    }

    @Test
    public void pdfFieldShowsItsPageAndIsDownloaded() throws Exception {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        ViewGroup pages = findView(v -> v instanceof PDFFieldViewGroup).findViewById(R.id.pdf_pages);
        await(() -> pages.getChildCount() == 1);
        // the page (200 x 100 points) at twice its size: white, with its line of text in dark pixels
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        // A 200-point-wide page drawn at twice its size is 400 pixels wide; the loops read 400 ×
        // 200 pixels.
        assertEquals(400, page.getWidth());
        int dark = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                dark += Color.red(page.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        // A white corner and between 200 and 8000 dark pixels of 80 000 means a line of text,
        // neither an empty nor a filled page.
        assertTrue(Color.red(page.getPixel(0, 0)) > 240 && dark > 200 && dark < 8000);
        findView(v -> v.getId() == R.id.pdf_download).performClick();
        // The download keeps the server's PDF bytes under a name starting with "Bedingungen".
        assertTrue(awaitDownload(serverResource("info.pdf")).getName().startsWith("Bedingungen"));
    }

    /** A resource that the stub server holds ("res/" + name). */
    private static byte[] serverResource(String name) throws IOException {
        // A missing resource makes getResourceAsStream return null, and readAllBytes then fails
        // with NullPointerException.
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/res/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Waits until the device's Downloads hold one file, and that with the given bytes; returns it. */
    private static File awaitDownload(byte[] bytes) throws IOException {
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // Waits for exactly one file of the right length, so a file still being written is not
        // compared yet.
        await(() -> downloads.listFiles() != null && downloads.listFiles().length == 1 && downloads.listFiles()[0].length() == bytes.length);
        // A same-length file with different bytes fails here.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(downloads.listFiles()[0].toPath())));
        return downloads.listFiles()[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraTakesPhotosUpToTheFieldsMaximumAndStampsTheirDate() throws Exception {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        ActivityController<CameraActivity> camera = openCamera(findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_add));
        // the field holds one of its three photos: the camera takes two more and refuses a third
        for (int i = 0; i < 3; i++) {
            camera.get().findViewById(R.id.take_photo).performClick();
            AppHost.settle(500);
        }
        assertEquals(activity.getString(R.string.exceeded_photos_limit, 2), ShadowToast.getTextOfLatestToast());
        camera.get().findViewById(R.id.ready_btn).performClick();
        camera.pause().stop().destroy();
        idle();
        ImageField photos = (ImageField) field("photos");
        assertEquals(3, photos.getImages().size());
        // The field holds three images, so its add icon is hidden.
        assertEquals(View.GONE, findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_add).getVisibility());
        // the date is written in white along the bottom of the grey frame, and nowhere else
        Bitmap photo = BitmapFactory.decodeFile(photos.getImages().get(2).getLocalDirtyFilePath());
        int[] white = new int[2];
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                // Rows in the bottom 40 pixels count in white[1], all others in white[0]; a red
                // channel above 220 counts as white.
                if (Color.red(photo.getPixel(x, y)) > 220) white[y < photo.getHeight() - 40 ? 0 : 1]++;
            }
        }
        assertEquals(0, white[0]);
        assertTrue(white[1] > 50);
    }

    @Test
    public void backOnTheCameraUndoesItsPhotos() throws Exception {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        ActivityController<CameraActivity> camera = openCamera(findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_add));
        camera.get().findViewById(R.id.take_photo).performClick();
        AppHost.settle(1_000);
        ImageField photos = (ImageField) field("photos");
        // The shot reaches the field while the camera screen is still open.
        assertEquals(2, photos.getImages().size());
        // Back on the camera removes its shots again, so only the field's first image, "photo",
        // stays.
        camera.get().onBackPressed();
        camera.pause().stop().destroy();
        idle();
        assertEquals(List.of("photo"), photos.getImages().stream().map(image -> image.getId()).toList());
        // The field's view shows only the one image left.
        assertEquals(1, ((ViewGroup) findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_thumbnails)).getChildCount());
    }

    @Test
    public void signatureClearedIsRemovedOnlyWhenSaved() {
        tap(findView(v -> v instanceof SignatureFieldViewGroup));
        ActivityController<SignatureActivity> signing = Robolectric.buildActivity(SignatureActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        draw(signing.get().findViewById(R.id.signature_pad));
        signing.get().findViewById(R.id.signature_saveButton).performClick();
        signing.pause().stop().destroy();
        idle();
        SignatureField signature = (SignatureField) field("sign");
        // The image object kept here is compared by equality after each way of leaving.
        Object signed = signature.getImages().get(0);
        // opened again, the signature stands read-only: Clear empties the pad; Cancel and Back keep the field, Save empties it
        for (int way = 0; way < 3; way++) {
            tap(findView(v -> v instanceof SignatureFieldViewGroup));
            // The rebuilt screen also gets window focus, as a device gives it when the screen
            // shows.
            signing = Robolectric.buildActivity(SignatureActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible().windowFocusChanged(true);
            TextView clear = signing.get().findViewById(R.id.signature_saveButton);
            // With a saved signature, the save button reads Clear.
            assertEquals(activity.getString(R.string.signature_clear), clear.getText().toString());
            clear.performClick();
            assertTrue(((SignaturePad) signing.get().findViewById(R.id.signature_pad)).isEmpty());
            if (way == 0) {
                // Way 0 leaves through the done button.
                signing.get().findViewById(R.id.signature_doneButton).performClick();
            } else if (way == 1) {
                // the signature screen stands over the form screen
                Shadows.shadowOf(signing.get()).setIsTaskRoot(false);
                signing.get().onBackPressed();
            } else {
                // Way 2 presses the same button a second time, now as Save, which stores the empty
                // pad.
                clear.performClick();
            }
            assertTrue(signing.get().isFinishing());
            signing.pause().stop().destroy();
            idle();
            // Ways 0 and 1 keep the saved image; way 2 empties the field.
            assertEquals(way < 2 ? List.of(signed) : List.of(), signature.getImages());
        }
        // the field tells who removed the signature
        TextView timestamp = findView(v -> v instanceof SignatureFieldViewGroup).findViewById(R.id.sign_timestamp);
        // After the removal in way 2, the field's text names the demo user.
        assertTrue(timestamp.getText().toString().contains(StubServer.DEMO_USER));
    }

    @Test
    public void signatureIsStoredWithItsLocationAndShownOnTheMap() {
        // the location manager of an earlier test's process is let go, as the app does when its screen closes
        EsqLocationManager.shared.stopLocation();
        tap(findView(v -> v instanceof SignatureFieldViewGroup));
        ActivityController<SignatureActivity> signing = Robolectric.buildActivity(SignatureActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        // asked for the location, the user allows it
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(signing.get()).getLastRequestedPermission();
        // The signature screen asks only for fine location.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
        Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signing.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setTime(System.currentTimeMillis());
        // The fix comes through the system's location manager, which EsqLocationManager listens to
        // once permission is granted.
        Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        draw(signing.get().findViewById(R.id.signature_pad));
        signing.get().findViewById(R.id.signature_saveButton).performClick();
        signing.pause().stop().destroy();
        idle();
        SignatureField signature = (SignatureField) field("sign");
        // The field keeps the coordinates as floats, so they are compared to within 1e-4.
        assertEquals(48.137f, signature.getLatitude(), 1e-4f);
        assertEquals(11.575f, signature.getLongitude(), 1e-4f);
        // the field's location icon opens the map with a pin there
        findView(v -> v instanceof SignatureFieldViewGroup).findViewById(R.id.field_icon).performClick();
        // The location icon starts the map screen, which the test builds from the started intent.
        ActivityController<SimpleMapActivity> map = Robolectric.buildActivity(SimpleMapActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The map's first marker is the pin.
        LatLng pin = ((SupportMapFragment) map.get().getSupportFragmentManager().findFragmentById(R.id.simple_map)).getMap().getMarkers().get(0).getPosition();
        assertEquals(48.137, pin.latitude, 1e-4);
        assertEquals(11.575, pin.longitude, 1e-4);
        map.pause().stop().destroy();
    }

    @Test
    public void pagerShowsAGalleryImagesCaptionAndFollowsItsLink() {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        ((View) findText("Hilfe").getParent().getParent()).findViewById(R.id.zoom_btn).performClick();
        ActivityController<ImageViewPagerActivity> pager = Robolectric.buildActivity(ImageViewPagerActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The page on screen holds the caption of the gallery item opened.
        View page = pageOf(pager.get());
        assertEquals("Kundendienst", ((TextView) page.findViewById(R.id.title_bottom_sheet)).getText().toString());
        assertEquals("Montag bis Freitag erreichbar", ((TextView) page.findViewById(R.id.description_bottom_sheet)).getText().toString());
        page.findViewById(R.id.toggle_bottom_sheet).performClick();
        // The toggle expands the caption's layout, which holds the link.
        assertTrue(((ExpandableLayout) page.findViewById(R.id.expandable_layout)).isExpanded());
        TextView link = page.findViewById(R.id.link_bottom_sheet);
        assertEquals("Hilfe", link.getText().toString());
        link.performClick();
        // The link opens its URL from the pager screen.
        assertEquals("https://www.example.org/hilfe", Shadows.shadowOf(pager.get()).getNextStartedActivity().getDataString());
        pager.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoTurnedInTheImageEditorIsSavedOverItsFileOrCancelled() throws Exception {
        tap(findView(v -> v instanceof SheetFieldViewGroup && hasTitle(v, "Anlagen")));
        takePhoto(findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_add));
        idle();
        ((ViewGroup) findView(v -> v instanceof ImageFieldViewGroup).findViewById(R.id.image_thumbnails)).getChildAt(1).performClick();
        ActivityController<ImageViewPagerActivity> pager = Robolectric.buildActivity(ImageViewPagerActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().visible();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        pageOf(pager.get()).findViewById(R.id.to_edit_page_button).performClick();
        // The edit button finishes the pager and starts the editor; the same intent opens the
        // editor in both rounds.
        assertTrue(pager.get().isFinishing());
        Intent editing = Shadows.shadowOf(pager.get()).getNextStartedActivity();
        pager.pause().stop().destroy();
        ImageField photos = (ImageField) field("photos");
        // turned and cancelled, the photo stays; turned and saved, its file holds the turned photo
        for (boolean save : new boolean[]{false, true}) {
            ActivityController<ImageEditActivity> editor = Robolectric.buildActivity(ImageEditActivity.class, editing).setup().visible();
            editor.get().findViewById(R.id.edit_rotate).performClick();
            editor.get().findViewById(save ? R.id.edit_save : R.id.edit_cancel).performClick();
            assertTrue(editor.get().isFinishing());
            editor.pause().stop().destroy();
            Bitmap photo = BitmapFactory.decodeFile(photos.getImages().get(1).getLocalDirtyFilePath());
            // A quarter turn swaps width and height: the 640-pixel-wide photo is 480 wide once
            // saved turned, and stays 640 wide when cancelled.
            assertEquals(save ? 480 : 640, photo.getWidth());
        }
    }

    /** Opens the camera screen from a field's add icon, the camera allowed. */
    private ActivityController<CameraActivity> openCamera(View addIcon) throws InterruptedException {
        // The camera is allowed before the tap, so the add icon starts the camera screen instead
        // of asking.
        Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        addIcon.performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // the attachment field's chooser offers the camera screen beside the document picker
        if (Intent.ACTION_CHOOSER.equals(started.getAction())) started = (Intent) started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, started).setup().visible();
        // Gives the camera screen 500 ms to get ready before a shot.
        AppHost.settle(500);
        return camera;
    }

    /** Draws a stroke on the signature pad. */
    private static void draw(View pad) {
        long now = SystemClock.uptimeMillis();
        // Down at (10, 10), move to (60, 30), up at (120, 50), 40 ms in all: a stroke that leaves
        // the pad non-empty.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 120, 50, 0));
    }

    /** The pager's page on screen. */
    private static View pageOf(ImageViewPagerActivity pager) {
        ViewPager pages = pager.findViewById(R.id.image_pager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // The pager keeps neighbour pages as children; the page whose left edge equals the
            // scroll offset is the one on screen.
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) return pages.getChildAt(i);
        }
        throw new AssertionError("no page on screen");
    }

    /** Takes a photo on the camera screen that the add icon of a field opens, and keeps it (Ready). */
    private void takePhoto(View addIcon) throws InterruptedException {
        ActivityController<CameraActivity> camera = openCamera(addIcon);
        camera.get().findViewById(R.id.take_photo).performClick();
        // The shot gets a second before Ready keeps it.
        AppHost.settle(1_000);
        camera.get().findViewById(R.id.ready_btn).performClick();
        camera.pause().stop().destroy();
    }

    /** Sends the form through its quick menu's send action and its confirmation; returns the form sent. */
    private Form send() {
        EasysquareFloatingActionButton quickMenu = (EasysquareFloatingActionButton) findView(v -> v instanceof EasysquareFloatingActionButton);
        quickMenu.findViewById(R.id.quick_menu_button).performClick();
        idle();
        // Sending asks first; the positive button sends.
        Dialog confirmation = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirmation).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the form is sent under the new id that the app gives it
        return form();
    }

    /** Taps the toolbar menu's item with this id, as the toolbar or its overflow list does. */
    private void menu(int itemId) {
        // The item must exist and be handled, or the test fails here instead of later.
        assertTrue(menu(activity).performIdentifierAction(itemId, 0));
        idle();
    }

    private Form form() {
        // The form the current activity shows; after a rebuild it reads the new screen's form.
        return activity.formViewModel.getLiveData().getValue();
    }

    /** The form's element with this refname, as the edit session finds it. */
    private FormElement field(String refName) {
        // The first element with this refname, as found by the edit session of the current
        // activity.
        return activity.getEditSession().findFormElementByRefName(refName, true, null, false).get(0);
    }

    /** Types the text into the field's input and leaves it, as a user does; the field takes the text on leaving. */
    private void type(FormElementEditText input, String text) {
        // Focus is taken and then given up, since the field takes the text on leaving; idle then
        // lets the change reach the session.
        input.requestFocus();
        input.setText(text);
        input.clearFocus();
        idle();
    }

    private static List<String> selectedTitles(ChoiceField field) {
        List<String> selected = new ArrayList<>();
        for (Choice choice : field.getSelectedChoices()) selected.add(choice.getTitle());
        return selected;
    }

    private static boolean hasTitle(View view, String title) {
        TextView titleView = view.findViewById(R.id.title_text);
        // Views without a title_text child never match.
        return titleView != null && title.contentEquals(titleView.getText());
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A real down and up 50 ms apart reach the view's touch listeners, which performClick
        // would skip; both are at (1, 1), inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Waits with the screen drawn in between: view animations (the sheet's slides) move only while drawn. */
    private void idle() {
        // 360 × 640 pixels; ten rounds of 50 ms each, drawn after every round, make about 500 ms
        // in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            settle(50);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private TextView findText(String text) {
        // The first shown view with exactly this text, or null.
        List<TextView> found = findTexts(text);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<TextView> findTexts(String text) {
        List<TextView> found = new ArrayList<>();
        for (View view : allViews(activity.getWindow().getDecorView())) {
            // Only shown views whose whole text equals the given text count.
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
                found.add((TextView) view);
            }
        }
        return found;
    }

    private View findView(Predicate<View> condition) {
        for (View view : allViews(activity.getWindow().getDecorView())) {
            // The first shown match in tree order, the root before its children.
            if (view.isShown() && condition.test(view)) return view;
        }
        // A test that expects a view fails here rather than with a NullPointerException.
        throw new AssertionError("no such view on the form screen");
    }

    private static List<View> allViews(View root) {
        // Collects the root before its children, depth first, so callers see views in tree order.
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(allViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Waits through await so the looper's clock moves along; a wait longer than await's 15
        // seconds fails with "timed out".
        await(() -> System.currentTimeMillis() >= end);
    }

    private static void await(BooleanSupplier condition) {
        // The condition is tested before any step, so one that already holds costs no looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // the screen's clock moves with the time waited, so animations and delayed posts run
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
