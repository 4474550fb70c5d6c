/*
 * Process-wide registry of open form edit sessions, keyed by session id. Sessions are created and
 * registered here, looked up by id or by the uuid of a form element they hold, and closed by
 * removing their listeners and dropping them from the map. Lookups that find nothing return a
 * DummyEditSession rather than null.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.util.HashMap;

public class EditSessionProvider
{
    private static EditSessionProvider instance = null;
    private final HashMap<String, FormEditSession> editSessionHashMap;

    private EditSessionProvider()
    {
        this.editSessionHashMap = new HashMap<>();
    }

    /**
     * Created lazily on the first call. Only this method is synchronized; the map operations are
     * not.
     */
    public static synchronized EditSessionProvider getInstance()
    {
        if (instance == null)
        {
            instance = new EditSessionProvider();
        }
        return instance;
    }

    public FormEditSession createFormEditSession(final Form form, final String serviceId, boolean useEditScript)
    {
        FormEditSession editSession = FormEditSession.withForm(form, serviceId, useEditScript);
        editSessionHashMap.put(editSession.getSessionId(), editSession);
        // Runs after registration, so the session can already be found by id; the activity-based
        // factory below does not make this call.
        editSession.createExpressionInitialState();

        EsqLog.logEditScript("start", editSession, form.getOriginalId());
        return editSession;
    }

    public FormEditSession createFormEditSession(FormActivity formActivity, FormHead formHead, Form form, boolean useEditScript)
    {
        FormEditSession editSession = FormEditSession.withActivityContext(formActivity, formHead, form, useEditScript);
        editSessionHashMap.put(editSession.getSessionId(), editSession);
        EsqLog.logEditScript("start", editSession, formActivity.boxViewModel.getOriginalIdById(formActivity.formViewModel.formID));
        return editSession;
    }

    public EditSession getEditSession(String sessionId)
    {
        if (!this.editSessionHashMap.containsKey(sessionId))
        {
            // A missing id gives a fresh no-op session, so callers need hasSession to tell whether
            // a session is really absent.
            return new DummyEditSession();
        }
        return this.editSessionHashMap.get(sessionId);
    }

    EditSession getEditSessionForFormElementUUID(String formElementUUID)
    {
        // Returns the first session holding the element in HashMap iteration order, which is
        // unspecified when several sessions match.
        for (String key : this.editSessionHashMap.keySet())
        {
            FormEditSession candidate = this.editSessionHashMap.get(key);
            if (candidate.hasFormElementWithUUID(formElementUUID))
            {
                return candidate;
            }
        }
        return new DummyEditSession();
    }

    public void closeEditSession(String sessionId)
    {
        if (!this.editSessionHashMap.containsKey(sessionId))
        {
            return;
        }

        // clean up
        this.cleanForm(sessionId);

        this.editSessionHashMap.remove(sessionId);
    }

    public void closeAllEditSessions()
    {
        // clean up
        for (String key : this.editSessionHashMap.keySet())
        {
            this.cleanForm(key);
        }

        this.editSessionHashMap.clear();
    }

    private void cleanForm(String sessionId)
    {
        FormEditSession formEditSession = this.editSessionHashMap.get(sessionId);

        // remove all edit listeners
        formEditSession.removeAllListeners();
    }

    public boolean hasSession(String session)
    {
        return this.editSessionHashMap.containsKey(session);
    }
}
