/*
 * A no-op EditSession that stands in when no real session exists for a requested id or element.
 * EditSessionProvider hands one out instead of null, so callers keep working without a null check.
 * Every method either does nothing or returns an empty object, false or null. Nothing is stored,
 * so every call builds fresh objects, and no edits, listeners or saves ever take effect.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.DummyFormElement;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DummyEditSession implements EditSession
{

    /**
     * This class is returned in
     * case no real edit session was initiated with actual data
     * don't use this
     */
    DummyEditSession(){}

    /**
     * Each call returns a new empty Form, so changes made to it are lost and two calls never yield
     * the same instance.
     */
    @Override
    public com.zenrivo.easysquare.data.forms.Form getParentForm() {
        return new com.zenrivo.easysquare.data.forms.Form();
    }

    @Override
    public ActionExecutor actionExecutor() {
        // Built anew on each call and keeps no table of actions, so adding actions or setting a
        // form head leaves later lookups returning null and validity checks returning false.
        return new ActionExecutor()
        {
            @Override
            public void createActionsLookupTable(com.zenrivo.easysquare.data.forms.Form form, ActionExecutorImpl.ActionExecutorDelegate delegate)
            {

            }

            @Override
            public ActionResponse processAction(com.zenrivo.easysquare.data.actions.Action action, boolean haNeedsConfirmation, boolean isActiveFormLocked)
            {
                // Logged at error level because reaching this means an action was aimed at a
                // session that does not exist; the caller gets ACTION_COULD_NOT_BE_PROCESSED
                // rather than an exception.
                Timber.e("DummyEditSession processAction");
                return ActionResponse.ACTION_COULD_NOT_BE_PROCESSED;
            }

            @Override
            public com.zenrivo.easysquare.data.actions.Action getAction(int actionHashCode)
            {
                return null;
            }

            @Override
            public FormHead getFormHead()
            {
                return null;
            }

            @Override
            public com.zenrivo.easysquare.data.actions.Action getAction(String actionDataId)
            {
                return null;
            }

            @Override
            public com.zenrivo.easysquare.data.actions.Action getActionWithIdHash(int actionDataId)
            {
                return null;
            }

            @Override
            public boolean isActionValid(com.zenrivo.easysquare.data.actions.Action action)
            {
                return false;
            }

            @Override
            public void setFormHead(FormHead formHead) {

            }

            @Override
            public void addActions(ArrayList<com.zenrivo.easysquare.data.actions.Action> actions)
            {

            }
        };
    }

    /**
     * Never throws ElementNotFoundException although the interface allows it; an unknown uuid
     * yields a fresh placeholder element.
     */
    @Override
    public FormElement getFormElementWithUUID(String uuid) {
        return new DummyFormElement();
    }

    @Override
    public Choice getChoiceWithUUID(String uuid)
    {
        return new Choice();
    }

    /**
     * Any uid yields a new, empty ImageField, whatever kind of field the uid would name in a real
     * session.
     */
    @Override
    public Field getSourceWithUID(String uid) {
        return new ImageField();
    }

    @Override
    public List<FormElement> findFormElementByRefName(String refname, boolean terminateOnFirstFound, String startSearchElement, boolean searchDownwards) {
        return new ArrayList<>();
    }

    /**
     * Only wraps the given string as a path; nothing is written, so the returned File may not
     * exist.
     */
    @Override
    public File getFormAsXml(String formUid) {
        return new File(formUid);
    }

    @Override
    public void saveForm()
    {

    }

    @Override
    public void closeFormAndPerformActions(boolean closeForm, boolean sendReadConfirmation)
    {

    }

    @Override
    public void resumeEditScript()
    {

    }

    @Override
    public void deleteEditScript()
    {

    }

    @Override
    public boolean hasOpenEditScript() {
        return false;
    }

    @Override
    public void addSessionListener(EditSessionListener listener) {

    }

    @Override
    public void removeSessionListener(EditSessionListener listener) {

    }

    @Override
    public void reIndexParentForm() {

    }

    /**
     * Returns null, as does getSessionId, so callers that use these as map keys or in strings must
     * allow for null.
     */
    @Override
    public String getServiceId() {
        return null;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public void saveEditSession(Field sourceField)
    {

    }

    @Override
    public void fieldValueEdited(Field sourceField, EditChange editChange)
    {

    }

    @Override
    public void fieldValueEditedWithoutSave(Field sourceField, EditChange editChange)
    {

    }

    /**
     * Returns null rather than an empty string, so callers must handle it.
     */
    @Override
    public String createFlatSummaryFromForm(FormElement forcedForElement)
    {
        return null;
    }

    @Override
    public boolean isCurrentFormEdited() {
        return false;
    }

    @Override
    public void canCloseForm(EndSessionCallback callback) {

    }

    @Override
    public void setShowInvalidIcon(boolean showInValidIcon) {

    }

    @Override
    public boolean isShowInValidIcon()
    {
        return false;
    }

    @Override
    public void reset() {

    }
}
