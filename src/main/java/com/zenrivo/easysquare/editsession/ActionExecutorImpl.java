package com.zenrivo.easysquare.editsession;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.CloseFormActionType;
import com.zenrivo.easysquare.data.actions.MailActionType;
import com.zenrivo.easysquare.data.actions.OpenMapActionType;
import com.zenrivo.easysquare.data.actions.OpenURLActionType;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.TestingFlags;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * This class deals with the action that are defined in the boxlist. Actions are collected (per
 * FormHead) and then executed if the user selects them.
 */
public class ActionExecutorImpl implements ActionExecutor {
    private List<Action> actions;
    private FormHead formHead;
    private Context context;
    private HashMap<Integer, Action> actionHashMap = new HashMap<>();

    /**
     * Held weakly, so get() can return null once the session is gone; every use must allow for
     * that.
     */
    private final WeakReference<FormEditSession> editSession;

    ActionExecutorImpl(FormActivity formActivity, FormEditSession editSession) {
        this.context = formActivity;
        this.editSession = new WeakReference<>(editSession);
    }

    ActionExecutorImpl(FormEditSession editSession) {
        this.editSession = new WeakReference<>(editSession);
    }

    private String getServiceId() {
        return editSession.get() != null ? editSession.get().getServiceId() : null;
    }

    public void handleWaitingForServerDialog() {
        // Assumes context is a FormActivity, which holds only when the FormActivity constructor
        // was used.
        new DialogManager(context).showWaitingForServerDialog((dialogInterface, which) -> {
            dialogInterface.dismiss();
            String serviceId = ((FormActivity) context).formViewModel.getFormEditSession().getServiceId();
            if (ESQAccountManager.getInstance().getService(serviceId) != null
                    && ESQAccountManager.getInstance().getService(serviceId).getQueueController() != null) {
                EsqService esqService = ESQAccountManager.getInstance().getService(serviceId).getQueueController().getParentEsqService();
                if (esqService != null)
                    esqService.abortTransaction((FormActivity) context);

                ((FormActivity) context).boxViewModel.updateUploadStatus();
            }
        });
    }

