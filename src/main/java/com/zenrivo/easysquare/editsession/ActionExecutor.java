/*
 * Contract for collecting a form's actions, looking them up by index, link or id hash, and running
 * them; processAction tells the caller through ActionResponse what to do next.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;

import java.util.ArrayList;

public interface ActionExecutor {

    /**
     * On CONFIRMATION_DIALOG_REQUESTED the caller confirms with the user and calls processAction
     * again with isConfirmationDialogShown true.
     */
    enum ActionResponse {
        ACTION_PROCESSED,
        SERVER_ACTION_PROCESSED,
        ACTION_COULD_NOT_BE_PROCESSED,
        CONFIRMATION_DIALOG_REQUESTED,
        WAIT_FOR_SERVER_DIALOG_REQUESTED
    }

    void addActions(ArrayList<Action> newActions);
    void setFormHead(FormHead formHead);
    FormHead getFormHead();
    void createActionsLookupTable(final Form parentForm, final ActionExecutorImpl.ActionExecutorDelegate delegate);
    boolean isActionValid(Action action);
    Action getAction(int actionIndex);
    Action getAction(String linkString);
    Action getActionWithIdHash(int idHash);
    ActionResponse processAction(Action action, boolean isConfirmationDialogShown, boolean abortable);

}
