/*
 * Represents one service of an account: it holds the display and endpoint settings copied from a
 * ServiceItem, and it turns form sends, actions and boxlist loads into jobs on its own
 * QueueController. Instances are shared through a static map filled by
 * createServiceFromServiceItem, which also wires in the PendingTransactionsJournal and
 * EsqServiceFormCache that the other methods need. A form send records a transaction in the
 * journal, queues resource, form and action jobs, and reports to listeners held by the shared
 * EsqServiceTransactionListenerManager; transactionFinished closes the transaction and may refresh
 * the boxlist. The boxlist is kept in memory as cachedBoxlist and written to boxlist.xml in the
 * service folder unless caching is off; it is always passed to BoxlistReceivedCallback as the
 * journal's user view.
 */
package com.zenrivo.easysquare.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.api.jobs.LoadBoxlistJob;
import com.zenrivo.easysquare.api.jobs.OpenFormJob;
import com.zenrivo.easysquare.api.jobs.QueryResourceSaveJob;
import com.zenrivo.easysquare.api.jobs.SaveFormJob;
import com.zenrivo.easysquare.api.jobs.SaveResourceJob;
import com.zenrivo.easysquare.api.jobs.SendActionJob;
import com.zenrivo.easysquare.api.jobs.SendFilterActionJob;
import com.zenrivo.easysquare.api.jobs.SimpleFormSaveJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.actions.CloseFormActionType;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.BoxlistSection;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.boxlist.Query;
import com.zenrivo.easysquare.data.forms.Client;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormUrl;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.editsession.EditScriptManager;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.PendingTransactionsJournal;
import com.zenrivo.easysquare.util.ConnectivityUtil;
import com.zenrivo.easysquare.util.EsqLocationManager;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.esqlog.LogSeverity;
import com.zenrivo.easysquare.util.simplexml.AsyncSerializer;
import com.zenrivo.easysquare.viewmodel.FormViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import timber.log.Timber;

/**
 * The EsqService abstracts an easySquare Service and encapsulates its
 * ServiceItem.
 *
 * Defers work to other classes singleton instances which in turn do API
 * and database actions.
 * This class also manages local and server resources.
 */
public class EsqService {

    /**
     * Registry of live instances, keyed by the service id directly followed by the account id
     * (service "s1" of account "a2" gives "s1a2"), so repeated lookups reuse one object together
     * with its queue and caches.
     */
    private static final HashMap<String, EsqService> esqServiceHashMap = new HashMap<>();

    /**
     * Shared serializer used to read and write boxlist.xml; its results arrive through callbacks.
     */
    private final AsyncSerializer serializer = AsyncSerializer.getInstance();

    private final Context applicationContext;
    private final ESQAccount account;

    private final EsqServiceTransactionListenerManager esqServiceTransactionListenerManager;
    /**
     * Raw boxlist last read from disk or accepted from the server. Callbacks receive the journal's
     * user view of it, while getCachedBoxlist returns it as is. Each new server boxlist is
     * compared with it to decide whether anything changed.
     */
    private Boxlist cachedBoxlist;
    /**
     * Set by the factory right after construction; every send, finish and boxlist callback path
     * dereferences it.
     */
    private PendingTransactionsJournal pendingTransactionsJournal;
    private EsqServiceFormCache esqServiceFormCache;
    /**
     * Created in the constructor with this service as its owner; the factory hands the same
     * instance to the form cache.
     */
    private QueueController queueController;

    private String serviceId;
    private String displayName;
    private String iconName;
    private int iconColor;
    private int iconBackgroundColor;
    private String iconFontName;
    private String serviceURL;
    private String xuClass;
    /**
     * Transaction id that abortTransaction removes; it is set by setTransactionToAbort or by an
     * abortable send.
     */
    private String transactionToAbort;

    private FormEditSession currentFormController;

    /**
     * Strategy this class consults for disk caching and form preloading. It starts as
     * CACHING_WITHOUT_SYNC and only setCachingStrategy changes it; updateFromServiceItem sets the
     * form cache's strategy instead.
     */
    private CachingStrategy cachingStrategy;

    /**
     * Parsed from the item's status text in updateFromServiceItem, falling back to unknown.
     */
    private FS_CODE_STATUS fsCodeStatus;

    private boolean shouldUpdateBoxlistInBackground;

    private boolean needsLocation;
    /**
     * Highest numeric response code accepted by isBoxlistObsolete; it starts at 0, so the first
     * positive value passes.
     */
    private long latestBoxlistTimestamp;
    /**
     * Set when the user aborts. An abortable send that sees it returns without doing anything and
     * clears it, and every send that is not dropped also clears it at its end.
     */
    private boolean userWantsAbort;
    /**
     * Starts true and is set again whenever a transaction other than a close-form action finishes;
     * transactionFinished refreshes the boxlist only while it is true.
     */
    private boolean needsBoxListCall = true;

    /**
     * Queries from server boxlists that have already been turned into save jobs. The contains
     * check uses Query equality, so a query is requested once until an error, or the refresh after
     * a simple form save, removes it.
     */
    private final ArrayList<Query> queryArrayList;


    /**
     * Results of a form lookup, passed through unchanged to EsqServiceFormCache by getFormWithId
     * and getFormFromCache.
     */
    public interface FormReceivedCallback {
        void onFormReceived(Form form);

        void onError(String errorMessage);

