/*
 * Checks that forms and box lists stored in Room come back with their concrete types. A stored
 * form must keep its section and field classes and the type of its first action. A stored box list
 * must come back equal to the original when BoxListViewModel loads it offline. Writes through
 * RoomInteractor and BoxListRepository finish later, so each test polls with AppHost.settleUntil
 * before reading. AppHost.endProcess runs after each test.
 */
package com.zenrivo.easysquare.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.test.core.app.ApplicationProvider;

import com.zenrivo.easysquare.AppHost;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.BoxListRepository;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor;
import com.zenrivo.easysquare.viewmodel.BoxListViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomStorageTest {

    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    /**
     * Flattens the sheet into an ordered list of simple class names, each section followed by its
     * fields. For example, one section holding two fields gives three names, the section's first.
     */
    private static List<String> fieldClasses(Form form) {
        List<String> classes = new ArrayList<>();
        for (Section section : form.getSheet().getSections()) {
            classes.add(section.getClass().getSimpleName());
            for (Field field : section.getSubElements()) {
                classes.add(field.getClass().getSimpleName());
            }
        }
        return classes;
    }

    @Test
    public void aStoredFormComesBackWithItsFieldAndActionTypes() throws Exception {
        String xml;
        try (InputStream in = getClass().getResourceAsStream("/stubserver/forms/letter.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The form is read with false as the third argument and is not prepared, unlike in
        // FormXmlTest.
        Form form = EasysquareApplication.getSerializer().read(Form.class, xml, false);
        FormData formData = new FormData();
        // The path is the row's key; the same string is used for the lookups below.
        formData.setPath("fsc/b1/letter");
        formData.setForm(form);

        AppDatabase db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext());
        new RoomInteractor(db).insertFormData(formData);
        // Polls for up to 5000 ms until the row exists.
        AppHost.settleUntil(() -> db.formDataDao().getFormDataById("fsc/b1/letter") != null, 5_000);

        Form back = db.formDataDao().getFormDataById("fsc/b1/letter").loadForm();
        assertNotNull(back);
        // Comparing class names per element catches any field that comes back as a different
        // class.
        assertEquals(fieldClasses(form), fieldClasses(back));
        // The first action's type must come back as ServerActionType itself, not as another class.
        assertEquals(ServerActionType.class, back.getActions().get(0).getType().getClass());
    }

    @Test
    public void aStoredBoxListComesBackOfflineWithItsBoxesAndActionTypes() throws Exception {
        // The inline box list has one section holding one box, which carries an openurl action and
        // one formhead.
        Boxlist boxlist = EasysquareApplication.getSerializer().read(Boxlist.class,
                "<boxlist serviceTitle=\"Formulare\"><section><box boxid=\"inbox\" title=\"Eingang\">"
                        + "<action id=\"web\"><openurl url=\"https://example.com/help\"/></action><formhead id=\"f1\" title=\"Brief\"/>"
                        + "</box></section></boxlist>", false);

        // The box list is saved under the id "forms", the same id the view model is given below.
        BoxListRepository.getInstance().saveBoxListToRoom(boxlist, "forms");
        AppDatabase db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext());
        AppHost.settleUntil(() -> db.boxListDataDao().getBoxListDataById("forms") != null, 5_000);

        BoxListViewModel viewModel = new BoxListViewModel("forms");
        // The value is read right after the call, so the view model must fill its LiveData before
        // returning; equality relies on Boxlist.equals.
        viewModel.startBoxListCall(false, false);
        assertEquals(boxlist, viewModel.getLiveData().getValue());
    }
}
