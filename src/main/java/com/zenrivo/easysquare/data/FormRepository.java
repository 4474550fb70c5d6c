/*
 * Singleton that loads forms for the current account's service and publishes them to a
 * FormViewModel. getCachedForm reads only the service cache and just logs its failures. getForm
 * fetches a form and, for forms flagged shouldCache, stores a FormData record keyed by a
 * service/box/form path, both as a file and as a Room row. cleanObsoleteFormData, called after a
 * box list refresh, deletes stored form data the refreshed box no longer references and updates
 * each kept record's root ID.
 */
package com.zenrivo.easysquare.data;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;
import com.zenrivo.easysquare.viewmodel.FormViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class FormRepository {

    private static FormRepository instance;

    public static synchronized FormRepository getInstance() {
        if (instance == null) {
            instance = new FormRepository();
        }

        return instance;
    }

    public void getCachedForm(FormViewModel formViewModel, String serviceID, String formID) {
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account != null && serviceID != null && account.getService(serviceID) != null) {
            account.getService(serviceID).getFormFromCache(formID, new EsqService.FormReceivedCallback() {
                @Override
                public void onFormReceived(Form form) {
                    Timber.d("*** Form received from cache [ID: %s]", form.getId());
                    formViewModel.setLiveDataForm(form);
                }

                @Override
                public void onUrlFormReceived(UrlForm urlForm) {
                    Timber.d("*** Form url received from cache [ID: %s]", urlForm.getId());
                    formViewModel.setLiveDataUrlForm(urlForm);
                }

                @Override
                public void onError(String message) {
                    // Cache errors are only logged. The view model is not told, so it keeps its
                    // previous form.
                    Timber.e("*** Form received from cash error [ID: %s]", formID);
                }

                @Override
                public void onSyntaxError(String message) {
                    Timber.e("*** Form received from cash syntax error [ID: %s]", formID);
                }
            });
        }
    }

    public void getForm(final FormViewModel formViewModel, final String serviceID, final String boxID, final String formID, boolean isDeepJumpOrDeepLink, String deepType) {
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account != null && serviceID != null && account.getService(serviceID) != null) {
            // For example, service "s", box "b" and form "f" give "s/b/f" on a system whose
            // separator is "/". cleanObsoleteFormData compares against this same layout.
            final String path = serviceID + File.separator + boxID + File.separator + formID;
            account.getService(serviceID).getFormWithId(formID, new EsqService.FormReceivedCallback() {
                @Override
                public void onFormReceived(Form form) {
                    if (form != null) {
                        // Only forms flagged for caching are written. A null form skips this block
                        // but is still published below.
                        if(form.shouldCache) {
                            FormData formData = new FormData();
                            formData.setPath(path);
                            formData.setForm(form);
                            formData.setTimestamp();
                            formData.setOrigId(form.getOriginalId());
                            // The root ID starts as the requested form ID. cleanObsoleteFormData
                            // later rewrites it from the path.
                            formData.setRootId(formID);
                            formData.writeFormAsFile();
                            RoomInteractor interactor = new RoomInteractor(AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext()));
                            interactor.insertFormData(formData);
                        }
                    }
                    formViewModel.setLiveDataForm(form);
                }

                @Override
                public void onUrlFormReceived(UrlForm urlForm) {
                    formViewModel.setLiveDataUrlForm(urlForm);
                }

                @Override
                public void onError(String message) {
                    Timber.e(message);
                    // For a deep jump or deep link, the transition is logged and a placeholder
                    // form is published with a random "dummy_" ID, so each placeholder is
                    // distinct. Otherwise the error is shown and the current form is reloaded.
                    if (isDeepJumpOrDeepLink) { // deep link to dummy form on error
                        EsqLog.logPerformDeepTransition(deepType, path, "form");
                        Form dummyForm = new Form();
                        dummyForm.xmlId = "dummy_" + UUID.randomUUID().toString();
                        formViewModel.setLiveDataForm(dummyForm);
                    } else {
                        formViewModel.showError(message);
                        formViewModel.loadCurrentForm();
                    }

                }

                @Override
                public void onSyntaxError(String message) {
                    Timber.e(message);
                    formViewModel.showError(message);
                    // A syntax error clears both the published form and the form ID, unlike
                    // onError, which keeps them.
                    formViewModel.setLiveDataForm(null);
                    formViewModel.setFormID(null);
                }
            });
        }
    }

    public void cleanObsoleteFormData(BoxViewModel boxViewModel, Box newBox) {
        if (boxViewModel != null) {
            // A null box, for example when getBoxWithId found no match, leaves all stored data
            // untouched.
            if (newBox == null)
                return;

            AppDatabase db = AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext());
            List<FormHead> formHeads = new ArrayList<>(newBox.getForms());
            for (FormHead formHead : formHeads) {
                // Stored records are looked up by the form head's original ID, so every stored
                // variant of that form is checked.
                List<FormData> formDataList = db.formDataDao().getFormsByOrigId(formHead.getOriginalId());
                if (formDataList == null || formDataList.isEmpty())
                    continue;

                for (FormData formData : formDataList) {
                    // the last 36 characters of the path are the form id
                    String fileName = formData.getPath().substring(formData.getPath().length() - 36);
                    // A record is deleted, both its row and its file, only when the box no longer
                    // contains its ID and its path is not this form head's own service/box/form
                    // path. With service "s", box "b" and head "f", the record at "s/b/f" survives
                    // even if the box lacks its ID.
                    if (!newBox.contains(fileName)) {
                        if (!formData.getPath().equals(boxViewModel.serviceID + File.separator + newBox.getBoxid() + File.separator + formHead.getId())) {
                            db.formDataDao().deleteFormData(formData);
                            formData.deleteFormFile();
                            // Skips the root ID update for records that were just deleted.
                            continue;
                        }
                    }
                    if (formData.getRootId() == null || !formData.getRootId().equals(fileName)) {
                        formData.setRootId(fileName);
                        // The corrected root ID is written back through insertFormData.
                        db.formDataDao().insertFormData(formData);
                    }
                }
            }
        }
    }
}
