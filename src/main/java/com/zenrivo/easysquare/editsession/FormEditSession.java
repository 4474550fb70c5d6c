/*
 * Keeps one editing session over a form: it walks the form's sheet, section and field tree once
 * and indexes every element by uuid, every choice by uuid, image fields by uid and elements by ref
 * name, and stamps each element with an edit-script path. Edits arrive through fieldValueEdited or
 * fieldValueEditedWithoutSave plus saveEditSession; they are handed to the EditScriptManager, get
 * modification metadata, mark the sheet dirty and are passed to the registered listeners. The
 * factories must build the EditScriptManager before setParentForm runs, because paths are only
 * registered with it while indexing. On saving, dirty image, attachment and audio resources are
 * pushed through the ResourceManager; on closing, canCloseForm picks the confirmation the user
 * must give before the close or read-confirmation actions run.
 */
package com.zenrivo.easysquare.editsession;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.jobs.SaveResourceJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.CloseFormActionType;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditCopySection;
import com.zenrivo.easysquare.data.editscript.EditRemoveSection;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.ChoicesCatalog;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.editsession.exceptions.ElementNotFoundException;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * All lookup tables belong to this session and describe the form held in parentForm; they stay
 * valid until reIndexParentForm clears and rebuilds them.
 */
public class FormEditSession implements EditSession {

    //This is an uuid which will be held constant through the lifetime of the
    // editSession.
    private final String sessionId = Utils.createUUID();

    private LocationManager locationManager;
    private final String serviceId;
    private ESQAccountManager accountManager;
    private ResourceManager resourceManager;

    /**
     * Box whose actions are searched for close and read-confirmation actions when the form itself
     * does not supply them; stays null unless setBoxID is called.
     */
    private String boxID;

    private Form parentForm;
    /**
     * Becomes true on any edit or when a cached form is dirty on load; only reset, resetEdited and
     * nothing in setParentForm can turn it back to false.
     */
    private boolean isCurrentFormEdited;
    private ActionExecutor actionExecutor;
    private EditScriptManager scriptManager;
    /**
     * Maps uuid to every sheet, section and field of the form tree, including nested sheets and
     * sections.
     */
    private Map<String, FormElement> formElementLookupTable = new ConcurrentHashMap<>();
    private Map<String, Choice> choicesLookupTable = new ConcurrentHashMap<>();
    /**
     * Cache of ref-name searches for names that are not unique, keyed by the hash from
     * getCacheKey; each entry holds the result list of one search.
     */
    private SparseArray<List<FormElement>> redundantRefNameLookUpTable = new SparseArray<>();
    /**
     * Holds ref names seen exactly once while indexing, mapped to their element.
     */
    private HashMap<String, FormElement> uniqueRefNameLookUpTable = new HashMap<>();
    /**
     * Filled only with ImageFields that have a non-null uid.
     */
    private HashMap<String, Field> uidLookUpTable = new HashMap<>();
    /**
     * Ref names seen at least twice; they are kept out of uniqueRefNameLookUpTable for the rest of
     * the indexing pass.
     */
    private HashSet<String> redundantRefNames = new HashSet<>();
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean saveAbortable;
    private boolean showInValidIcon;

    private FormListenerManager currentFormListenerManager = new FormListenerManager();

    //<editor-fold desc="Factory methods" defaultstate="collapsed">
    private FormEditSession(String serviceId) {

        // Sets only the managers and flags; the factories fill in the action executor, location
        // manager and edit script manager afterwards.
        this.accountManager = ESQAccountManager.getInstance();
        this.resourceManager = ResourceManager.getInstance();
        this.isCurrentFormEdited = false;
        this.saveAbortable = false;
        this.serviceId = serviceId;
    }

    /**
     * This constructor assigns no action executor, location manager or edit script manager, so
     * indexing sets paths on elements without registering them anywhere and location recording is
     * skipped.
     */
    public FormEditSession(Form form,
                           String serviceId,
                           ResourceManager resourceManagerWithJobExecutor,
                           ESQAccountManager accountManager,
                           boolean isMergedForm) {

        this.resourceManager = resourceManagerWithJobExecutor;
        this.accountManager = accountManager;
        this.saveAbortable = false;
        this.serviceId = serviceId;
        setParentForm(form, isMergedForm);
    }

