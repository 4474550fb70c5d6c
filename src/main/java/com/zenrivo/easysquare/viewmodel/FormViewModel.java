/*
 * Loads one form for FormActivity, identified by service, box and form id or by a summary state,
 * and publishes it either as a Form or as a UrlForm through two LiveData that clear each other.
 * init stores the ids and, unless an edit script is resumed, looks up the Room FormData row and
 * notes whether its file exists. startFormCall then chooses between FormRepository (server or a
 * search of all cached forms) and loading the held row on a background thread. setLiveDataForm
 * opens a FormEditSession for each non-null form, deletes or resumes its edit script at most once,
 * and prepares the form before publishing. storeCurrentFormToDb writes the current form back as a
 * file plus a Room row, and static helpers delete rows by original id or by path.
 */
package com.zenrivo.easysquare.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.FormRepository;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.database.data.NotificationData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.sheet.SheetRecyclerViewAdapter;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * ViewModel to provide the loaded form
 */

public class FormViewModel extends ViewModel {

    private final MutableLiveData<Form> liveDataForm = new MutableLiveData<>();
    private final MutableLiveData<UrlForm> liveDataUrlForm = new MutableLiveData<>();
    /**
     * True once a Room row for the current key is found with an existing file, or after
     * storeCurrentFormToDb; while online it decides whether startFormCall contacts the server.
     */
    private boolean inCache = false;

    private String serviceID, boxID;
    public String formID;
    private FormActivity context;
    /**
     * Row for the last looked-up or stored key; loadFormFromRoom reuses it when its path matches
     * the new key.
     */
    private FormData resultFromRoom;
    private FormEditSession formEditSession;
    /**
     * One-shot flags consumed by the next non-null setLiveDataForm and then cleared.
     */
    private boolean deleteEditScript, resumeEditScript;

    public EsqFieldViewGroup permissionListener;
    public FormHead formHead;
    public boolean isFormInBox;
    public String formIdToCheckForScroll;
    public String scrollToUUID;

    public FormSummaryFactory.FormSummaryState summaryState;

    public ArrayList<String> subElementList = new ArrayList<>();
    public ArrayList<String> choiceNavList = new ArrayList<>();
    public ArrayList<String> topSeparatorList = new ArrayList<>();
    public ArrayList<String> leftSeparatorList = new ArrayList<>();
    public ArrayList<Integer> spanList = new ArrayList<>();

    public FormElement currentParent;
    public SheetRecyclerViewAdapter adapter;
    public String errorMessage;

    public boolean isInit = false;

    public boolean isDeepJumpOrDeepLink = false; // this to recognize if user is navigating to a deep page
    /**
     * Passed together with isDeepJumpOrDeepLink to FormRepository.getForm when the form is fetched
     * from the server.
     */
    public String deepType = "";

    /**
     * Initializing form
     */
    public void init(FormActivity context, String serviceID, String boxID, String formID, FormHead fh, boolean deleteEditScript, boolean resumeEditScript, FormSummaryFactory.FormSummaryState summaryState) {
        this.context = context;
        this.serviceID = serviceID;
        this.boxID = boxID;
        this.formID = formID;
        this.deleteEditScript = deleteEditScript;
        this.resumeEditScript = resumeEditScript;

        // A null state is normalized to NONE, so buildFormKey uses the service/box form of the
        // key.
        if (summaryState == null)
            summaryState = FormSummaryFactory.FormSummaryState.NONE;
        this.summaryState = summaryState;

        this.formHead = fh;

        // When resuming an edit script the Room lookup is skipped, so inCache and resultFromRoom
        // keep their previous values.
        if (!resumeEditScript) {
            loadFormFromRoom();
        }

        this.isInit = true;
    }

    /**
     * loading form from room
     */
    private void loadFormFromRoom() {
        // Reset first so that a missing id, or a row without a file, leaves the form uncached.
        inCache = false;
        if (serviceID != null && boxID != null && formID != null) {
            String path = buildFormKey(serviceID, boxID, formID, summaryState);
            // Room is queried only when the key changed; a repeated init for the same form reuses
            // the held row.
            if (resultFromRoom == null || path.equals(resultFromRoom.getPath()) == false) {
                resultFromRoom = null;
                AppDatabase roomDb = AppDatabase.getInstance(context.getApplicationContext());
                // A notification row for the service/box/form path is inserted before the lookup;
                // it always uses the box path, even when a summary state is set.
                NotificationData notData = new NotificationData(serviceID + File.separator + boxID + File.separator + formID, true, true, 0, 0,true);
                roomDb.notificationsDao().insertSingle(notData);

                if (formHead != null) {
                    // With a form head, the first row matching its original and root id wins; only
                    // when none exists is the plain box key (state NONE) tried, regardless of
                    // summaryState.
                    List<FormData> firstResultFromRoom = roomDb.formDataDao().getFormsByOrigAndRootId(formHead.getOriginalId(), formHead.getId());
                    if (firstResultFromRoom != null && firstResultFromRoom.size() > 0) {
                        resultFromRoom = firstResultFromRoom.get(0);
                    } else {
                        resultFromRoom = roomDb.formDataDao().getFormDataById(buildFormKey(serviceID, boxID, formID, FormSummaryFactory.FormSummaryState.NONE));
                    }
                } else {
                    resultFromRoom = roomDb.formDataDao().getFormDataById(path);
                }

            }
            // A row whose file is missing is still held, so loadCurrentForm will try it, but
            // startFormCall treats the form as uncached.
            if (resultFromRoom != null && resultFromRoom.fileExists())
                inCache = true;
        }
    }

