/*
 * Contract for a session that edits one form: lookups of elements, choices and sources, saving and
 * closing the form, edit-script resume and deletion, listener registration and edit notifications.
 * FormEditSession is the real implementation, and DummyEditSession is the empty one returned when
 * no session exists.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.editsession.exceptions.ElementNotFoundException;

import java.io.File;
import java.util.List;

public interface EditSession {

    /**
     * Answer to canCloseForm: closing is either accepted at once or held until the user confirms
     * for one of the listed reasons, with the related Action passed along.
     */
    interface EndSessionCallback{
        void onCloseFormAccepted();
        public enum ConfirmationReason{
            DISCARD_CHANGES,
            READ_CONFIRMATION,
            ACTION_CONFIRMATION
        }
        void onNeedUserConfirmation(ConfirmationReason reason, Action action);
    }

    Form getParentForm();

    ActionExecutor actionExecutor();

    FormElement getFormElementWithUUID(String formUid) throws ElementNotFoundException;

    Choice getChoiceWithUUID(String choiceUid) throws ElementNotFoundException;

    Field getSourceWithUID(String sourceUid);

    List<FormElement> findFormElementByRefName(String refName, boolean returnFirstFound, String searchTargetUid, boolean searchDown);

    File getFormAsXml(String serviceUrl) throws Exception;

    void saveForm();

    void closeFormAndPerformActions(boolean silent, boolean keepLockAfterAction);

    void resumeEditScript();

    void deleteEditScript();

    boolean hasOpenEditScript();

    String getServiceId();

    String getSessionId();

    void addSessionListener(EditSessionListener editSessionListener);

    void removeSessionListener(EditSessionListener editSessionListener);

    void saveEditSession(Field sourceField);

    /**
     * details may be null; the edit-script replay passes null after reapplying a change.
     */
    void fieldValueEdited(Field sourceField, EditChange details);

    void fieldValueEditedWithoutSave(Field sourceField, EditChange details);

    void reIndexParentForm();

    String createFlatSummaryFromForm(FormElement forcedForElement);

    boolean isCurrentFormEdited();

    void canCloseForm(EndSessionCallback callback);

    void setShowInvalidIcon(boolean showInvalidIcon);

    boolean isShowInValidIcon();

    void reset();
}