    /**
     * Order matters: inject, then the EditScriptManager, then setParentForm, so that every element
     * indexed in setParentForm is registered with the script manager.
     */
    public static FormEditSession withForm(
            Form form,
            String serviceId,
            final boolean sessionIsCachedForm) {
        FormEditSession session = new FormEditSession(serviceId);
        session.accountManager = ESQAccountManager.getInstance();

        session.resourceManager = ResourceManager.getInstance();

        session.inject();
        session.scriptManager = new EditScriptManager(
                form.getId(),
                session.accountManager.getCurrentAccount(),
                session);
        session.setParentForm(form, sessionIsCachedForm);
        return session;
    }

    /**
     * Same order as withForm, but the service id, form id and account come from the activity's
     * view models instead of the form, and the executor is tied to the activity and form head.
     */
    public static FormEditSession withActivityContext(
            FormActivity context,
            FormHead formHead,
            Form form,
            final boolean sessionIsCachedForm) {

        FormEditSession session = new FormEditSession(context.boxViewModel.serviceID);
        session.accountManager = ESQAccountManager.getInstance();

        session.resourceManager = ResourceManager.getInstance();

        session.inject(context, formHead);
        session.scriptManager = new EditScriptManager(context.formViewModel.formID,
                context.mainViewModel.getAccountManager().getCurrentAccount(), session);
        session.setParentForm(form, sessionIsCachedForm);
        return session;
    }