    /**
     * @param serviceID - service ID
     * @param boxID     - Box ID (not used if a summary state is set)
     * @param formID    - Form ID
     * @param summaryState - summary state of the form
     * @return Path-key
     */
    private String buildFormKey(String serviceID, String boxID, String formID, FormSummaryFactory.FormSummaryState summaryState) {
        // Example: service S, box B and form F with "/" as separator give S/B/F for state NONE and
        // smy/S/F for any other state.
        String ret = "";
        if (summaryState != FormSummaryFactory.FormSummaryState.NONE)
            ret = "smy" + File.separator + serviceID;
        else
            ret = serviceID + File.separator + boxID;
        return ret + File.separator + formID;
    }

    /**
     * True only when the adapter's first field is a Section whose parent has no parent itself.
     */
    public boolean isRootSheet() {
        if (adapter != null) {
            Field current = adapter.getFirstField();
            if (current != null && current instanceof Section) {
                FormElement parent = current.getParent();
                if (parent != null && parent.getParent() == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * setting activity context
     */
    public void setContext(FormActivity context) {
        this.context = context;
    }

    /**
     * loading form from db,
     * if it is not yet in db, false is returned
     */
    public boolean loadCurrentForm() {
        // Returns true as soon as a row is held; the form arrives later. It is loaded on a new
        // single-thread executor and posted back to the UI thread because setLiveDataForm uses
        // setValue.
        boolean ret = false;
        if (resultFromRoom != null) {
            ret = true;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // The FormData is built from the held row when the task runs, and the form is
                // loaded from it off the main thread.
                final FormData localResultFromRoom = new FormData(resultFromRoom);
                context.runOnUiThread(() -> setLiveDataForm(localResultFromRoom.loadForm()));
            });
        }
        return ret;
    }

    /**
     * storing current form to db
     */
    public void storeCurrentFormToDb() {
        // Only a published form with an id is stored; the key uses the form's own id rather than
        // formID, and the root id comes from the form head when there is one.
        Form form = getLiveData().getValue();
        if (form != null && form.getId() != null) {
            resultFromRoom = new FormData();
            resultFromRoom.setForm(form);
            resultFromRoom.setPath(buildFormKey(serviceID, boxID, form.getId(), summaryState));
            resultFromRoom.setOrigId(form.getOriginalId());
            resultFromRoom.setTimestamp();
            resultFromRoom.setRootId(formHead != null ? formHead.getId() : null);
            // Marked cached at once, so a following startFormCall while online loads from the db
            // path.
            inCache = true;

            // The file write comes before the Room insert, both using a separate FormData built
            // from the held row.
            FormData localResultFromRoom = new FormData(resultFromRoom);
            localResultFromRoom.writeFormAsFile();
            RoomInteractor ri = new RoomInteractor(AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext()));
            ri.insertFormData(localResultFromRoom);
        }
    }

    /**
     * deletes from db
     */
    public static void deleteFormFromDB(TransactionInfo transactionInfo) {
        AppDatabase roomDb = AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext());
        // Runs on the calling thread: of all rows sharing the transaction's original id, each
        // whose path ends with newId, compared over the last 36 characters, is deleted.
        List<FormData> firstResultFromRoom = roomDb.formDataDao().getFormsByOrigId(transactionInfo.originalId);
        if (firstResultFromRoom != null && firstResultFromRoom.isEmpty() == false) {
            for (FormData fd : firstResultFromRoom) {
                int length = fd.getPath().length();
                String id = fd.getPath().substring(length - 36);
                if (id.equals(transactionInfo.newId)) { // found...
                    roomDb.formDataDao().deleteFormData(fd);
                }
            }
        }
    }

    /**
     * removing form from db
     */
    public void deleteFormFromDB(String formIDToDelete) {
        // Uses this model's service and box, so it only matches rows whose key was built with
        // state NONE.
        deleteFormFromDB(this.serviceID, this.boxID, formIDToDelete);
    }

