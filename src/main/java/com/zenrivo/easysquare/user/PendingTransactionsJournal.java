package com.zenrivo.easysquare.user;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.CloseFormActionType;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.BoxlistSection;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.Utils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;

import timber.log.Timber;

/**
 * Journaling for updating forms locally and create a modified
 * boxlist representing these local changes.
 */
public class PendingTransactionsJournal {
    final private Context applicationContext;
    final private ESQAccount account;

    private final Serializer serializer = EasysquareApplication.getSerializer();
    /**
     * Keyed by transaction ID. Every lookup by form ID is a linear scan over the values, and the
     * first match in hash order wins.
     */
    private HashMap<String, TransactionInfo> transactionInfoHashMap = new HashMap<>();

    /**
     * Create a journal for the provided account. Previous journals will be read from disk
     * if they exist.
     * @param applicationContext The application context to use for file IO.
     * @param account The account that this journal belongs to.
     */
    public PendingTransactionsJournal(Context applicationContext, ESQAccount account) {
        this.applicationContext = applicationContext;
        this.account = account;

        // Loads any journal saved earlier for this account. Without a file the journal starts
        // empty.
        readTransactionsJournal();
    }

    /**
     * Is there any journaled transaction whose server action locks the form?
     * @return true if a journaled transaction has a form locking action.
     */
    public boolean isLocksForm() {
        // True as soon as any journaled transaction, for any form, has a form-locking server
        // action.
        Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();

        for (String transactionInfoKey : transactionInfoKeys) {
            TransactionInfo transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo != null && transactionInfo.serverActionType != null && transactionInfo.serverActionType.isLocksForm()) {
                return true;
            }
        }