        void onSyntaxError(String message);

        void onUrlFormReceived(UrlForm form);
    }

    /**
     * Used by saveJobResource: the form cache answers with either a resource and its type or a
     * whole form, and that answer decides which save job is queued.
     */
    public interface ResourceReceivedCallback {
        void onResourceReceived(Resource resource, APIConstants.ResourceType type);

        void onFormReceived(Form form);

        void onError(String errorMessage);
    }

    /**
     * Registered with the shared listener manager, which this class drives through its notify
     * methods for queued, finished, action, error and form-saved events.
     */
    public interface TransactionPerformedCallback {
        void onActionCompleted(String oppcUrl, TransactionInfo transactionInfo);

        void onTransactionFinished(TransactionInfo transactionInfo, String responseCode, String errorMessage);

        void onTransactionQueued(TransactionInfo transactionInfo);

        void onError(TransactionInfo transactionInfo, String errorMessage);

        void onFormSaved(String formId);
    }

    /**
     * didChange is false when the boxlist came from memory or disk, or when it matched the cached
     * one.
     */
    public interface BoxlistReceivedCallback {
        void onBoxlistReceived(Boxlist boxlist, boolean didChange);

        void onError(String errorMessage);
    }

    /**
     * Leaves the journal and the form cache unset; createServiceFromServiceItem must set them
     * before calling updateFromServiceItem, which uses the form cache.
     */
    public EsqService(ESQAccount account, Context context) {
        this.esqServiceTransactionListenerManager = EsqServiceTransactionListenerManager.getInstance();
        this.cachingStrategy = CachingStrategy.CACHING_WITHOUT_SYNC;
        this.fsCodeStatus = FS_CODE_STATUS.unknown;
        this.applicationContext = context;
        this.account = account;
        queueController = new QueueController(applicationContext, this);

        queryArrayList = new ArrayList<>();
        latestBoxlistTimestamp = 0;
        userWantsAbort = false;
    }

    /**
     * Constant names must match the service item's status text exactly, because
     * updateFromServiceItem parses it with valueOf.
     */
    public enum FS_CODE_STATUS {
        needed, requested, activated, unknown
    }

    /**
     * NO_CACHING skips writing boxlist.xml and reading it back; CACHING_AND_SYNC also preloads
     * every form of a new boxlist; UNDEFINED and CACHING_WITHOUT_SYNC take the caching path here
     * without preloading.
     */
    public enum CachingStrategy {
        UNDEFINED, NO_CACHING, CACHING_WITHOUT_SYNC, CACHING_AND_SYNC
    }

    /**
     * Drops the pending transaction in three steps: it clears the transaction's jobs from the
     * queue, deletes the session's parent form from the database, then removes the journal entry.
     * It relies on transactionToAbort having been set. userWantsAbort stays true afterwards, so
     * the next abortable send is skipped.
     */
    public void abortTransaction(FormActivity formActivity) {
        removeTransactionFromQueue();
        formActivity.formViewModel.deleteFormFromDB(formActivity.formViewModel.getFormEditSession().getParentForm().getId());
        pendingTransactionsJournal.removeTransactionForId(transactionToAbort);
    }

    private void removeTransactionFromQueue() {
        userWantsAbort = true;
        queueController.clearQueue(transactionToAbort);
    }

    public void setTransactionToAbort(String transactionId) {
        this.transactionToAbort = transactionId;
    }

    /**
     * Returns the existing instance for this service and account after refreshing it from the
     * item, or builds and registers a new one.
     */
    public static EsqService createServiceFromServiceItem(ServiceItem serviceItem, ESQAccount account, Context applicationContext) {

        if (esqServiceHashMap.containsKey(serviceItem.getServiceId() + account.getAccountId())) {
            EsqService esqService = esqServiceHashMap.get(serviceItem.getServiceId() + account.getAccountId());
            esqService.updateFromServiceItem(serviceItem);
            return esqService;
        }

        EsqService esqService = new EsqService(account, applicationContext);
        // Order matters: the journal is created before the form cache, which receives it, and the
        // form cache is set before updateFromServiceItem, which sets its caching strategy.
        esqService.setPendingTransactionsJournal(new PendingTransactionsJournal(applicationContext, account));
        esqService.setEsqServiceFormCache(new EsqServiceFormCache(account,
                esqService.queueController, esqService.getPendingTransactionsJournal(),
                serviceItem.getCachingStrategy(applicationContext)));
        esqService.updateFromServiceItem(serviceItem);
        // Queues are restored only after updateFromServiceItem has set the API endpoint.
        esqService.queueController.restoreQueuesFromServiceData();
        esqServiceHashMap.put(serviceItem.getServiceId() + account.getAccountId(), esqService);

        return esqService;
    }

    public void setEsqServiceFormCache(EsqServiceFormCache esqServiceFormCache) {
        this.esqServiceFormCache = esqServiceFormCache;
    }

    /**
     * Gets the PendingTransactionsJournal of this service
     *
     * @return The PendingTransactionsJournal representation for the given service
     */
    public PendingTransactionsJournal getPendingTransactionsJournal() {
        return pendingTransactionsJournal;
    }

    public void setPendingTransactionsJournal(PendingTransactionsJournal pendingTransactionsJournal) {
        this.pendingTransactionsJournal = pendingTransactionsJournal;
    }

    public void setQueueController(QueueController queueController) {
        this.queueController = queueController;
    }