    public static void deleteFormFromDB(final String serviceID, final String boxID, final String formIDToDelete) {
        // Deletion runs asynchronously on a new single-thread executor; a missing row is only
        // logged.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            AppDatabase roomDb = AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext());
            FormData firstResultFromRoom = roomDb.formDataDao().getFormDataById(serviceID + File.separator + boxID + File.separator + formIDToDelete);
            if (firstResultFromRoom != null) {
                roomDb.formDataDao().deleteFormData(firstResultFromRoom);
            } else {
                Timber.e("***** Form to Delete not Found!");
            }
        });
    }

    /**
     * communicating with repository to load form from server or db
     * if no connectivity, tries to load form from db, if this fails, searches through all forms
     * @param hasConnectivity whether there is a connection to the server
     */
    public void startFormCall(boolean hasConnectivity) {
        // Test mode always fetches from the server. Example: online and uncached calls getForm;
        // offline loads the held row or, when none is held, has getCachedForm search by service
        // and form id; online and cached loads the held row.
        if((hasConnectivity && inCache == false) || AppConstants.isIsTesting()) {
            // no cached data for current form -> retrieve form from server
            FormRepository.getInstance().getForm(this, serviceID, boxID, formID, isDeepJumpOrDeepLink, deepType);
        } else if (!hasConnectivity) {
            // no internet connectivity -> retrieve form from db
            if (loadCurrentForm() == false) {
                FormRepository.getInstance().getCachedForm(this, serviceID, formID); // retrieving form by searching whole db
            }
        } else {
            // retrieve form from db
            loadCurrentForm();
        }
    }

    /**
     * communicating with the service to post an open form event
     */
    public void informServerAboutOpenForm() {
        // The open event is sent only when an account exists, formID is set and the account
        // returns a service for serviceID.
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account != null && this.formID != null) {
            EsqService service = account.getService(serviceID);
            if(service != null) {
                service.informServerAboutOpenForm(account, formID);
            }
        }
    }

    /**
     * returning form data which has been loaded
     *
     * @return an observable object of the form data
     */
    public MutableLiveData<Form> getLiveData() {
        return this.liveDataForm;
    }

    public void setLiveDataForm(Form form) {
        // A null form clears only the Form value and leaves the UrlForm untouched, which lets
        // setLiveDataUrlForm use this call to clear the form.
        if(form == null) {
            this.liveDataForm.setValue(null);
            return;
        }

        // Publishing a Form clears any UrlForm, and a non-null UrlForm clears the Form, so through
        // these setters observers see at most one of the two.
        this.liveDataUrlForm.setValue(null);
        // Each loaded form gets a new edit session; its id is also written to the static
        // ImageField.sessionID, so the last loaded form's session applies to every ImageField.
        this.formEditSession = EditSessionProvider.getInstance().createFormEditSession(context, this.formHead, form, true);
        this.formEditSession.setBoxID(boxID);

        ImageField.sessionID = formEditSession.getSessionId();

        // Clearing the flag after use means a later reload of the same form does not delete the
        // script again; resumeEditScript is handled the same way below.
        if (deleteEditScript) {
            formEditSession.deleteEditScript();
            deleteEditScript = false;
        }

        // The script is resumed only after prepareData and setDirty, right before observers
        // receive the form.
        form.prepareData();
        // Drops results computed before this session existed (the form load logs the sheet's title).
        if (form.getSheet() != null) form.getSheet().setDirty();
        if (resumeEditScript) {
            resumeEditScript = false;
            formEditSession.resumeEditScript();
        }
        this.liveDataForm.setValue(form);
    }

    /**
     * returning loaded urlForm
     *
     * @return an observable object of the form data as URL-Form!
     */
    public LiveData<UrlForm> getUrlFormLiveData() {
        return this.liveDataUrlForm;
    }

    /**
     * A non-null UrlForm clears the Form value; setting null here leaves any Form in place.
     */
    public void setLiveDataUrlForm(UrlForm form) {
        this.liveDataUrlForm.setValue(form);

        if(form != null) {
            setLiveDataForm(null);
        }
    }

    public String getSessionID() {
        if(this.formEditSession != null)
            return this.formEditSession.getSessionId();

        return null;
    }

    public FormEditSession getFormEditSession() {
        return formEditSession;
    }

    public String getBoxID() {
        return boxID;
    }

    /**
     * Looks at the activity's box view model; false when no form with an id is published or the
     * box list is unset.
     */
    public boolean doesBoxContainForm() {
        if (this.liveDataForm.getValue() != null && this.liveDataForm.getValue().getId() != null) {
            if (context.boxViewModel.boxLiveData.getValue() != null) {
                return context.boxViewModel.boxLiveData.getValue().contains(this.liveDataForm.getValue().getId());
            }
        }

        return false;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    /**
     * Only stores the message; nothing is published to observers.
     */
    public void showError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Ends and drops the edit session, so getSessionID returns null until the next form is
     * published.
     */
    public void resetForm() {
        if(formEditSession != null) {
            formEditSession.reset();
            formEditSession = null;
        }
    }

}
