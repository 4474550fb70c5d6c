/*
 * Copies the session's parent form by writing it with the app serializer and reading it back. It
 * then flattens the copy's sheet tree into one section list, gives the copy a new id, writes it as
 * a file and inserts a Room row. Any exception along the way is logged and yields null instead of
 * an id.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor;
import com.zenrivo.easysquare.util.Utils;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Makes the summary of a form: a flat copy (the sections of every sub-sheet on the one sheet) of
 * the form as it is now, stored under the summary key "smy/<service>/<id>" that FormViewModel
 * loads in summary mode. With an element given, the summary ends with that element's section.
 */
public class FormSummaryFactory {

    public enum FormSummaryState {
        NONE(0), SHORT(1), LONG(2);

        private final int value;

        FormSummaryState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * SHORT and LONG swap with each other; NONE stays NONE.
         */
        public FormSummaryState getOppositeState() {
            return this == LONG ? SHORT : this == SHORT ? LONG : NONE;
        }

        /**
         * Only LONG gets the long title; SHORT and NONE both get the short one.
         */
        public int getActionTitle() {
            return this == LONG ? R.string.form_summary_long : R.string.form_summary_short;
        }
    }

    private final FormEditSession editSession;
    /**
     * Null means the summary runs to the end of the form.
     */
    private final FormElement lastElement;

    public FormSummaryFactory(FormEditSession editSession, FormElement lastElement) {
        this.editSession = editSession;
        this.lastElement = lastElement;
    }

    /**
     * @return the id of the stored summary form, or null when it could not be made
     */
    public String createFlatDuplicate() {
        try {
            StringWriter xml = new StringWriter();
            EasysquareApplication.getSerializer().write(editSession.getParentForm(), xml);
            Form summary = EasysquareApplication.getSerializer().read(Form.class, xml.toString());
            summary.prepareData();
            // The id is taken from the session's element but searched for in the copy, so matching
            // depends on the round trip keeping element ids.
            String lastId = lastElement == null ? null : lastElement.getId();
            List<Section> flat = new ArrayList<>();
            flatten(summary.getSheet(), flat, lastId);
            // The sheet keeps its own list object. The sections in flat are the same objects that
            // were just cleared, now in flattened order.
            summary.getSheet().getSections().clear();
            summary.getSheet().getSections().addAll(flat);
            summary.setId(Utils.createUUID());

            FormData formData = new FormData();
            formData.setForm(summary);
            // For service 7 and summary id abc, the path is smy/7/abc where the separator is a
            // slash.
            formData.setPath("smy" + File.separator + editSession.getServiceId() + File.separator + summary.getId());
            formData.setOrigId(summary.getOriginalId());
            formData.setTimestamp();
            // The file is written before the row is inserted, so a failure while writing skips the
            // insert.
            formData.writeFormAsFile();
            new RoomInteractor(AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext()))
                    .insertFormData(formData);
            return summary.getId();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Adds the sections of the sheet, each followed by the sections of its sub-sheets; returns
     * true once the section holding the element with lastId is added.
     */
    private static boolean flatten(Sheet sheet, List<Section> flat, String lastId) {
        // Example: sections A (holding sub-sheet S with sections S1 and S2) and B give A, S1, S2,
        // B. With lastId found only in S1, the walk stops after A, S1.
        for (Section section : sheet.getSections()) {
            flat.add(section);
            boolean last = lastId != null && section.findElementByXmlId(lastId, false) != null;
            // Iterates over a copy because each sub-sheet is removed from its section inside the
            // loop, so a sub-sheet never appears both nested and flattened.
            for (Field field : new ArrayList<>(section.getSubElements())) {
                if (field instanceof Sheet) {
                    section.getSubElements().remove(field);
                    if (flatten((Sheet) field, flat, lastId)) {
                        return true;
                    }
                }
            }
            // The section holding the element still gets its sub-sheets' sections added before the
            // walk stops.
            if (last) {
                return true;
            }
        }
        return false;
    }
}