    /**
     * Copies the item's settings into this instance. The icon color always uses the default
     * resource color, while the background color is parsed with that default as its fallback.
     */
    public void updateFromServiceItem(ServiceItem serviceItem) {
        this.serviceId = serviceItem.getServiceId();
        this.displayName = serviceItem.getTitle();
        this.iconName = serviceItem.getIconName();
        this.iconBackgroundColor = Utils.parseColor(applicationContext, serviceItem.getIconBackgroundColor(), applicationContext.getResources().getColor(R.color.colorServiceBubbleBGIconDefault));
        this.iconColor = applicationContext.getResources().getColor(R.color.colorServiceBubbleIconDefault);
        this.serviceURL = serviceItem.getService();
        this.iconFontName = serviceItem.getFontName();
        this.esqServiceFormCache.setCachingStrategy(serviceItem.getCachingStrategy(applicationContext));
        // A path that starts with "/" is appended to the plain base server URL, anything else to
        // the URL with alias; for "/svc" the endpoint becomes the base URL plus "/svc". A null
        // service URL leaves the endpoint unchanged.
        if (serviceURL != null) {
            if (serviceURL.startsWith("/")) {
                this.queueController.setApiEndpoint(account.getBaseServerUrl() + getServiceURL());
            } else {
                this.queueController.setApiEndpoint(account.getBaseServerUrlWithAlias() + getServiceURL());
            }
        }

        // valueOf throws for null or for any text that is not an exact constant name, such as
        // "Needed", and the catch maps that to unknown.
        try {
            this.fsCodeStatus = FS_CODE_STATUS.valueOf(serviceItem.getFscStatus());
        } catch (Exception ignore) {
            this.fsCodeStatus = FS_CODE_STATUS.unknown;
        }
        this.xuClass = serviceItem.getXuClass();
        this.needsLocation = serviceItem.isNeedsLocation();
        this.shouldUpdateBoxlistInBackground = serviceItem.shouldUpdateBoxlistInBackground();
    }

    public void registerTransactionListener(TransactionPerformedCallback transactionPerformedCallback) {
        esqServiceTransactionListenerManager.addTransactionListener(transactionPerformedCallback);
    }

    public void unregisterTransactionListener(TransactionPerformedCallback transactionPerformedCallback) {
        esqServiceTransactionListenerManager.removeTransactionListener(transactionPerformedCallback);
    }

    public void setUserWantsAbort(boolean userWantsAbort) {
        this.userWantsAbort = userWantsAbort;
    }

    /**
     * An abortable send that finds the abort flag set is dropped entirely and the flag is reset;
     * otherwise the session is marked abortable or not before the real send.
     */
    public void sendFormWithAction(FormEditSession formController, String formType, ServerActionType actionType, boolean isAbortable) {
        if (userWantsAbort && isAbortable) {
            userWantsAbort = false;
            return;
        }
        formController.setSaveAbortable(isAbortable);
        sendFormWithAction(formController, formType, actionType);
    }

    /**
     * Records a transaction for the session's form and queues its jobs. A null actionType marks
     * this as the last action for the form id, and that value is passed on as the save job's
     * execute flag.
     */
    public void sendFormWithAction(FormEditSession formController, String formType, ServerActionType actionType) {
        boolean isLastActionForFormId = actionType == null;
        Form currentForm = formController.getParentForm();
        String formId;

        // An edited form or a template gets a fresh UUID and a client tag, so it is saved as a new
        // form; an unedited form keeps its id and gets no save job below.
        if (formController.isCurrentFormEdited() || formType.equals("template")) {
            formId = Utils.createUUID();
            addClientTagToCurrentForm(currentForm);
        } else {
            formId = formController.getParentForm().getId();
        }

        EsqLog.logPerformSendAction(formId, formController);
        final boolean isFromTemplate = formType.equals("template");

        // The journal returns the new transaction id; the form is given its new id only
        // afterwards, together with the account user name.
        String transactionId = pendingTransactionsJournal.putTransactionForForm(
                currentForm,
                formController.getSessionId(),
                formId,
                actionType,
                isFromTemplate,
                false);

        TransactionInfo transactionInfo = pendingTransactionsJournal.getTransaction(transactionId);
        currentFormController = formController;
        formController.getParentForm().setId(formId, account.getUsername());

        // Saving happens in this order: dirty resources are queued, the form is copied to the
        // pending folder, then the save form job is queued. queueSaveDirtyResourceJobs reads
        // currentFormController, which is assigned just above.
        if (transactionInfo != null) {
            if (formController.isCurrentFormEdited() || formType.equals("template")) {
                queueSaveDirtyResourceJobs(transactionInfo);
                pendingTransactionsJournal.saveFormToPendingTransactionFolder(currentForm, formId);
                queueSaveFormJob(transactionInfo, isLastActionForFormId);
            }
        }

        // Non-abortable sends discard the edit script now; abortable ones keep it.
        if (!formController.isSaveAbortable()) {
            formController.deleteEditScript();
        }

        // The action job is queued after the save job, and an abortable send remembers its
        // transaction so abortTransaction can find it.
        if (transactionInfo != null) {
            if (actionType != null)
                queueSendActionJob(transactionInfo);

            if (formController.isSaveAbortable())
                this.transactionToAbort = transactionInfo.transactionId;
        }

        // The pending form is marked locked only for non-abortable sends that were not aborted.
        if (!userWantsAbort && !formController.isSaveAbortable())
            pendingTransactionsJournal.updateLockedStatusOnPendingForm(currentForm);

        // The flag is cleared even if it was set during this send. Listeners are then told about
        // the queued transaction, which is null if the journal returned none.
        userWantsAbort = false;
        esqServiceTransactionListenerManager.notifyTransactionListenerOnQueued(transactionInfo);
    }