        return false;

    }

    /**
     * Is there a pending transaction for this form?
     * @param formId Form ID of the form.
     * @return true if there is a pending transaction for the form.
     */
    public boolean isFormPending(String formId) {
        // Matches on originalId, unlike isFormForFormIdPending, which matches on previousId.
        Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();

        for (String transactionInfoKey : transactionInfoKeys) {
            TransactionInfo transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo != null && transactionInfo.originalId != null && transactionInfo.originalId.equals(formId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the TransactionInfo associated with the provided form ID. The journal
     * is searched for a transaction whose "newId" matches the form ID.
     * @param formXmlId Form ID to search for.
     * @return TransactionInfo object or null if none was found.
     */
    public TransactionInfo getTransactionInfoForFormId(String formXmlId) {
        // Matches on newId, the ID the form is stored under in the forms folder.
        final Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();

        if (formXmlId == null) {
            return null;
        }

        for (String transactionInfoKey : transactionInfoKeys) {
            TransactionInfo transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo != null && transactionInfo.newId != null && transactionInfo.newId.equals(formXmlId)) {
                return transactionInfo;
            }
        }

        return null;
    }

    /**
     * Get the TransactionInfo associated with the provided form ID. The key
     * searched for is "originalId".
     * @param originalId Form XML ID.
     * @return TransactionInfo associated with the provided ID.
     */
    public TransactionInfo getTransactionInfoForOriginalId(String originalId) {
        final Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();

        if (originalId == null) {
            return null;
        }

        for (String transactionInfoKey : transactionInfoKeys) {
            TransactionInfo transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            // Needs both a newId and a server action type, so entries without an action never
            // match here.
            if (transactionInfo != null && transactionInfo.newId != null && transactionInfo.originalId.equals(originalId) && transactionInfo.serverActionType != null) {
                return transactionInfo;
            }
        }

        return null;
    }

    /**
     * Mark the transaction whose new ID matches the given form's ID as fully prepared
     * and write the journal.
     * @param parentForm Parent form of the standard style template form.
     * @return true if a matching transaction was marked, false otherwise, null if the form has no ID.
     */
    public Boolean setFormFullyPrepared(Form parentForm) {
        final Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();
        TransactionInfo transactionInfo;

        // Returns null when the form has no ID, false when nothing matches, and true after marking
        // the first match and saving the journal.
        String formId = parentForm.getId();

        if (formId == null)
            return null;

        for (String transactionInfoKey : transactionInfoKeys) {
            transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo != null && transactionInfo.newId != null && transactionInfo.newId.equals(formId)) {
               transactionInfo.setFullPrepared(true);
               transactionInfoHashMap.put(transactionInfoKey, transactionInfo);
               writeTransactionsJournal();
               return true;
            }
        }

        return false; // don't need to unset form because it's not in transaction.
    }

    /**
     * Write the pending transactions journal to disk.
     */
    public void updateJournal() {
        writeTransactionsJournal();
    }

    /**
     * Is there a pending transaction for this form?
     * @param formId Form ID to search for.
     * @return true if the form has a pending transaction.
     */
    public boolean isFormForFormIdPending(String formId) {
        final Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();

        if (formId == null) {
            return false;
        }

        for (String transactionInfoKey : transactionInfoKeys) {
            TransactionInfo transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo != null && transactionInfo.previousId != null && transactionInfo.previousId.equals(formId)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Get transactionInfo for given transaction ID.
     * @param transactionId Transaction ID associated with the given TransactionInfo.
     * @return The TransactionInfo object for the provided transaction ID.
     */
    public TransactionInfo getTransaction(String transactionId) {
        if (!transactionInfoHashMap.containsKey(transactionId)) {
            return null;
        }

        return transactionInfoHashMap.get(transactionId);
    }

    /**
     * Given a previous ID, find a transaction with a matching previous ID.
     * @param previousId The previous ID to match against (can be null).
     * @return The transaction info.
     */
    private TransactionInfo getTransactionForPreviousId(String previousId) {
        Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();
        TransactionInfo transactionInfo;

        for (String transactionInfoKey : transactionInfoKeys) {
            transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo.previousId == null) {
                continue;
            } else if (transactionInfo.previousId.equals(previousId)) {
                return transactionInfo;
            }
        }

        return null;
    }

    /**
     * Given a target resource ID, find the transaction with a matching target ID.
     * @param targetResourceId The target resource ID to match.
     * @return The transaction info object.
     */
    private TransactionInfo getTransactionForTargetId(String targetResourceId) {
        Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();
        TransactionInfo transactionInfo;

        for (String transactionInfoKey : transactionInfoKeys) {
            transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo.newId != null && transactionInfo.newId.equals(targetResourceId)) {
                return transactionInfo;
            }
        }

        return null;
    }

    /**
     * Add a form to the transaction journal.
     * @param form Form being transacted.
     * @param originalId The original form ID to be journaled.
     * @param targetId The new form ID to be journaled. This ID is used as the form's filename.
     * @param actionType Action type for the transaction.
     * @param isTemplate Whether the transaction was created from a template.
     * @param addToPendingTransactionFolder true if we should add the form to the local pending
     *                                      transaction folder.
     * @return The transaction ID of the form.
     */
    public String putTransactionForForm(Form form, String originalId, String targetId,
                                        ServerActionType actionType, boolean isTemplate,
                                        boolean addToPendingTransactionFolder) {
        String transactionId = Utils.createUUID();
        // The form is stored before the journal entry is written. A fresh UUID per call means
        // journaling the same form twice creates two separate entries.
        if (addToPendingTransactionFolder) {
            saveFormToPendingTransactionFolder(form, targetId);
        }
        transactionInfoHashMap.put(transactionId,
                new TransactionInfo(transactionId, originalId, form, targetId, actionType, isTemplate));
        writeTransactionsJournal();

        return transactionId;
    }

    /**
     * Add an action to the transaction journal.
     * @param formId Form ID to journal.
     * @return Transaction ID associated with the journal entry.
     */
    public String putTransactionForLoadAll(String formId) {
        String transactionId = Utils.createUUID();
        transactionInfoHashMap.put(transactionId,
                new TransactionInfo(transactionId, formId));
        writeTransactionsJournal();

        return transactionId;
    }

    /**
     * Remove a transaction from the journal, keeping its form in the form transactions
     * folder.
     * @param transactionId Transaction ID to remove.
     */
    public void removeTransactionForId(String transactionId) {
        removeTransactionForId(transactionId, false);
    }

    /**
     * Remove a transaction from the journal.
     * @param transactionId Transaction ID to remove.
     * @param removeFromUpdatesFolder True if we should remove the form from the local pending
     *                                transaction folder.  This should be used with care!
     */
    public void removeTransactionForId(String transactionId, boolean removeFromUpdatesFolder) {
        // Reload from disk first so that removal works on the stored journal, not on an in-memory
        // map that may be out of date. Any unsaved in-memory changes are replaced here.
        readTransactionsJournal();
        TransactionInfo transactionInfo = transactionInfoHashMap.get(transactionId);
        if (transactionInfo == null) {
            return;
        }

        // Only fully prepared transactions are removed. Any other transaction stays in the journal
        // without notice, and the journal file is written only when something was actually
        // removed.
        if (transactionInfo.isFullyPrepared()) {
            transactionInfoHashMap.remove(transactionId);
            if (removeFromUpdatesFolder) {
                removeFormFromPendingTransactionFolder(transactionInfo.newId);
            }
            writeTransactionsJournal();
        }
    }

    /**
     * Remove the transactions with the given original id from the journal.
     * @param originalId The original id of the form transaction to remove.
     */
    public void removeTransactionForOriginalId(String originalId) {
        final Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();
        TransactionInfo transactionInfo;

        for (String transactionInfoKey : transactionInfoKeys) {
            transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo != null && transactionInfo.originalId != null
                    && transactionInfo.originalId.equals(originalId)) {
                // Goes through the single-ID removal, so only fully prepared matches are actually
                // dropped, and their form files are kept.
                removeTransactionForId(transactionInfo.transactionId);
            }
        }
    }

    /** Create a modified boxlist for a user to view: display all
     * forms with derived types.
     * @param boxList The Boxlist object to clone and modify.
     * @return boxListCopy The user view of the boxlist.
     */
    public Boxlist createUserViewForBoxList(Boxlist boxList) {
        // NB: these two lines are necessary to remove any transactions in an illegal state.
        cleanIllegalStateTransactions();
        readTransactionsJournal();

        // With an empty journal the caller's own boxlist comes back rather than a copy, so callers
        // must not modify the result expecting the input to stay untouched.
        if (transactionInfoHashMap.size() == 0) {
            return boxList;
        }
        // Deep clone so that changing action types and form heads leaves the caller's boxlist as
        // it was. A failed clone yields null.
        Boxlist boxListCopy = (Boxlist) Utils.deepClone(boxList);

        if (boxListCopy == null)
            return null;

        for (BoxlistSection section: boxListCopy.getSections()) {
            for (Box box : section.getBoxes()) {
                for (Action action : box.getActions()) {
                    // Close-form actions keep the fixed type "cfat". Every other action is
                    // switched to its derived type.
                    if (!(action.getType() instanceof CloseFormActionType)) {
                        action.getType().setDerivedType();
                    } else {
                        action.getType().setType("cfat");
                    }
                }
                createUserViewForBox(box);
            }
        }

        return boxListCopy;
    }

    /**
     * Get the form that we stored in our pending transaction folder.
     * @param transactionId the transaction ID associated with the form.
     * @return The form, or null if there is no such transaction or stored form.
     */
    public String getFormForPendingTransactionId(String transactionId) {
        TransactionInfo transactionInfo = getTransaction(transactionId);
        if (transactionInfo == null) {
            return null;
        }
        // Returns the stored form's raw XML text, not a parsed form.
        return loadFormFromPendingTransactionFolder(transactionInfo.newId);
    }

    /**
     * Update existing changes to a form in the transactions folder.
     * @param form Form being updated.
     */
    public void updateFormInPendingTransactionsFolder(Form form) {
        String formPath = getFormsFolderName() + form.getId();
        String tempPath = getFormsFolderName() + form.getId() + "_temp";
        String previousFormPath = getFormsFolderName() + form.getPreviousId();

        // When the form is not yet stored under its current ID but its previous state is, that
        // older file is deleted, so the folder keeps only the latest state.
        if (!FileUtils.doesFileExist(formPath) && FileUtils.doesFileExist(previousFormPath)) {
            FileUtils.deleteRecursive(new File(previousFormPath));
        }

        File formFile = new File(formPath);
        File tempFile = new File(tempPath);

        try {
            // Serialize to a temporary file first, so the existing form file is only deleted once
            // the new state has been written successfully.
            serializer.write(form, tempFile);
            FileUtils.deleteRecursive(formFile);
            tempFile.renameTo(new File(formPath));
        } catch (Exception e) {
            Timber.e(e);
            // A failed write is rethrown unchecked, so callers must not assume the stored form was
            // updated.
            throw new IllegalStateException("Unable to overwrite existing form in " +
                    "pending transaction folder");
        }
    }

    /**
     * Mark the form as locked if it has a pending form locking action.
     * @param formFromServer A form that was fetched from the server.
     */
    public void updateLockedStatusOnPendingForm(Form formFromServer) {
        TransactionInfo transactionInfo = getTransactionForTargetId(formFromServer.getId());

        // The form is marked as locked only when the entry for its ID carries a locking server
        // action. Otherwise the form is left as it is.
        if (transactionInfo != null && transactionInfo.serverActionType != null && transactionInfo.serverActionType.isLocksForm()) {
            formFromServer.getSheet().setIsLockedByField(true);
        }
    }

    /**
     * Given the previous id of a form, follow the chain of transactions
     * and return the farthest transaction associated with it.
     *
     * @param previousId The previous ID of the form.
     * @param transactionInfoParsed The transaction info object.
     *
     * @return The farthest transaction.
     */
    private TransactionInfo getFarthestTransactionInfoForPreviousId(String previousId, TransactionInfo transactionInfoParsed) {
        // Follows the chain from a form ID through each entry's previousId to its newId. For
        // example, with entries A to B and B to C, starting at A finds A to B, then B to C, then
        // nothing, and returns the entry whose newId is C.
        TransactionInfo transactionInfo = getTransactionForPreviousId(previousId);

        if (transactionInfo == null) {
            // When no entry follows, the last entry found is returned. On the first call that is
            // the caller's seed, which may be null.
            return transactionInfoParsed;
        }

        // An entry whose newId equals its own previousId would make the recursion loop forever, so
        // the chain stops there.
        if (transactionInfo.newId.equals(previousId)) {
            return transactionInfo;
        }

        return getFarthestTransactionInfoForPreviousId(transactionInfo.newId, transactionInfo);
    }

    /**
     * Change the formHead for standard type boxes to point to the saved state of the
     * form. Add new FormHeads for each template type box with at least one saved state
     * of the form.
     * @param currentBox The current box in the boxlist.
     */
    private void createUserViewForBox(Box currentBox) {
        // New heads are collected here and added after the loop, because adding them inside it
        // would change the list being iterated.
        List<FormHead> formHeadsToAdd = new ArrayList<>();

        for (FormHead formHead : currentBox.getForms()) {
            if (getTransactionForPreviousId(formHead.getId()) != null) {
                if (formHead.getType().equals("standard")) {
                    createStandardBoxUserView(formHead);
                } else if (formHead.getType().equals("template")){
                    formHeadsToAdd.addAll(createFormHeadCopiesForTemplateFormHead(formHead));
                }
            }
        } // End FormHead loop.

        for (FormHead formHead : formHeadsToAdd) {
            currentBox.addForm(formHead);
        }
    }

    /**
     * For each template type formHead, create the user view for it by duplicating the formHead
     * and setting the type and XML ID of the duplicate. Return each duplicate as an added FormHead.
     *
     * @param formHead FormHead to duplicate.
     * @return A list of formHead duplicates with new xmlIDs and type of "standard".
     */
    private List<FormHead> createFormHeadCopiesForTemplateFormHead(FormHead formHead) {
        // Every transaction that started from this template becomes its own standard head,
        // pointing at the latest state of its chain. The template head itself stays in the box.
        List<TransactionInfo> transactionInfos = getListOfTransactionForFormId(formHead.getId());
        List<FormHead> newFormHeadsToAdd = new ArrayList<>();

        for (TransactionInfo transactionInfo : transactionInfos) {
            FormHead newFormHead = (FormHead) Utils.deepClone(formHead);

            if (newFormHead == null) {
                continue;
            }

            TransactionInfo farthestTransactionInfo = getFarthestTransactionInfoForPreviousId(transactionInfo.newId, transactionInfo);
            newFormHead.setXmlId(farthestTransactionInfo.newId);
            newFormHead.setType("standard");
            newFormHeadsToAdd.add(newFormHead);
        }

        return newFormHeadsToAdd;
    }

    /**
     * Create a user view for a standard type form head. Get the farthest transaction
     * in the journal for this form head and set the form head's XML ID to its new id.
     * @param formHead Standard type formhead.
     */
    private void createStandardBoxUserView(FormHead formHead) {
        // The head's XML ID is replaced in place. A null seed means nothing changes when the form
        // has no chain.
        TransactionInfo transactionInfo = getFarthestTransactionInfoForPreviousId(formHead.getId(), null);

        if (transactionInfo == null) {
            return;
        }

        formHead.setXmlId(transactionInfo.newId);
    }

    /**
     * Remove a form from the form transactions folder.
     * @param formXmlId Xml ID of the form.
     */
    private void removeFormFromPendingTransactionFolder(String formXmlId) {
        FileUtils.deleteRecursive(new File(getFormsFolderName() + formXmlId));
    }

    /**
     * Save a copy of a form to the form transactions folder.
     * @param form Form being transacted.
     * @param newPath The target ID of the form.
     */
    public void saveFormToPendingTransactionFolder(Form form, String newPath) {
        // Save a copy of the form to the forms folder.
        String formFolderName = getFormsFolderName();
        try {
            // This mutates the caller's form: its ID becomes the target ID, and the file is named
            // after it.
            form.setId(newPath, account.getUsername());
            serializer.write(form, new File(formFolderName + newPath));
        } catch (Exception e) { Timber.e(e); }
    }

    /**
     * Load a form from the form transactions folder.
     * @param formXmlId The XML ID of the form we want to load.
     * @return The form as a String, or null if the form cannot be found.
     */
    private String loadFormFromPendingTransactionFolder(String formXmlId) {
        String formPath = getFormsFolderName() + formXmlId;

        if (FileUtils.doesFileExist(formPath)) {
            return FileUtils.readStringFromFile(formPath);
        }

        return null;
    }

    /**
     * Get the TransactionInfos associated with the given formId.
     * @param formId FormId to search with.
     * @return The list of TransactionInfos whose previous ID matches.
     */
    private List<TransactionInfo> getListOfTransactionForFormId(String formId) {
        List<TransactionInfo> transactionInfos = new ArrayList<>();
        Set<String> transactionInfoKeys = transactionInfoHashMap.keySet();
        TransactionInfo transactionInfo;

        for (String transactionInfoKey : transactionInfoKeys) {
            transactionInfo = transactionInfoHashMap.get(transactionInfoKey);
            if (transactionInfo.previousId != null && transactionInfo.previousId.equals(formId)) {
                transactionInfos.add(transactionInfo);
            }
        }

        return transactionInfos;
    }

    /**
     * Read the transactions journal for the account from disk if it exists.
     * Modifies transactionInfoHashMap.
     */
    private void readTransactionsJournal() {
        String fullPath = getTransactionFolderName() + "formsjournal.archive";

        if (!FileUtils.doesFileExist(fullPath)) {
            return;
        }

        String formJson = FileUtils.readStringFromFile(fullPath);
        Type transactionInfoHashMapType = new TypeToken<HashMap<String, TransactionInfo>>(){}.getType();
        Gson gson = new Gson();

        // The whole map is replaced by the stored one. When no file exists, the in-memory map is
        // left unchanged.
        transactionInfoHashMap =
                gson.fromJson(formJson, transactionInfoHashMapType);
    }

    /**
     * Write any changes made to the transactions journal to disk.
     */
    private void writeTransactionsJournal() {
        String path = getTransactionFolderName() + "formsjournal.archive";

        // An empty journal is stored as no file at all, which matches the read path treating a
        // missing file as nothing to load.
        if (transactionInfoHashMap.size() == 0) {
            FileUtils.deleteRecursive(new File(path));
            return;
        }

        Gson gson = new Gson();
        String jsonFromMap = gson.toJson(transactionInfoHashMap);

        FileUtils.writeStringToFile(jsonFromMap, path);
    }

    /**
     * Get and return the name of the directory where all form transaction files are kept.
     */
    private String getTransactionFolderName() {
        // Per-account folder, created on demand. The trailing slash lets file names be appended
        // directly.
        String folderName = FileUtils.getServicesDirectoryUrlForAccount(applicationContext,
                account.getAccountId(), true) + "transactions/";

        if (!FileUtils.doesFileExist(folderName)) {
            FileUtils.createFolder(folderName);
        }

        return folderName;
    }

    /**
     * Get and return the name of the directory where all form files are kept.
     */
    private String getFormsFolderName() {
        // Per-account folder, created on demand. Stored forms are named by their new ID.
        String folderName = FileUtils.getServicesDirectoryUrlForAccount(applicationContext,
                account.getAccountId(), true) + "forms/";

        if (!FileUtils.doesFileExist(folderName)) {
            FileUtils.createFolder(folderName);
        }

        return folderName;
    }

    /**
     * Remove journaled transactions that no longer have a queued job.
     */
    private void cleanIllegalStateTransactions() {
        // Journal entries whose transaction ID is not in any service queue are treated as
        // unqueued.
        Set<String> queueTransactions = findQueueTransactions();
        if (queueTransactions == null) {
            return;
        }
        cleanUnQueuedTransactions(new HashSet<>(queueTransactions));
    }

    /**
     * Collect the transaction IDs of all queued SendActionJob jobs of the account's services.
     */
    private Set<String> findQueueTransactions() {

        Set<String> queueTransactionsSet = new HashSet<>();
        List<EsqService> esqServices = account.getEsqServices();

        for (EsqService service: esqServices) {
            String queueName = FileUtils
                    .getServiceQueuePath(false, applicationContext, service);
            if (!FileUtils.doesFileExist(queueName)) {
                continue;
            }
            try {
                String queueFileText = FileUtils.readStringFromFile(queueName);
                JSONArray jobsListJSON = new  JSONArray(queueFileText);
                for (int i = 0; i < jobsListJSON.length(); i++) {
                    JSONObject jobJSON = jobsListJSON.getJSONObject(i);
                    // Only SendActionJob jobs count. Transactions waiting in other job types are
                    // treated as not queued.
                    if (Objects.equals(jobJSON.get("queueJobType"), "SendActionJob")) {
                        String transactionId = jobJSON.getJSONObject("transactionInfo")
                                .getString("transactionId");
                        queueTransactionsSet.add(transactionId);
                    }
                }

            }  catch (Exception e) {
                Timber.e("Error during jason parsing");
                return null;
            }
        }
        return queueTransactionsSet;
    }

    /**
     * Remove transactions that are not queued from the journal and delete their forms
     * from the form transactions folder.
     *
     * @param queueTransactionsSet the set of transaction IDs found in the queues.
     */
    private void cleanUnQueuedTransactions(Set<String> queueTransactionsSet) {

        Set<String> savedForms = transactionInfoHashMap.keySet();

        // IDs are collected first and removed afterwards, because each removal changes the map
        // whose key set is being iterated.
        List<String> unQueued = new ArrayList<>();

        for (String formTransactionId : savedForms) {
            if (!queueTransactionsSet.contains(formTransactionId)) {
                unQueued.add(formTransactionId);
            }
        }
        for (String formTransactionId : unQueued) {
            // Forced removal also deletes the stored form file, but as before only for fully
            // prepared transactions.
            removeTransactionForId(formTransactionId, true /* force removal from updates folder */);
        }
    }
}