    /**
     * Builds an executor without an activity context; no form head is set, so canCloseForm never
     * asks for read confirmation in this mode.
     */
    private void inject() {
        actionExecutor = new ActionExecutorImpl(this);

        locationManager = (LocationManager) EasysquareApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The form head given here is what canCloseForm and closeFormAndPerformActions read for the
     * read-confirmation flag.
     */
    private void inject(FormActivity context, FormHead formHead) {
        actionExecutor = new ActionExecutorImpl(context, this);
        actionExecutor.setFormHead(formHead);
        locationManager = (LocationManager) EasysquareApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }
    //</editor-fold>

    //<editor-fold desc="PublicMethods" defaultstate="collapsed">
    public String getBoxID() {
        return boxID;
    }

    public boolean isSaveAbortable() {
        return saveAbortable;
    }

    public void setSaveAbortable(boolean abortable) {
        saveAbortable = abortable;
    }

    public void setBoxID(String boxID) {
        this.boxID = boxID;
    }

    /**
     * Yields null when there is no account manager, no current account or no service for
     * serviceId.
     */
    public String getCurrentXuClass() {
        String xsuClass = null;
        ESQAccountManager manager = this.accountManager;
        if (manager != null) {
            ESQAccount account = manager.getCurrentAccount();
            EsqService service = account != null ? account.getService(serviceId) : null;
            if (service != null) {
                xsuClass = account.getService(serviceId).getXuClass();
            }
        }
        return xsuClass;
    }

    @Override
    public void addSessionListener(
            EditSessionListener editSessionListener) {
        currentFormListenerManager.addModelChangedListener(editSessionListener);
    }


    @Override
    public void removeSessionListener(
            EditSessionListener editSessionListener) {
        currentFormListenerManager.removeModelChangedListener(editSessionListener);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public Form getParentForm() {
        return parentForm;
    }

    /**
     * Only notifies the listeners; writing the edit script happens elsewhere.
     */
    @Override
    public void saveForm() {
        currentFormListenerManager.updateListenersOnSaveFormAction();
    }

    @Override
    public ActionExecutor actionExecutor() {
        return actionExecutor;
    }

    @Override
    public boolean isCurrentFormEdited() {
        return isCurrentFormEdited;
    }


    @Override
    public void deleteEditScript() {
        scriptManager.deleteEditScript();
    }

    @Override
    public boolean hasOpenEditScript() {
        return scriptManager.hasOpenEditScript();
    }

    @Override
    public void resumeEditScript() {
        scriptManager.resumeEditScript();
    }

    /**
     * Every table, including the ref-name search cache, is cleared first because the rebuilt tree
     * may hold other elements at other paths; passing false means no resources are reloaded and
     * the edited flag is left as it is.
     */
    @Override
    public void reIndexParentForm() {
        formElementLookupTable.clear();
        choicesLookupTable.clear();
        redundantRefNameLookUpTable.clear();
        uniqueRefNameLookUpTable.clear();
        redundantRefNames.clear();
        uidLookUpTable.clear();
        setParentForm(parentForm, false);
        createExpressionInitialState();
    }

    /**
     * A null editChange still marks the form edited, updates modification metadata and notifies
     * listeners, but writes nothing to the edit script.
     */
    @Override
    public void fieldValueEdited(final Field field,
                                 final EditChange editChange) {
        isCurrentFormEdited = true;
        if (editChange != null) {
            scriptManager.addEdit(
                    field,
                    editChange,
                    locationManager);
        }
        updateModificationRecordingForField(field);
        parentForm.getSheet().setDirty();
        // Removing or copying a section changes the tree's structure, so those two change types
        // ask listeners for a full update instead of a single-element one.
        updateListenersFieldEdited(field,
                editChange instanceof EditRemoveSection || editChange instanceof EditCopySection);
    }

    /**
     * Records the edit only; modification metadata, the dirty flag and listener updates are left
     * to a later saveEditSession call for the same field.
     */
    @Override
    public void fieldValueEditedWithoutSave(Field field, EditChange editChange) {
        isCurrentFormEdited = true;

        if (editChange != null) {
            scriptManager.addEditWithoutSave(
                    field,
                    editChange,
                    locationManager);
        }

    }

    /**
     * Finishes edits made with fieldValueEditedWithoutSave: saves the script, then does the same
     * metadata, dirty and listener steps as fieldValueEdited.
     */
    @Override
    public void saveEditSession(Field field) {

        scriptManager.saveEditScript();
        updateModificationRecordingForField(field);
        parentForm.getSheet().setDirty();
        updateListenersFieldEdited(field, false);
    }


    /**
     * Triggers a single-element update so views redraw the field without any edit being recorded.
     */
    public void onRequestRedrawOf(final Field resultField) {
        updateListenersFieldEdited(resultField, false);
    }

    /**
     * Throws ElementNotFoundException for unknown uuids instead of returning null; a null uuid
     * makes the ConcurrentHashMap throw NullPointerException.
     */
    @Override
    public FormElement getFormElementWithUUID(String uuid) {
        if (!formElementLookupTable.containsKey(uuid)) {
            throw new ElementNotFoundException("FormElement with uuid = " + uuid + "not found");
        }
        return formElementLookupTable.get(uuid);
    }

    @Override
    public Choice getChoiceWithUUID(String uuid) {
        if (!choicesLookupTable.containsKey(uuid)) {
            throw new ElementNotFoundException("Choice with uuid = " + uuid + "not found");
        }
        return choicesLookupTable.get(uuid);
    }

    /**
     * Returns null for any uid that is not on an indexed ImageField.
     */
    @Override
    public Field getSourceWithUID(String sourceUID) {
        return uidLookUpTable.get(sourceUID);
    }

    /**
     * Walks every indexed element and hands each image, attachment or audio field to the matching
     * ResourceManager sync call; fields are skipped while there is no current account.
     */
    public void synchronizeDirtyResources(TransactionInfo transactionInfo,
                                          SaveResourceJob.ResourceSavedCallback callback) {
        for (String key : formElementLookupTable.keySet()) {
            FormElement element = formElementLookupTable.get(key);
            if (element instanceof ImageField) {
                if (this.accountManager.getCurrentAccount() != null) {
                    resourceManager.synchronizeDirtyImagesForImageField(this.accountManager.getCurrentAccount(),
                            (ImageField) element,
                            serviceId,
                            transactionInfo,
                            callback);
                }
            }
            if (element instanceof AttachmentField) {
                if (this.accountManager.getCurrentAccount() != null) {
                    resourceManager.synchronizeDirtyImagesForAttachmentField(this.accountManager.getCurrentAccount(),
                            (AttachmentField) element,
                            serviceId,
                            transactionInfo,
                            callback);

                }
            }
            if (element instanceof AudioField) {
                if (this.accountManager.getCurrentAccount() != null) {
                    resourceManager.synchronizeDirtyAudiosForAudioField(this.accountManager.getCurrentAccount(),
                            (AudioField) element,
                            serviceId,
                            transactionInfo,
                            callback);

                }
            }
        }

        // Only when the transaction's dirty item trash holds entries after the loop is the
        // service's pending transactions journal updated.
        if (transactionInfo.getDirtyItemTrash().size() > 0) {
            ESQAccountManager accountManager = this.accountManager;
            if (accountManager != null && accountManager.getCurrentAccount() != null) {
                EsqService service = this.accountManager.getCurrentAccount().getService(serviceId);
                if (service != null && service.getPendingTransactionsJournal() != null) {
                    service.getPendingTransactionsJournal().updateJournal();
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="InternalMethods" defaultstate="collapsed">
    private void setParentForm(Form parentForm, boolean sessionIsCachedForm) {
        // The edited flag is ORed with its old value, so a flag already true stays true; for
        // example a dirty form loaded with sessionIsCachedForm false leaves a false flag false.
        this.parentForm = parentForm;
        isCurrentFormEdited = parentForm.isDirty() && sessionIsCachedForm || isCurrentFormEdited;
        // add form and create lookup table
        addSheetToLookupTable(parentForm.getSheet(), "/0", sessionIsCachedForm);

        ESQAccountManager accountManager = this.accountManager;
        if (accountManager != null && accountManager.getCurrentAccount() != null) {
            EsqService service = accountManager.getCurrentAccount().getService(serviceId);
            if (service != null && service.getPendingTransactionsJournal() != null) {

                // A null or false result leaves the queue untouched; only a true result tries to
                // reset the fastlane.
                Boolean res = service.getPendingTransactionsJournal().setFormFullyPrepared(parentForm);

                if (res != null && res) {
                    //the form is fully prepared, reset the fastlane if the queue is empty
                    service.getQueueController().resetFastlaneIfEmpty();
                }

            }
        }
    }

    /**
     * Marks the sheet dirty before recalculating so every expression is evaluated from the freshly
     * indexed state.
     */
    void createExpressionInitialState() {
        parentForm.getSheet().setDirty();
        parentForm.getSheet().calculateAllExpressions();
    }

    private void updateModificationRecordingForField(Field field) {

        // NONE returns before anything is counted or stamped.
        Field.ModificationRecordingType modificationRecording = field.getModificationRecording();
        if (modificationRecording == Field.ModificationRecordingType.NONE) {
            return;
        }

        // modification count
        field.setModificationCount(field.getModificationCount() + 1);

        // Without a current account the previous username stays on the field while count and
        // timestamp still change.
        if (accountManager.getCurrentAccount() != null){
            field.setModificationUsername(accountManager.getCurrentAccount().getUsername());
        }

        // modification date & time
        field.setModificationTimestamp( EasysquareDateFormatter.getUtcTimestamp());

        // Location is recorded only if the type is not EXCLUDE_LOCATION, a location manager
        // exists, the useLocation resource is true, and the type is ALL or TRUE; any other type
        // gets no position.
        if (modificationRecording != Field.ModificationRecordingType.EXCLUDE_LOCATION &&
                locationManager != null && EasysquareApplication.getInstance().getResources().getBoolean(R.bool.useLocation)){

            if (modificationRecording == Field.ModificationRecordingType.ALL ||
                    modificationRecording == Field.ModificationRecordingType.TRUE){

                updateGeoPositionModificationRecordingForField(field);
            }
        }
    }

    /**
     * Lat and lon are cleared first so a position from an earlier edit does not remain when no fix
     * or permission is available.
     */
    private void updateGeoPositionModificationRecordingForField(Field field) {
        field.setModificationLat(null);
        field.setModificationLon(null);

        // Passing false lets disabled providers be chosen as well.
        String provider = locationManager.getBestProvider(new Criteria(), false/* no need to check if provider is enabled*/);

        // Without fine location permission the field keeps the cleared null position.
        if (EasysquareApplication.getInstance().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
            if (lastKnownLocation != null){
                // Latitude and longitude are narrowed from double to float.
                field.setModificationLat((float)lastKnownLocation.getLatitude());
                field.setModificationLon((float)lastKnownLocation.getLongitude());
            }
        }

    }

    /**
     * fullUpdate is forwarded as is to the listener manager.
     */
    private void updateListenersFieldEdited(BaseElement element, boolean fullUpdate) {
        currentFormListenerManager.updateListenersOnBaseElementChanged(element, fullUpdate);
    }

    /**
     * Package-private so other classes in the package can drop every listener at once, such as
     * when the session ends.
     */
    void removeAllListeners() {
        currentFormListenerManager.removeAllListeners();
    }

    /**
     * Indexes the sheet itself, then its sections; a nested sheet reached as a field is indexed
     * through here with its field path as prefix.
     */
    private void addSheetToLookupTable(Sheet sheet, String path,
                                       final boolean sessionIsCachedForm) {
        formElementLookupTable.put(sheet.getUuid(), sheet);
        buildUniqueRefNameTable(sheet);
        sheet.setEditScriptPath(path);
        if (scriptManager != null) {
            scriptManager.putFieldWithPath(sheet);
        }
        addSectionsToLookupTable(sheet.getSections(), path, sessionIsCachedForm);
    }

    /**
     * Example: under root "/0" the second section gets "/0/1"; its third field then gets "/0/1/2".
     */
    private void addSectionsToLookupTable(List<Section> sectionList,
                                          String path,
                                          final boolean sessionIsCachedForm) {
        // Post-increment means the formatted index is 0-based and indexSection - 1 below equals
        // that same index.
        int indexSection = 0;

        for (Section section : sectionList) {
            String pathPerSection = String.format(
                    Locale.getDefault(),
                    "%s/%d",
                    path,
                    indexSection++);

            section.setEditScriptPath(pathPerSection);
            if (scriptManager != null) {
                scriptManager.putFieldWithPath(section);
            }
            // Indexing resets every section's lock flag.
            section.setIsLockedByField(false);

            section.setIndexInParent(indexSection - 1);
            formElementLookupTable.put(section.getUuid(), section);
            buildUniqueRefNameTable(section);

            addFieldsToLookupTable(section.getSubElements(),
                    pathPerSection, sessionIsCachedForm);
        }
    }

    /**
     * Recurses into fields that are sheets or sections, so nested structures get paths such as
     * "/0/1/2/0".
     */
    private void addFieldsToLookupTable(List<Field> formElements,
                                        String path,
                                        final boolean sessionIsCachedForm) {
        int indexField = 0;
        for (Field field : formElements) {
            String pathPerField = String.format(
                    Locale.getDefault(),
                    "%s/%d",
                    path,
                    indexField++);
            field.setEditScriptPath(pathPerField);
            if (scriptManager != null) {
                scriptManager.putFieldWithPath(field);
            }
            // Indexing resets every field's lock flag.
            field.setIsLockedByField(false);

            field.setIndexInParent(indexField - 1);
            formElementLookupTable.put(field.getUuid(), field);
            // Only ImageFields with a uid go into uidLookUpTable; other fields with a uid are not
            // indexed by it.
            if (field.getUid() != null) {
                if (field instanceof ImageField) {
                    uidLookUpTable.put(field.getUid(), field);
                }
            }
            buildUniqueRefNameTable(field);
            // Image resources are loaded only for cached sessions, so reIndexParentForm never
            // reloads them.
            if (field instanceof ImageField &&
                    resourceManager != null &&
                    sessionIsCachedForm &&
                    accountManager.getCurrentAccount() != null) {
                resourceManager
                        .loadImageResourcesForImageField(
                                accountManager.getCurrentAccount(),
                                (ImageField)field, serviceId,
                                parentForm.getId());
            }
            // A sheet field is indexed twice on purpose: once as a field here and again with its
            // sections by addSheetToLookupTable.
            if (field instanceof Sheet) {
                addSheetToLookupTable((Sheet) field, pathPerField, sessionIsCachedForm);
            }
            if (field instanceof Section) {
                addFieldsToLookupTable(((Section) field).getSubElements(), pathPerField, sessionIsCachedForm);
            }
            if (field instanceof ChoiceField) {
                addChoiceFieldToLookupTable((ChoiceField) field, sessionIsCachedForm);
            }
            // Audio resources are loaded only for cached sessions.
            if (field instanceof AudioField && sessionIsCachedForm){
                addAudioFieldToTable((AudioField) field);
            }
        }
    }

    /**
     * First occurrence of a ref name enters the unique table; a second removes it and marks it
     * redundant; later ones are ignored. Example: two fields named "x" leave "x" only in
     * redundantRefNames.
     */
    private void buildUniqueRefNameTable(FormElement formElement){

            if (uniqueRefNameLookUpTable.containsKey(formElement.getRefName())) {
                uniqueRefNameLookUpTable.remove(formElement.getRefName());
                redundantRefNames.add(formElement.getRefName());
            } else if (!redundantRefNames.contains(formElement.getRefName())) {
                uniqueRefNameLookUpTable.put(formElement.getRefName(), formElement);
            }
    }


    /**
     * Loads the audio resource of the given field if it references one.
     *
     * @param field an audio field
     */
    private void addAudioFieldToTable(final AudioField field) {
        if (resourceManager != null && field.getAudio() != null && accountManager.getCurrentAccount() != null) {
            if (!TextUtils.isEmpty(field.getAudio().getResourceId())) {
                resourceManager.loadAudioResourceForAudioField(accountManager.getCurrentAccount(), field, serviceId, parentForm.getId());
            }
        }
    }

    /**
     * Inline choices are indexed right away; an external catalog adds its choices only when the
     * callback fires, so getChoiceWithUUID throws for those uuids until then.
     */
    private void addChoiceFieldToLookupTable(final ChoiceField choiceField, boolean sessionIsCachedForm) {
        for (Choice choice : choiceField.getChoiceList()) {
            addChoiceToLookupTable(choice);
        }
        // The catalog is fetched only for cached sessions with a current account and a non-empty
        // resource id.
        if (sessionIsCachedForm && resourceManager != null && accountManager.getCurrentAccount() != null) {
            if (!TextUtils.isEmpty(choiceField.getResourceId())) {
                resourceManager.getCatalogResourceForChoiceField(accountManager.getCurrentAccount(), choiceField, serviceId, parentForm.getId(), new ESQCallback<ResourceCacheEntry>() {
                    @Override
                    public void onResponse(ResourceCacheEntry resourceTransferObject) {
                        // The catalog's choices are indexed before the field gets the external
                        // list, so a listener reacting to that list can look them up.
                        for (Choice choice : ((ChoicesCatalog) resourceTransferObject.getResource()).getChoices()){
                            addChoiceToLookupTable(choice);
                        }
                        choiceField.setExternalChoiceList((ChoicesCatalog) resourceTransferObject.getResource());
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Timber.e("Could not load choice catalog for choice field.");
                    }
                });
            }
        }
    }

    /**
     * Recurses through all subchoice levels, linking each subchoice to its parent while indexing
     * it.
     */
    private void addChoiceToLookupTable(Choice choice) {
        choicesLookupTable.put(choice.getUuid(), choice);
        for (Choice subchoice : choice.getSubchoices()) {
            subchoice.setParent(choice);
            addChoiceToLookupTable(subchoice);
        }
    }

    boolean hasFormElementWithUUID(String uuid) {
        return formElementLookupTable.containsKey(uuid);
    }

    /**
     * Matches the exact runtime class, so subclasses of instanceType are excluded; a null title
     * matches every title, and the order follows the map, not the form.
     */
    public List<FormElement> getFormElementListWithType(
            Class instanceType,
            String title) {
        List<FormElement> taggedElements = new ArrayList<>();
        for (String uuid : formElementLookupTable.keySet()) {
            FormElement formElement = formElementLookupTable.get(uuid);
            if (formElement.getClass() == instanceType) {
                if (title == null ||
                        Objects.equals(title, formElement.getTitle())) {
                    taggedElements.add(formElement);
                }
            }
        }
        return taggedElements;
    }

    /**
     * A unique ref name returns its single element no matter which start element, direction or
     * search mode is given.
     */
    @Override
    public List<FormElement> findFormElementByRefName(String refName,
                                                      boolean singleSearch,
                                                      String startFormElementUUID,
                                                      boolean onlyDownwards) {
        // Check if the unique refname has already been found, in this case according to the
        // definition of ref names, the element which has this unique name is the only one
        // with this ref name in the whole of the form.
        if (uniqueRefNameLookUpTable.containsKey(refName)) {
            ArrayList<FormElement> element = new ArrayList<>();
            element.add(uniqueRefNameLookUpTable.get(refName));
            return element;
        }

        // The key hashes all four arguments, so the same ref name searched from another element or
        // direction has its own cache entry.
        int cacheKey = getCacheKey(refName, singleSearch, startFormElementUUID, onlyDownwards);
        if (redundantRefNameLookUpTable.get(cacheKey) != null) {
            return redundantRefNameLookUpTable.get(cacheKey);
        }

        // A single search caches its list even when empty, so a miss is remembered until the next
        // reindex.
        if (singleSearch) {
            FormElement startElement = getFormElementWithUUID(startFormElementUUID);
            List<FormElement> list = new ArrayList<>();
            FormElement found = startElement.findElementByRefName(refName, null, onlyDownwards);
            if (found != null) {
                list.add(found);
            }
            redundantRefNameLookUpTable.append(cacheKey, list);
            return list;
        } else {
            FormElement startElement = getFormElementWithUUID(startFormElementUUID);
            List<FormElement> list = new ArrayList<>();
            // The list is cached before the search fills it, so the cache holds whatever the
            // search adds to that list.
            redundantRefNameLookUpTable.append(cacheKey, list);
            return startElement.findElementsByRefName(refName, null, list, onlyDownwards);
        }
    }

    /**
     * Writes the whole parent form as XML to "<external
     * cache>/easysquare/formxml/<editSessionID>.xml", replacing any earlier file with that name.
     */
    @Override
    public File getFormAsXml(final String editSessionID) throws Exception {

        File file = getFormXmlFileHolderFolder(EasysquareApplication.getInstance().getApplicationContext());
        File formXMLFile = new File(file, editSessionID + ".xml");
        if (FileUtils.doesFileExist(formXMLFile.getPath())) {
            FileUtils.deleteRecursive(formXMLFile);
            formXMLFile = new File(file, editSessionID + ".xml");
        }
        EasysquareApplication.getSerializer().write(getParentForm(), formXMLFile);
        return formXMLFile;
    }

    @Override
    public String createFlatSummaryFromForm(final FormElement currentFormElement) {
        // Expressions are recalculated first so the summary shows current computed values.
        parentForm.getSheet().calculateAllExpressions();
        return new FormSummaryFactory(this, currentFormElement).createFlatDuplicate();
    }

    /**
     * Resets this form edit session, including deleting the corresponding edit scripts.
     */
    @Override
    public void reset(){
        // Unlike resetEdited, this also deletes the edit script.
        deleteEditScript();
        isCurrentFormEdited = false;
    }

    @Override
    public void setShowInvalidIcon(boolean showInValidIcon) {
        this.showInValidIcon = showInValidIcon;
    }

    @Override
    public boolean isShowInValidIcon() {
        return showInValidIcon;
    }

    /**
     * Example: refName "a", true, uuid "u", false gives the hash of "a-true-u-false".
     */
    private int getCacheKey(
            String refName,
            boolean singleSearch,
            String startFormElementUUID,
            boolean onlyDownwards) {

        return String.format(Locale.getDefault(),
                "%s-%b-%s-%b",
                refName,
                singleSearch,
                startFormElementUUID,
                onlyDownwards).hashCode();
    }

    /**
     * Both folders are created as needed under the app's external cache directory.
     */
    private File getFormXmlFileHolderFolder(Context context) {
        File folder = FileUtils.createFolder(
                context.getExternalCacheDir().getAbsolutePath().concat("/easysquare/"));
        return FileUtils.createFolder(folder.getAbsolutePath() + ("/formxml"));
    }


    //</editor-fold>
    //<editor-fold desc="CloseForm" defaultstate="collapsed">

    @Override
    public void canCloseForm(EndSessionCallback callback) {
        // Checks in order: unsaved edits needing a discard question, then a pending read
        // confirmation; only if neither applies is the form closed at once, sending the close
        // action if one exists and never the read confirmation.
        final Action closeFormAction = getCloseFormAction();
        final CloseFormActionType closeFormActionType = closeFormAction != null ? (CloseFormActionType) closeFormAction.getType() : null;
        final Action readConfirmationAction = getReadConfirmationAction();
        // True unless a close action exists whose type disables the discard question; with no
        // close action an edited form always asks about discarding.
        boolean discardChanges = !(closeFormActionType != null && !closeFormActionType.showDiscardQuestion());
        if (isCurrentFormEdited && discardChanges) {
            callback.onNeedUserConfirmation(EndSessionCallback.ConfirmationReason.DISCARD_CHANGES, closeFormAction);
        } else if ((actionExecutor.getFormHead() != null && actionExecutor.getFormHead().isReadconfirm()) && readConfirmationAction != null) {
            callback.onNeedUserConfirmation(EndSessionCallback.ConfirmationReason.READ_CONFIRMATION, readConfirmationAction);
        } else {
            // The read-confirmation action is not sent on this path.
            closeFormAndPerformActions(closeFormAction != null, false);
            callback.onCloseFormAccepted();
        }
    }

    /**
     * Each action runs only when it exists and its flag is true, close action first.
     */
    @Override
    public void closeFormAndPerformActions(boolean sendCloseForm,
                                           boolean sendReadConfirm) {

        Action closeFormAction = getCloseFormAction();
        CloseFormActionType closeFormActionType = closeFormAction != null ?
                (CloseFormActionType) closeFormAction.getType() : null;
        if (closeFormAction != null && sendCloseForm) {

            // The type cannot be null here because getCloseFormAction returns only actions whose
            // type is a CloseFormActionType; without forceSave the edit script is deleted before
            // closing.
            if (!closeFormActionType.forceSave()) {
                deleteEditScript();
            }

            actionExecutor().processAction(closeFormAction, true, false);
        }

        // The form head's read flag is cleared before the action runs, so a later canCloseForm
        // does not ask again.
        Action readConfirmationAction = getReadConfirmationAction();
        if (readConfirmationAction != null && sendReadConfirm) {
            if (actionExecutor.getFormHead() != null) {
                actionExecutor.getFormHead().setReadconfirm(false);
            }
            actionExecutor().processAction(readConfirmationAction, true, false);
        }
    }

    /**
     * Clears only the edited flag and keeps the edit script.
     */
    public void resetEdited() {
        this.isCurrentFormEdited = false;
    }

    /**
     * The form's own actions win; the box is searched only when the form has no actions at all.
     */
    private Action getCloseFormAction() {

        for (Action action : parentForm.getActions()) {
            if (action.getType() instanceof CloseFormActionType) {
                return action;
            }
        }

        // A form with actions but none of close type yields null without looking at the box.
        if (parentForm.getActions().size() > 0) {
            return null;
        }

        // The service is looked up through the singleton account manager, not the injected one.
        EsqService service = ESQAccountManager.getInstance().getService(serviceId);
        if (service != null && service.getCachedBoxlist() != null) {
            Box box = service.getCachedBoxlist().getBoxWithId(boxID);
            if (box != null) {
                for (Action action : box.getActions()) {
                    if (action.getType() instanceof CloseFormActionType) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike getCloseFormAction, the box is searched whenever the form has no matching action,
     * even if it has other actions.
     */
    private Action getReadConfirmationAction() {


        for (Action action : parentForm.getActions()) {
            if ("$BS_READCONFIRMED".equals(action.getId())) {
                return action;
            }
        }

        EsqService service = ESQAccountManager.getInstance().getService(serviceId);

        if (service != null && service.getCachedBoxlist() != null) {
            Box box = service.getCachedBoxlist().getBoxWithId(boxID);
            if (box != null) {
                for (Action action : box.getActions()) {
                    if ("$BS_READCONFIRMED".equals(action.getId())) {
                        return action;
                    }
                }
            }
        }
        return null;
    }


    //</editor-fold>


}