    private void startActivity(Intent intent) {
        if (intent != null) {
            // NEW_TASK is needed when starting from the application context; it is left off under
            // Espresso tests.
            if (!TestingFlags.isEspressoTesting())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // A FormActivity context gets the forward animation; any other case starts from
                // the application context.
                if (this.context != null && this.context instanceof FormActivity) {
                    ((FormActivity) this.context).startActivityForwardAnimation(intent);
                } else
                    EasysquareApplication.getInstance().getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                // Start failures, such as no app able to handle the intent, are logged and not
                // rethrown.
                Timber.e(e);
            }
        }
    }


    /**
     * Each call replaces the whole map. Keys are id hashCodes, so when two ids share a hash the
     * later action wins; actions with a null id are left out.
     */
    @Override
    public void addActions(ArrayList<Action> newActions) {
        // Clear the map before adding new actions
        actionHashMap.clear();

        // Populate the hashmap with the current actions
        for (Action action : newActions) {
            if (action.getId() != null)
                actionHashMap.put(action.getId().hashCode(), action);
        }
    }

    @Override
    public Action getActionWithIdHash(int idHash) {
        // Null for an unknown hash or an invalid action. The validity check may save the form and
        // toggle the invalid icon.
        Action action = actionHashMap.get(idHash);

        if (action != null && isActionValid(action)) {
            return action;
        }

        return null;
    }


    @Override
    public void setFormHead(FormHead formHead) {
        this.formHead = formHead;
    }

    @Override
    public FormHead getFormHead() {
        return this.formHead;
    }

    @Override
    public void createActionsLookupTable(final Form parentForm, final ActionExecutorDelegate delegate) {
        EsqService esqService;

        // With no service id nothing is looked up and the delegate is never called.
        if (getServiceId() == null)
            esqService = null;
        else
            esqService = ESQAccountManager.getInstance().getService(getServiceId());

        if (esqService != null) {
            // Asynchronous: the lookup table is built only when the boxlist arrives. On error it
            // is only logged and the delegate is not called.
            esqService.getBoxList(new EsqService.BoxlistReceivedCallback() {
                @Override
                public void onBoxlistReceived(Boxlist boxList, boolean boxListHasChanged) {
                    createActionsLookupTable(parentForm, boxList, delegate);
                }

                @Override
                public void onError(String errorMessage) {
                    Timber.e(errorMessage);
                }
            });
        }
    }

    /**
     * Get the actions for a FormHead and save them in the actions variable.
     * <p>
     * In order to get the Actions that are relevant for the FormHead the executor looks first into
     * the actions of the form. If there are no actions it takes the actions of the corresponding
     * box, if that box exists.
     */
    private void createActionsLookupTable(Form parentForm, Boxlist boxlist, ActionExecutorDelegate delegate) {
        Box box;

        // Replaces any formHead set earlier through setFormHead.
        formHead = boxlist.formHeadWithResourceId(parentForm.getId());
        box = boxlist.getBoxContainingFormHead(formHead);

        // Get the actions out of the form first
        if (parentForm.getActions().isEmpty()) {
            // There aren't any actions in the form get them from the box.
            if (box != null) {
                actions = createActionsFromParentActions(box.getActions());
            }
        } else {
            actions = createActionsFromParentActions(parentForm.getActions());
        }

        // Finally call the delegate to notify the action executor is done doing its job
        if (delegate != null) {
            // The delegate may receive null when actions were never assigned.
            delegate.onActionsCollected(actions);
        }
    }

    /**
     * Create a list of actions from a starting list of actions.
     *
     * @param parentActions The list of actions from which to start creating the other list
     * @return The list of actions that pass the map action filter.
     */
    private List<Action> createActionsFromParentActions(List<Action> parentActions) {
        // Keeps the parent order and drops map actions that should not be shown.
        List<Action> tempActions = new ArrayList<>();
        // For each action we get from the parent, filter if it's a map action
        for (Action action : parentActions) {
            if (filterMapActions(action)) {
                tempActions.add(action);
            }
        }

        return tempActions;
    }

    /**
     * Checks if the action is valid. An action is valid if it doesn't require valid form data or if
     * the sheet of the form is valid. A server action saves the form before the check.
     *
     * @param action The action to check
     * @return true if it is valid, false if it's not valid.
     */
    @Override
    public boolean isActionValid(Action action) {
        Sheet sheet;
        FormEditSession session = editSession.get();

        if (session == null) {
            return false;
        }

        // Server actions save the form before the check, even when the result turns out invalid.
        if (action.getType() instanceof ServerActionType) {
            // Always save the form if it is a server action
            session.saveForm();
        }

        sheet = session.getParentForm().getSheet();
        boolean valid = !action.isRequiresValidForm() || sheet.isValid();
        // The invalid icon is updated on every check, so this method has side effects on the
        // session.
        session.setShowInvalidIcon(!valid);

        return valid;
    }

    /**
     * @param actionIndex The selected action index
     * @return True if the index is inside the array list of actions and the action is valid.
     */
    private boolean isActionWithIndexValid(int actionIndex) {

        // The index must be below the list size; a null list yields false.
        if (actions != null && actionIndex < actions.size()) {
            return isActionValid(actions.get(actionIndex));
        }

        return false;
    }

    /**
     * Get an action from the action list according to its index in the list.
     *
     * @param actionIndex The index of the selected action
     * @return The action at the provided index or null if it doesn't exist or isn't valid.
     */
    @Override
    public Action getAction(int actionIndex) {
        if (isActionWithIndexValid(actionIndex)) {
            return actions.get(actionIndex);
        }

        return null;
    }

    /**
     * Get an action based on a link passed to this class. This function is for performing actions
     * that are called by opening links.
     *
     * @param linkString The link of an action
     * @return The relevant action or null if it can't be found
     */
    @Override
    public Action getAction(String linkString) {
        if (linkString.startsWith("oppc://")) {
            Uri uri = Uri.parse(linkString);
            String actionId;

            if (uri != null) {
                actionId = uri.getQueryParameter("id");
                if (actionId != null) {
                    if (actions != null) {
                        // First, check if the action is inside the currently assigned actions
                        for (Action action : actions) {
                            if (Objects.equals(action.getId(), actionId)) {
                                // Check if action is a server action, if so set it's parameters
                                if (action.getType() instanceof ServerActionType) {
                                    ((ServerActionType) action.getType()).setActionParams(uri.getQueryParameter("q"));
                                }
                                return action;
                            }
                        }
                    }

                    if (actionHashMap != null) {
                        // If the action is not present in the current list, check the entire action list
                        for (Action action : actionHashMap.values()) {
                            if (Objects.equals(action.getId(), actionId)) {
                                // Check if action is a server action, if so set it's parameters
                                if (action.getType() instanceof ServerActionType) {
                                    ((ServerActionType) action.getType()).setActionParams(uri.getQueryParameter("q"));
                                }
                                return action;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * This function checks the action type and selects the corresponding method to deal with the
     * selected action.
     *
     * @param action                    The action being processed
     * @param isConfirmationDialogShown Is the confirmation dialog shown?
     * @param abortable                 Is the action abortable (only relevant for server actions)
     * @return The result is an ActionResponse that can be one of the following values:
     * <li>ACTION_PROCESSED - The action was processed. This value is returned if for example a summary or send via mail was started.<li/>
     * <li>SERVER_ACTION_PROCESSED - The resulting status of a server action when it has been processed and no response from the server was requested.</li>
     * <li>ACTION_COULD_NOT_BE_PROCESSED - The action could not be processed e.g. Summary is empty or action is null.</li>
     * <li>CONFIRMATION_DIALOG_REQUESTED - A confirmation dialog should be displayed.</li>
     * <li>WAIT_FOR_SERVER_DIALOG_REQUESTED - A response from the server has been requested so display the wait dialog.</li>
     */
    @Override
    public ActionResponse processAction(Action action, boolean isConfirmationDialogShown, boolean abortable) {
        // Logged before the null check, so null actions are logged too.
        EsqLog.logPerformAction(action, editSession);
        ActionResponse response = ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;

        if (action != null) {
            // Check if a confirmation dialog should be displayed
            if (!isConfirmationDialogShown && action.isConfirmationRequired()) {
                // A confirmation is requested when visibility is "true", is empty, or is "dirty"
                // while the form has edits; other values go straight to the action.
                if ((action.getConfirmation().getVisibility().equals("dirty") && editSession.get().isCurrentFormEdited())
                        || action.getConfirmation().getVisibility().equals("true")
                        || action.getConfirmation().getVisibility().equals("")) {
                    return ActionResponse.CONFIRMATION_DIALOG_REQUESTED;
                }
            }

            // If no confirmation is required, or the confirmation has been approved continue with the selected action
            if (action.getType() instanceof ServerActionType)
                return serverActionSelected((ServerActionType) action.getType(), abortable);
            else if (action.getType() instanceof OpenMapActionType)
                response = openMapActionSelected((OpenMapActionType) action.getType());
            else if (action.getType() instanceof OpenURLActionType)
                response = openUrlActionSelected((OpenURLActionType) action.getType());
            else if (action.getType() instanceof MailActionType)
                response = createMailActionWithXml((MailActionType) action.getType());
            else if (action.getType() instanceof SummaryActionType)
                response = createSummary((SummaryActionType) action.getType());
        }
        return response;
    }


    private ActionResponse createSummary(SummaryActionType actionType) {
        String summary;
        EditSession formEditSession = editSession.get();

        if (actionType == null || (formEditSession == null))
            return ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;

        // A null summary means there is nothing to show, so no activity is started.
        summary = formEditSession.createFlatSummaryFromForm(null);

        if (summary != null) {
            Intent intent = IntentUtils.getFormSummaryIntent(summary, getServiceId(), actionType.getConfiguration());
            intent.putExtra("b_id", editSession.get().getBoxID());
            startActivity(intent);

            return ActionResponse.ACTION_PROCESSED;
        } else
            return ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;
    }

    private ActionResponse createMailActionWithXml(MailActionType actionType) {
        File file;
        String subject;
        EditSession formEditSession = editSession.get();

        if (actionType == null || (formEditSession == null))
            return ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;

        // The sheet title serves as the subject and is passed to the XML export.
        subject = formEditSession.getParentForm().getSheet().getTitle();

        try {
            file = formEditSession.getFormAsXml(subject);
        } catch (Exception e) {
            Timber.e(e);
            return ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;
        }

        sendXmlWithEMail(file, actionType.getRecipient());

        return ActionResponse.ACTION_PROCESSED;
    }

    private void sendXmlWithEMail(File file, String emailAdress) {
        Intent emailIntent;
        emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        //The targets adress
        if (!TextUtils.isEmpty(emailAdress))
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAdress});

        Context appContext = EasysquareApplication.getInstance().getApplicationContext();
        Uri uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", file);
        //The file, which the mail app may read
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        //Create chooser that lets user choose an email client
        Intent chooser = Intent.createChooser(emailIntent, "Email:");
        startActivity(chooser);
    }

    private ActionResponse openUrlActionSelected(OpenURLActionType actionType) {
        final String url;
        Intent intent;

        url = actionType.getUrl();

        if (url == null)
            return ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;

        // A null intent means the link is handled in the app, by its navigation type below.
        intent = ESQLinkUtil.getNavigationIntent(url, editSession.get() != null ? editSession.get().getCurrentXuClass() : null);

        if (intent != null) {
            startActivity(intent);
            return ActionResponse.ACTION_PROCESSED;
        } else {
            switch (ESQLinkUtil.getLinkNavigationType(Uri.parse(url))) {
                // oppc falls through to openform: both reset the edit session only. resetForm also
                // resets the sheet. Any other type is not processed.
                case oppc:
                    // This is the case for favorite entries and oppc actions.
                case openform:
                    editSession.get().reset();
                    return ActionResponse.ACTION_PROCESSED;
                case resetForm:
                    editSession.get().reset();
                    // Reset the sheet, too.
                    editSession.get().getParentForm().getSheet().reset();
                    return ActionResponse.ACTION_PROCESSED;
            }
        }

        return ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;
    }

    private ActionResponse openMapActionSelected(OpenMapActionType actionType) {
        if (formHead != null && formHead.getAddress() != null && formHead.getAddress().hasLocation()) {
            double lat = formHead.getAddress().getLat();
            double lon = formHead.getAddress().getLon();

            // Geo query with the coordinates, labelled with the street
            Uri intentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", lat, lon, formHead.getAddress().getStreet()));

            startActivity(
                    IntentUtils.getActionViewIntent(intentUri, Objects.equals(actionType.getApplication(), "comgooglemaps")));

            return ActionResponse.ACTION_PROCESSED;
        }

        return ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;
    }

    /**
     * Depending of the command value, saves the form, sends the action request to the server and show a waiting dialog, or sends
     * the action without the form as parameter to the server
     *
     * @param serverActionType The action received from the Boxlist
     * @param abortable        Is the action abortable by clicking in Abort button waiting dialog?
     * @return Result of the operation defined by the value returned: <li>WAIT_FOR_SERVER_DIALOG_REQUESTED</li> when a response
     * from the server was requested, and if not the <li>SERVER_ACTION_PROCESSED</li>
     */
    private ActionResponse serverActionSelected(final ServerActionType serverActionType, boolean abortable) {
        final FormEditSession formController = editSession.get();
        if (formController == null) {
            // Throws instead of returning a response, so a missing session surfaces as an
            // exception.
            throw new IllegalStateException("ActionExecutorImpl needs its formEditSession");
        }

        EsqService esqService = getServiceId() == null ? null : ESQAccountManager.getInstance().getService(getServiceId());

        if (esqService == null) {
            throw new IllegalStateException("There must always be a esqService for a selected form. " +
                    "ServiceId = " + getServiceId() + " " +
                    "Account Services = " + ESQAccountManager.getInstance().getCurrentAccount().getEsqServices().size());
        }

        // Reset the cancellation request to false when we begin processing the form action
        esqService.setUserWantsAbort(false);

        // Close-form actions save only with forceSave; every other server action always saves.
        if (serverActionType instanceof CloseFormActionType) {
            if (((CloseFormActionType) serverActionType).forceSave()) {
                formController.saveForm();
            }
        } else {
            // For actions that aren't closeform actions, save the form
            formController.saveForm();
        }

        // A new single-thread executor per call runs expression calculation off the UI thread.
        // Each send is posted back to the UI thread. The response below does not wait for it.
        Executors.newSingleThreadExecutor().execute(() -> {
            switch (serverActionType.getCommand()) {
                // These commands are sent without the form whatever the action class, and through
                // the overload without abortable.
                case "$BS_READCONFIRMED":
                case "restore":
                    // The read confirmed and restore commands are sent without the form.
                    ((FormActivity) context).runOnUiThread(() -> esqService.sendActionWithoutForm(formController, serverActionType));
                    break;
                default:
                    // A close-form without forceSave is sent without the form but keeps abortable.
                    if (serverActionType instanceof CloseFormActionType) {
                        if (((CloseFormActionType) serverActionType).forceSave()) {
                            // Calculate the expressions and send the form with the action
                            formController.getParentForm().getSheet().calculateAllExpressions();
                            sendActionRequestAndSetUploadState(serverActionType, abortable, formController, esqService);
                        } else {
                            ((FormActivity) context).runOnUiThread(() -> esqService.sendActionWithoutForm(formController, serverActionType, abortable));
                        }
                        break;
                    }

                    // Always calculate expressions for the server actions
                    formController.getParentForm().getSheet().calculateAllExpressions();
                    sendActionRequestAndSetUploadState(serverActionType, abortable, formController, esqService);
                    break;
            }
        });

        // Depends only on isWaitForResponse, and is returned before the background send has run.
        return serverActionType.isWaitForResponse() ? ActionResponse.WAIT_FOR_SERVER_DIALOG_REQUESTED : ActionResponse.SERVER_ACTION_PROCESSED;
    }

    private void sendActionRequestAndSetUploadState(ServerActionType serverActionType, boolean abortable, FormEditSession formController, EsqService esqService) {
        // Runs on the UI thread.
        ((FormActivity) context).runOnUiThread(() -> {
            // Send the action request and set the upload state to "Uploading..."
            String formType = (formHead != null) ? formHead.getType() : "standard";

            // Set the formHead status upload to true
            if (formHead != null)
                formHead.setIsUploading(true);

            esqService.sendFormWithAction(formController, formType, serverActionType, abortable);
        });
    }

    /**
     * Checks if the action is a mapaction, and if it is, checks which kind of map app is required
     * to perform it. Returns true if it should show it as an available action in the menu.
     *
     * @param action The action to be inspected
     * @return true if the action should be shown as an available action in the menu
     */
    private boolean filterMapActions(Action action) {
        String application;
        boolean shouldShowButton = true;

        // Non-map actions are always shown. A map action with a null application is shown,
        // comgooglemaps is shown only when Google Maps is installed, and every other application
        // is hidden.
        if (action.getType() instanceof OpenMapActionType) {
            application = ((OpenMapActionType) action.getType()).getApplication();

            if ("comgooglemaps".equals(application) && !isAppInstalled("com.google.android.apps.maps")) {
                // Google Maps is requested but not installed
                shouldShowButton = false;
            }
            // Map applications other than Google Maps are not shown
            else if (application != null && !"comgooglemaps".equals(application)) {
                shouldShowButton = false;
            }
        }

        return shouldShowButton;
    }

    private boolean isAppInstalled(String appName) {
        boolean appInstalled = true;

        PackageManager pm = EasysquareApplication.getInstance().getApplicationContext().getPackageManager();
        try {
            // NameNotFoundException is the only signal for "not installed"; the returned info is
            // not used.
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Called once the lookup table is built from the boxlist.
     */
    public interface ActionExecutorDelegate {
        void onActionsCollected(List<Action> actions);
    }
}
