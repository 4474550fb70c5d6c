package com.zenrivo.easysquare.editsession;

import android.content.Context;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.OpenURLActionType;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.usecases.error.ErrorActivity;

/**
 * This class is responsible for handling URL actions.
 */
public class UrlHandler {

    /**
     * The wait-for-server branch casts this to ActionExecutorImpl, so any executor that can return
     * that response must be that class.
     */
    private ActionExecutor executor;
    private Context context;

    /**
     * This constructor expects the actual {@link ActionExecutor} and {@link Context}.
     */
    public UrlHandler(ActionExecutor executor, Context context) {
        this.executor = executor;
        this.context = context;
    }

    /**
     * Processes the action registered for the given URL. For not existing actions this
     * method will handle the URL as OpenURLAction, e.g. if the URL is a link to a website.
     *
     * @param url The URL of the action to be processed
     * @param hasConfirmation whether the action has already been confirmed by the user
     * @param errorMessageId Resource Id of the error message which should be shown to the user, if the
     *                   action could not be processed
     * @return false if the action was processed without further handling, true otherwise
     */
    public boolean handleUrl(final String url, final boolean hasConfirmation, final int errorMessageId) {
        Action action = executor.getAction(url);
        // A URL with no registered action is wrapped as an open-URL action, for example a plain
        // website link.
        if (action == null) {
            OpenURLActionType openUrlActionType = new OpenURLActionType();
            openUrlActionType.setUrl(url);
            action = new Action();
            action.setType(openUrlActionType);
        }
        if (executor.isActionValid(action)) {
            ActionExecutor.ActionResponse response = executor.processAction(action, hasConfirmation, true);
            // The dialog is shown only if the action defines a confirmation. Without one, the
            // response falls through to the later checks and the method returns false.
            if (action.getConfirmation() != null &&
                    response.equals(ActionExecutor.ActionResponse.CONFIRMATION_DIALOG_REQUESTED)) {
                // don't execute the action, but trigger confirmation dialog - if the user wants
                // the action to be executed, we'll call this method again
                DialogManager dialogManager = new DialogManager(this.context);
                // The positive button re-enters with hasConfirmation true, and the negative button
                // does nothing.
                dialogManager.showConfirmationDialog(action.getConfirmation(),
                        (dialog, which) -> handleUrl(url, true, errorMessageId),
                        (dialog, which) -> { /* do nothing */ });
            } else if (response.equals(ActionExecutor.ActionResponse.WAIT_FOR_SERVER_DIALOG_REQUESTED)) {
                ((ActionExecutorImpl) executor).handleWaitingForServerDialog();
            } else if (response.equals(ActionExecutor.ActionResponse.ACTION_COULD_NOT_BE_PROCESSED)) {
                ErrorActivity.showError(this.context,
                        this.context.getResources().getString(errorMessageId));
            } else {
                return false;
            }
        } else {
            // if the action is invalid, show the error and abort
            ErrorActivity.showError(this.context,
                    this.context.getResources().getString(R.string.form_errorvalid2));
        }
        // true means this method already handled the outcome with a dialog or an error screen.
        return true;
    }
}