    /**
     * Builds the client tag from the app name, the app version, "Android", the SDK level as text
     * (for example "33") and the device's Android id. If the package lookup fails, the version
     * stays unset and the error is only logged.
     */
    private void addClientTagToCurrentForm(Form currentForm) {
        Client client = new Client();
        client.editorName = applicationContext.getResources().getString(R.string.app_name);

        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            client.editorVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }

        client.deviceName = "Android";
        client.deviceVersion = Build.VERSION.SDK_INT + "";
        client.deviceIdentifier = Utils.getAndroidID(applicationContext);

        currentForm.setClient(client);
    }

    /**
     * Applies the same abort check as the abortable sendFormWithAction before sending.
     */
    public void sendActionWithoutForm(FormEditSession controller, ServerActionType actionType, boolean isAbortable) {
        if (userWantsAbort && isAbortable) {
            userWantsAbort = false;
            return;
        }
        controller.setSaveAbortable(isAbortable);
        sendActionWithoutForm(controller, actionType);

    }

    /**
     * Builds a transaction with a fresh UUID around the session's form and its current id. It does
     * not record the transaction in the journal or save the form, and queues only the action job.
     */
    public void sendActionWithoutForm(FormEditSession controller, ServerActionType actionType) {
        String transactionId = Utils.createUUID();

        TransactionInfo transactionInfo = new TransactionInfo(transactionId,
                controller.getSessionId(),
                controller.getParentForm(),
                controller.getParentForm().getId(),
                actionType,
                false);

        queueSendActionJob(transactionInfo);
        if (controller.isSaveAbortable())
            this.transactionToAbort = transactionInfo.transactionId;

        userWantsAbort = false;
    }

    /**
     * Queues a filter action that marks ($BS_MARKQUICK) or unmarks ($BS_UNMARKQUICK) the resource;
     * success is ignored and errors are only logged.
     */
    public void sendFilterActionForm(boolean shouldAddToFavourites, String resourceId) {
        String activeLocation = EsqLocationManager.createLocationInformationForRequest(this, applicationContext);
        String actionName = shouldAddToFavourites ? "$BS_MARKQUICK" : "$BS_UNMARKQUICK";
        SendFilterActionJob sendActionJob = queueController.createSendFilterActionJob(account, actionName, resourceId, activeLocation);
        sendActionJob.setCallback(new SendFilterActionJob.ActionSentCallback() {
            @Override
            public void actionCompleted(FormUrl formUrl) {
                // nothing to do
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
            }
        });
        queueController.addJob(sendActionJob);
    }

    /**
     * Called when a transaction's jobs end: it removes the transaction from the journal, tells
     * listeners, and refreshes the boxlist after the last action for a form.
     */
    public void transactionFinished(TransactionInfo transactionInfo, String responseCode, String errorMessage) {
        // Close-form actions do not request a boxlist refresh; every other action does.
        if (!(transactionInfo.serverActionType instanceof CloseFormActionType)) {
            setNeedsBoxListCall(true);
        }

        pendingTransactionsJournal.removeTransactionForId(transactionInfo.transactionId);
        esqServiceTransactionListenerManager.notifyTransactionListenerOnFinished(transactionInfo, responseCode, errorMessage);
        // If the services screen currently shows this service, its view model reloads and asks the
        // server only when a refresh is needed and the network is up. Otherwise, or when there is
        // no such screen, the boxlist is fetched here directly when needed.
        if (transactionInfo.isLastActionForOriginalId()) {
            if (account.getActivityContext() != null && account.getActivityContext() instanceof StaggeredServicesActivity) {
                StaggeredServicesActivity boxListActivity = (StaggeredServicesActivity) account.getActivityContext();
                if (Objects.equals(boxListActivity.getSelectedServiceID(), this.getServiceId()) && boxListActivity.getBoxlistViewModel() != null) {
                    boolean networkAvailable = ConnectivityUtil.isConnectedToNetwork(boxListActivity);
                    boolean updateBoxlist = needsBoxListCall && networkAvailable;
                    boxListActivity.getBoxlistViewModel().startBoxListCall(updateBoxlist, false);
                } else {
                    if (needsBoxListCall) {
                        updateBoxList(null);
                    }
                }
            } else {
                if (needsBoxListCall) {
                    updateBoxList(null);
                }
            }
        }

        // Files and folders collected as dirty-item trash are removed only now that the
        // transaction has finished.
        if (transactionInfo.getDirtyItemTrash() != null && !transactionInfo.getDirtyItemTrash().isEmpty()) {
            for (String path : transactionInfo.getDirtyItemTrash()) {
                FileUtils.deleteRecursive(new File(path));
            }
        }

        // Delete Form From DB since it's transaction from a template
        if (transactionInfo.isFromTemplate() && "200".equals(responseCode)) {
            FormViewModel.deleteFormFromDB(transactionInfo);
        }
    }

    /**
     * Function used to queue save dirty resource jobs.
     *
     * @param transactionInfo The transaction info which contains information regarding dirty files and id's.
     */
    private void queueSaveDirtyResourceJobs(final TransactionInfo transactionInfo) {

        // Reads currentFormController, so sendFormWithAction must assign it first. Only errors
        // reach the listeners, reported as failures of the whole transaction.
        currentFormController.synchronizeDirtyResources(transactionInfo, new SaveResourceJob.ResourceSavedCallback() {
            @Override
            public void resourceSaved(String resourceId) {
                // nothing to do
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
                esqServiceTransactionListenerManager.notifyTransactionListenersOnError(transactionInfo, message);
            }
        });
    }

    /**
     * Function used to queue save form jobs.
     *
     * @param transactionInfo The transaction info containing all the necessary data for the job.
     */
    private void queueSaveFormJob(final TransactionInfo transactionInfo, boolean executeTransaction) {
        // executeTransaction receives isLastActionForFormId from sendFormWithAction and is handed
        // to addJob together with the save job.
        SaveFormJob saveFormJob = queueController.createSaveFormJob(account, transactionInfo);

        saveFormJob.setCallback(new SaveFormJob.FormSavedCallback() {
            @Override
            public void formSaved(String formId) {
                esqServiceTransactionListenerManager.notifyTransactionListenersFormSaved(formId);

                // The edit script under the previous form id is deleted only while the journal
                // still lists a transaction for the saved form id.
                if (getPendingTransactionsJournal().getTransactionInfoForFormId(formId) != null) {
                    EditScriptManager.deleteEditScriptFile(account, transactionInfo.previousId);
                }
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
                esqServiceTransactionListenerManager.notifyTransactionListenersOnError(transactionInfo, message);
            }
        });
        queueController.addJob(saveFormJob, true, executeTransaction);
    }

    /**
     * Function used to queue send action jobs.
     *
     * @param transactionInfo The transaction info containing data for the job.
     */
    private void queueSendActionJob(final TransactionInfo transactionInfo) {
        String activeLocation = EsqLocationManager.createLocationInformationForRequest(this, applicationContext);

        SendActionJob sendActionJob = queueController.createServerActionJob(account, transactionInfo, activeLocation);
        sendActionJob.setCallback(new SendActionJob.ActionSentCallback() {
            @Override
            public void actionCompleted(FormUrl formUrl) {
                // Listeners get a null URL when the server returns no FormUrl.
                String oppcUrl = null;

                if (formUrl != null) {
                    oppcUrl = formUrl.getOppcUrl();
                }
                esqServiceTransactionListenerManager.notifyTransactionListenersOnAction(oppcUrl, transactionInfo);
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
                esqServiceTransactionListenerManager.notifyTransactionListenersOnError(transactionInfo, message);
            }
        });
        queueController.addJob(sendActionJob);
    }

    /**
     * Gets whether the given id is obsolete or not
     *
     * @param formId The id of the form to be checked
     * @return True if the given form id is obsolete, false otherwise
     */
    public boolean isFormIdObsolete(String formId) {
        // A null id is never obsolete. Otherwise an id is obsolete only when a user view of the
        // cached boxlist exists and has neither a form head nor a filter form with that id; a null
        // view yields false.
        if (formId == null)
            return false;

        boolean isMalformed = false;
        Boxlist boxlistUserView = pendingTransactionsJournal.createUserViewForBoxList(cachedBoxlist);

        if (boxlistUserView != null &&
                boxlistUserView.formHeadWithResourceId(formId) == null &&
                !boxlistUserView.hasFilterFormWithId(formId)) {
            isMalformed = true;
        }
        return isMalformed;
    }

    /**
     * Gets if the given TimeStamp is obsolete (older than the latest timestamp).
     * Updates the latest timestamp if necessary.
     *
     * @param timeStamp The timestamp to be checked
     * @return True if the timestamp is obsolete, false otherwise
     */
    public boolean isBoxlistObsolete(String timeStamp) {
        // Example: with latest at 0, "15" is accepted and becomes the new latest; a later "12" or
        // "15" is then obsolete. A null or non-numeric value counts as obsolete and leaves latest
        // unchanged.
        if (timeStamp == null) {
            return true;
        }

        boolean isBoxlistObsolete = true;

        try {
            long newTimeStamp = Long.parseLong(timeStamp);

            if (newTimeStamp > latestBoxlistTimestamp) {
                isBoxlistObsolete = false;
                latestBoxlistTimestamp = newTimeStamp;
            } else {
                isBoxlistObsolete = true;
            }
        } catch (NumberFormatException e) {
            Timber.e("Not a timestamp");
        }

        return isBoxlistObsolete;
    }

    /**
     * Updates the BoxList: Makes the API call and writes the BoxList to disk.
     *
     * @param callback The callback invoked when the function is successfully finished.
     */
    public void updateBoxList(final BoxlistReceivedCallback callback) {
        // The file name is fixed, the folder is created if absent, and a null callback is allowed.
        String boxlistFilePath = getServiceFolderName() + "boxlist.xml";
        loadBoxListForService(boxlistFilePath, callback, null);
    }

    /**
     * Function used to load a BoxList for this EsqService object.
     *
     * @param boxListFilePath The boxlist file path to write to, if required
     * @param callback        The function callback used to inform the caller success or error
     */
    private void loadBoxListForService(final String boxListFilePath, final BoxlistReceivedCallback callback, String forceType) {
        // updateBoxList and the fallback paths pass a null forceType; getBoxList passes its own.
        String activeLocation = EsqLocationManager.createLocationInformationForRequest(this, applicationContext);

        LoadBoxlistJob loadBoxlistJob = queueController.createLoadBoxlistJob(account, activeLocation, forceType);

        loadBoxlistJob.setCallback(new LoadBoxlistJob.BoxlistCallback() {
            @Override
            public void boxlistLoaded(final Boxlist boxlistFromServer, String responseCode) {
                // The response code doubles as the boxlist timestamp. A boxlist that is not newer
                // than the latest one is dropped without calling the callback.
                boolean isObsolete = isBoxlistObsolete(responseCode);

                if (!isObsolete) {

                    // Make server call to save any resources identified to need loading.
                    checkBoxListForResourceRequest(boxlistFromServer.getQueries());

                    // An equal boxlist is not rewritten; the callback gets the cached one with
                    // didChange false.
                    if (Objects.equals(cachedBoxlist, boxlistFromServer)) {
                        if (callback != null) {
                            callback.onBoxlistReceived(pendingTransactionsJournal.createUserViewForBoxList(cachedBoxlist), false);
                        }
                    } else {
                        writeBoxlistToFilePath(boxlistFromServer, boxListFilePath, callback);
                        // Without caching nothing is written, so cachedBoxlist is replaced here.
                        // Otherwise the asynchronous write replaces it when it finishes.
                        if (cachingStrategy == CachingStrategy.NO_CACHING) {
                            cachedBoxlist = boxlistFromServer;
                        }
                    }
                }
            }

            @Override
            public void onError(String message) {
                // With nothing cached, the error reaches the callback; with a cached boxlist, the
                // caller gets that instead and the error is only seen here.
                if (callback != null && cachedBoxlist == null) {
                    callback.onError(message);
                } else {
                    if (callback != null) {
                        callback.onBoxlistReceived(pendingTransactionsJournal.createUserViewForBoxList(cachedBoxlist), false);
                    }
                }
            }
        });
        queueController.addJob(loadBoxlistJob);

    }

    /**
     * Function called after parsing the boxlist, checks all queries in the boxlist for resources
     * that need to be made a save resource job for. Ensures that duplicate calls are not made.
     *
     * @param boxListQueries The ArrayList of queries which contains all the queries that were in
     *                       the boxlist
     */
    private void checkBoxListForResourceRequest(ArrayList<Query> boxListQueries) {
        // Only queries not already in queryArrayList are handled, and each is added before its job
        // is created.
        for (Query query : boxListQueries) {
            if (!queryArrayList.contains(query)) {
                queryArrayList.add(query);
                if (query.getSendType().equals(Query.SendTypType.log)) {
                    saveEsqLogJobResource(query);
                } else {
                    saveJobResource(query);
                }
            }
        }
    }

    /**
     * Function used to handle the creation of a save esqLog job. The job is created
     * and queued on a separate thread.
     *
     * @param query The query object to be used to create the job
     */
    private void saveEsqLogJobResource(final Query query) {
        // Builds the log upload on a new thread; any exception there is logged with the log path
        // and query id rather than thrown.
        Thread thread = new Thread(() -> {
            final String logsFilePath = EsqLog.getLogsFilePath();

            try {
                Resource resource = new Resource();
                // The query's resource id serves as both ids of the resource, and the local log
                // file is attached as its dirty file.
                resource.setResourceId(query.getResourceId());
                resource.setId(query.getResourceId());
                resource.setLocalDirtyFilePath(logsFilePath);
                resource.setFileName(EsqLog.getLogsFile().getName());

                QueryResourceSaveJob saveJob = getQueueController().createQueryResourceSaveJob(
                        getAccount(), resource, APIConstants.ResourceType.LOG);
                setCallbackToQueryResourceSaveJob(saveJob, query);
                queueController.addJob(saveJob);
            } catch (Exception e) {
                EsqLog.logException("sending log: " + logsFilePath + " on server query id: " + query.getResourceId(), e);
            }
        });
        thread.start();
    }

    /**
     * Function used to handle the creation of a save job for the requested resource or form.
     *
     * @param query The query object to be used to create the job
     */
    private void saveJobResource(final Query query) {
        final QueueController qCon = getQueueController();

        // The form cache decides whether the requested id is a resource or a form; errors are only
        // logged and the query stays in queryArrayList.
        esqServiceFormCache.getRequestedResource(query.getResourceId(), new ResourceReceivedCallback() {
            @Override
            public void onResourceReceived(Resource resource, APIConstants.ResourceType type) {
                QueryResourceSaveJob saveJob = qCon.createQueryResourceSaveJob(getAccount(), resource, type);
                setCallbackToQueryResourceSaveJob(saveJob, query);
                queueController.addJob(saveJob);
            }

            @Override
            public void onFormReceived(Form form) {
                SimpleFormSaveJob simpleFormSaveJob = qCon.createSimpleFormJob(getAccount(), form);
                setCallbackToSimpleFormSaveJob(simpleFormSaveJob, query);
                queueController.addJob(simpleFormSaveJob);
            }

            @Override
            public void onError(String errorMessage) {
                Timber.e(errorMessage);
            }
        });
    }

    /**
     * Sets the callback for the query resource save job depending on its outcome
     *
     * @param queryResourceSaveJob The query resource save job to set the callback for
     * @param query                The query used to create the job
     */
    private void setCallbackToQueryResourceSaveJob(QueryResourceSaveJob queryResourceSaveJob, final Query query) {
        // On success the query stays in queryArrayList, so the same query in later boxlists is not
        // sent again; on error it is removed so a later boxlist can retry it.
        queryResourceSaveJob.setCallback(new QueryResourceSaveJob.ResourceSavedCallback() {
            @Override
            public void resourceSaved(String resourceId) {
                // Let listener know form has been saved
                esqServiceTransactionListenerManager.notifyTransactionListenersFormSaved(resourceId);
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
                queryArrayList.remove(query);
            }
        });
    }

    /**
     * Sets the callback for the simple form save job depending on its outcome
     *
     * @param simpleFormSaveJob The simple form save job to set the callback for
     * @param query             The query used to create the job
     */
    private void setCallbackToSimpleFormSaveJob(SimpleFormSaveJob simpleFormSaveJob, final Query query) {
        // A saved form triggers a boxlist refresh before listeners are told.
        simpleFormSaveJob.setCallback(new SimpleFormSaveJob.FormSavedCallback() {
            @Override
            public void formSaved(String formId) {
                updateBoxListAfterResource(query);
                // Let listener know form has been saved
                esqServiceTransactionListenerManager.notifyTransactionListenersFormSaved(formId);
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
                queryArrayList.remove(query);
            }
        });
    }

    /**
     * Function used to update the boxlist after a simple form/resource has been saved
     *
     * @param query The query object to be used to create the job
     */
    private void updateBoxListAfterResource(final Query query) {
        // Update the boxlist with the newly saved form
        updateBoxList(new BoxlistReceivedCallback() {
            @Override
            public void onBoxlistReceived(Boxlist boxlistFromServer, boolean didChange) {
                // The query is released whichever way the refresh ends, but a refresh dropped as
                // obsolete calls neither method, so the query stays listed.
                queryArrayList.remove(query);
            }

            @Override
            public void onError(String errorMessage) {
                Timber.e(errorMessage);
                queryArrayList.remove(query);
            }
        });
    }

    /**
     * Function used to load forms for caching strategy.
     *
     * @param boxlist The boxlist to be used to load the desired forms.
     */
    public void loadFormsForBoxList(Boxlist boxlist) {
        // Location information is built once and reused for every form request.
        String activeLocation = EsqLocationManager.createLocationInformationForRequest(this, applicationContext);

        for (BoxlistSection section : boxlist.getSections()) {
            for (Box box : section.getBoxes()) {
                for (FormHead formHead : box.getForms()) {
                    // Every form head in every box of every section is visited, but forms are
                    // loaded only under CACHING_AND_SYNC, and each load passes no callback.
                    if (cachingStrategy == CachingStrategy.CACHING_AND_SYNC)
                        esqServiceFormCache.loadFormFromApi(formHead.getId(), null, activeLocation);
                }
            }
        }
    }

    /**
     * Queues a job that tells the server which resource is open; no result is handled.
     */
    public void informServerAboutOpenForm(ESQAccount account, String activeResourceId) {
        OpenFormJob openFormJob = queueController.createOpenFormJob(account, activeResourceId);
        queueController.addJob(openFormJob);
    }

    /**
     * Entry point for the ESQService object to load the BoxList.
     *
     * @param callback The function callback to inform of success or error.
     */
    public void getBoxList(final BoxlistReceivedCallback callback) {
        // Delegates without forcing an update and with no force type.
        getBoxList(callback, false, null);
    }

    /**
     * Entry point for the ESQService object to load the BoxList.
     *
     * @param callback    The function callback to inform of success or error.
     * @param forceUpdate If true will load boxlist from API even if a local file exists.
     */
    public void getBoxList(final BoxlistReceivedCallback callback, boolean forceUpdate, String forceType) {

        final String boxPath = getServiceFolderName() + "boxlist.xml";

        // The file is used only when caching is on, boxlist.xml exists and no update is forced;
        // otherwise the server is asked.
        if (cachingStrategy != CachingStrategy.NO_CACHING
                && FileUtils.doesFileExist(boxPath)
                && !forceUpdate) {

            // A boxlist already in memory is returned at once with didChange false.
            if (cachedBoxlist != null) {
                boolean hasChanged = false;
                callback.onBoxlistReceived(pendingTransactionsJournal.createUserViewForBoxList(cachedBoxlist), hasChanged);
            } else {
                try {
                    Timber.d("*** Read box from file: %s", boxPath);
                    readBoxListFromFilePath(boxPath, callback);
                } catch (Exception e) {
                    Timber.e(e, "Error while reading corrupt boxlist file from service folder. Trying to fetch it from API");
                    Timber.d("*** Load box from file: %s", boxPath);
                    loadBoxListForService(boxPath, callback, forceType);
                }
            }
        } else {
            Timber.d("*** Load box from file: %s", boxPath);
            loadBoxListForService(boxPath, callback, forceType);
        }
    }

    /**
     * Gets a ird form for the given id.
     *
     * @param formId   The resource id for the form
     * @param callback The function callback used to process success or error
     */
    public void getFormWithId(String formId, final FormReceivedCallback callback) {
        // Builds the location information and leaves the lookup and error reporting to the form
        // cache.
        String locationInfo = EsqLocationManager.createLocationInformationForRequest(this, applicationContext);
        esqServiceFormCache.getFormWithId(formId, callback, locationInfo);
    }

    /**
     * Gets a ird form for the given id from the cache
     *
     * @param formId   The given id of the form to be received
     * @param callback The function callback for processing a successful or failed call
     */
    public void getFormFromCache(String formId, FormReceivedCallback callback) {
        String locationInfo = EsqLocationManager.createLocationInformationForRequest(this, applicationContext);
        esqServiceFormCache.getCachedFormById(formId, callback, locationInfo);
    }

    public String getFormForPendingTransaction(String formId) {
        return pendingTransactionsJournal.getFormForPendingTransactionId(formId);
    }

    public void updateFormInPendingTransactionsFolder(final Form formData) {
        pendingTransactionsJournal.updateFormInPendingTransactionsFolder(formData);
    }

    public CachingStrategy getCachingStrategy() {
        return cachingStrategy;
    }

    public void setCachingStrategy(CachingStrategy cachingStrategy) {
        this.cachingStrategy = cachingStrategy;
    }

    public String getIconFontName() {
        return iconFontName;
    }

    public String getIconName() {
        return iconName;
    }

    public int getIconColor() {
        return iconColor;
    }

    public int getIconBackgroundColor() {
        return iconBackgroundColor;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getServiceURL() {
        return this.serviceURL;
    }

    public FS_CODE_STATUS getFsCodeStatus() {
        return fsCodeStatus;
    }

    public String getXuClass() {
        return xuClass;
    }

    public QueueController getQueueController() {
        return this.queueController;
    }

    public ESQAccount getAccount() {
        return this.account;
    }

    public boolean shouldUpdateBoxlistInBackground() {
        return shouldUpdateBoxlistInBackground;
    }

    public boolean needsLocation() {
        return this.needsLocation;
    }

    /**
     * Returns the account's services directory plus the service id and a slash, for example the
     * directory plus "svc1/", so callers can append file names; the folder is created if it is
     * missing.
     */
    private String getServiceFolderName() {
        String serviceDirectoryUrl = FileUtils.getServicesDirectoryUrlForAccount(applicationContext, account.getAccountId(), true);
        String servicePath = serviceDirectoryUrl + getServiceId() + "/";
        boolean fileExists = FileUtils.doesFileExist(servicePath);
        if (!fileExists) {
            FileUtils.createFolder(servicePath);
        }
        return servicePath;
    }

    private void writeBoxlistToFilePath(final Boxlist boxList, final String filePath, final BoxlistReceivedCallback callback) {
        // With caching, the boxlist is written first; once the write finishes it is compared with
        // the previous cached one, stored, used to preload forms and reported. Without caching
        // nothing is written, the callback always gets didChange true, and no forms are preloaded.
        if (cachingStrategy != CachingStrategy.NO_CACHING) {
            serializer.write(boxList, new File(filePath), new AsyncSerializer.AsyncSerializationCallback() {
                @Override
                public void onWriteXmlFinished() {
                    // hasChanged must be computed before cachedBoxlist is replaced.
                    boolean hasChanged = !Objects.equals(cachedBoxlist, boxList);
                    cachedBoxlist = boxList;
                    loadFormsForBoxList(boxList);
                    if (callback != null) {
                        callback.onBoxlistReceived(pendingTransactionsJournal.createUserViewForBoxList(boxList), hasChanged);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // A failed write leaves cachedBoxlist unchanged and reports only the exception
                    // message.
                    if (callback != null) {
                        callback.onError(exception.getMessage());
                    }
                }
            });
        } else if (callback != null) {
            callback.onBoxlistReceived(pendingTransactionsJournal.createUserViewForBoxList(boxList), true);
        }

    }

    private void readBoxListFromFilePath(final String filePath, final BoxlistReceivedCallback callback) {
        serializer.read(Boxlist.class, new File(filePath),
                new AsyncSerializer.AsyncDeserializationCallback() {
                    @Override
                    public <T> void onReadXmlFinished(T result) {
                        // The read result replaces the cache even when no callback is given.
                        cachedBoxlist = (Boxlist) result;
                        if (callback != null) {
                            callback.onBoxlistReceived(pendingTransactionsJournal.createUserViewForBoxList(cachedBoxlist), false);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        // A malformed file falls back to a server load that rewrites the same
                        // path, but only when a callback is waiting. getCachedBoxlist passes none,
                        // so on that path only the warning is logged.
                        EsqLog.logException("xml malformed - cached boxList from filePath: " + filePath, exception, LogSeverity.WARNING);
                        if (callback != null) {
                            loadBoxListForService(filePath, callback, null);
                        }
                    }
                });
    }

    public Boxlist getCachedBoxlist() {
        // Starts a read from disk when nothing is cached. The method returns cachedBoxlist as it
        // stands at return time, which the read's callback may set only later.
        if (cachedBoxlist == null) {
            String boxPath = getServiceFolderName() + "boxlist.xml";
            if (FileUtils.doesFileExist(boxPath)) {
                readBoxListFromFilePath(boxPath, null);
            }
        }
        return cachedBoxlist;
    }

    public boolean isNeedsBoxListCall() {
        return needsBoxListCall;
    }

    /**
     * transactionFinished sets it to true; nothing in this class ever sets it to false.
     */
    public void setNeedsBoxListCall(boolean needsBoxListCall) {
        this.needsBoxListCall = needsBoxListCall;
    }
}
