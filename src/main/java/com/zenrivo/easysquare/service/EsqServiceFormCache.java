/*
 * Supplies forms and other resources by ID to callers through asynchronous callbacks. A form is
 * read from its XML file in the account's forms folder when caching is on and the file exists.
 * Otherwise a LoadFormJob is queued, and once it finishes the form is written to that file before
 * being delivered. Resource requests first check whether the ID names a cached form file before
 * they ask ResourceManager. The static queued list is shared by every instance and lets a load
 * with no callback skip form IDs that are already queued or cached.
 */
package com.zenrivo.easysquare.service;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.api.jobs.LoadFormJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.PendingTransactionsJournal;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.esqlog.LogSeverity;
import com.zenrivo.easysquare.util.simplexml.AsyncSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class EsqServiceFormCache {

    // Services
    private ESQAccount account;
    private QueueController queueController;

    // Management
    private EsqService.CachingStrategy cachingStrategy;
    /**
     * Registers a transaction for each API form load, and adjusts the locked status of forms read
     * from the cache.
     */
    private PendingTransactionsJournal pendingTransactionsJournal;

    // XML serialization
    private final AsyncSerializer asyncSerializer;

    // Form loading status
    private static List<String> loadFormJobQueuedList = new ArrayList<>();

    EsqServiceFormCache(ESQAccount account, QueueController queueController,
                        PendingTransactionsJournal pendingTransactionsJournal,
                        EsqService.CachingStrategy cachingStrategy) {

        // System init
        this.asyncSerializer = AsyncSerializer.getInstance();

        // Management init
        this.cachingStrategy = cachingStrategy;

        // Services init
        this.account = account;
        this.queueController = queueController;
        this.pendingTransactionsJournal = pendingTransactionsJournal;
    }

    /**
     * The strategy is read again each time it is used, including inside job callbacks, so a change
     * here also affects loads that are already queued.
     */
    void setCachingStrategy(EsqService.CachingStrategy cachingStrategy) {
        this.cachingStrategy = cachingStrategy;
    }

////// Loading

    void getRequestedResource(String resourceId, EsqService.ResourceReceivedCallback resourceReceivedCallback) {
        // is the resource actually a form ?
        if (isWantedResourceAForm(resourceReceivedCallback, resourceId))
            return;

        // This point is reached only for IDs without a form file. If the cache entry has no
        // filename, the callback is never invoked.
        ResourceManager.getInstance().getResourceWithId(resourceId, new ESQCallback<ResourceCacheEntry>() {
            @Override
            public void onResponse(ResourceCacheEntry resource) {
                String path = resource.getFilename();
                if (path == null) {
                    return;
                }

                Resource result = new Resource();
                result.setId(resourceId);
                result.setLocalDirtyFilePath(resource.getFilename());

                resourceReceivedCallback.onResourceReceived(result, resource.getType());
            }

            @Override
            public void onFailure(String errorMessage) {
                // The error message from ResourceManager is replaced by the fixed text "Error".
                resourceReceivedCallback.onError("Error");
            }
        });
    }

    // deliver the form from the cached file if caching is active and the file exists, otherwise load it from the api
    void getFormWithId(String formId, final EsqService.FormReceivedCallback callback, String locationInformation) {
        // optionally check if a form xml is already in cache
        String filePath = FileUtils.getFormsFolderName(account.getAccountId()) + formId;
        // The cache file is the forms folder path plus the bare form ID. With NO_CACHING, an
        // existing file is ignored and the form is always fetched again.
        if (cachingStrategy != EsqService.CachingStrategy.NO_CACHING
                && FileUtils.doesFileExist(filePath))
        {
            try {
                // The read completes asynchronously. A malformed file is deleted and reloaded from
                // the API in the read's onError, so the caller still gets a result.
                readFormFromFilePath(formId, filePath, callback, locationInformation);
            } catch (Exception e) {
            }
        }
        else // "cache miss"
        {
            loadFormFromApi(formId, callback, locationInformation);
        }
    }

    /**
     * Reads the cached file whatever the caching strategy is. If the file is missing, nothing is
     * delivered and the callback is never called.
     */
    void getCachedFormById(String formId, final EsqService.FormReceivedCallback callback, String locationInformation) {
        String formFileName = FileUtils.getFormsFolderName(account.getAccountId()) + formId;
        readFormFromFilePath(formId, formFileName, callback, locationInformation);
    }

    private void readFormFromFilePath(String formId, String filePath,
                              final EsqService.FormReceivedCallback callback, String locationInformation) {
        Timber.d("*** Started read form from file [ID: %s]", formId);
        if(!FileUtils.doesFileExist(filePath))
        {
            Timber.d("*** Couldn't read form from file because file not exist [ID: %s]", formId);
            return;
        }

        asyncSerializer.read(Form.class, new File(filePath), new AsyncSerializer.AsyncDeserializationCallback() {
            @Override
            public <T> void onReadXmlFinished(T objectBeingDeserialized) {
                Timber.d("*** Read form from file finished [ID: %s]", formId);
                Form form = (Form) objectBeingDeserialized;
                if(form != null) {
                    // The form passes through the journal's locked-status update before it reaches
                    // the caller. A null result produces no callback at all.
                    pendingTransactionsJournal.updateLockedStatusOnPendingForm(form);
                    callback.onFormReceived(form);
                }
            }

            @Override
            public void onError(Exception exception) {
                // Delete the malformed cached form file
                EsqLog.logException("xml malformed - cached form: [" + formId + "], path: " + filePath, exception, LogSeverity.WARNING);
                // Deleting first matters because writeFormToFilePath skips writing when the file
                // already exists, so the freshly downloaded copy would otherwise not be stored.
                FileUtils.deleteRecursive(new File(filePath));

                // re-download the form from the api
                loadFormFromApi(formId, callback, locationInformation);
            }
        });
    }

    void loadFormFromApi(String formId, final EsqService.FormReceivedCallback callback, String locationInformation) {
        Timber.d("*** Called loadFormFromApi method [ID: %s]", formId);
        // Duplicate suppression applies only to loads without a callback. A call that has a
        // callback always queues a new job, even if one for the same ID is pending.
        if(callback == null && formWithIdAlreadyDownloadedOrInQueue(formId)) {
            // form already downloaded or in queue
            Timber.d("*** Form already downloaded or in queue [ID: %s]", formId);
            return;
        }

        // Prepare cache folder for new resource
        String formsFolderName = FileUtils.getFormsFolderName(account.getAccountId());

        // This is the actual file name we write to
        final String formFileName = formsFolderName + formId;

        // The folder is created only when caching is on; under NO_CACHING nothing is written to it
        // later.
        if (cachingStrategy != EsqService.CachingStrategy.NO_CACHING && !FileUtils.doesFileExist(formsFolderName)) {
            Timber.d("*** Created form folder [ID: %s]", formId);
            FileUtils.createFolder(formsFolderName);
        } else {
            Timber.d("*** Didn't create file because: 1) Cache strategy: %s, 2) File exist: %s. [ID: %s]", cachingStrategy, FileUtils.doesFileExist(formsFolderName), formId);
        }

        // The journal transaction is created before the job, so the job carries its
        // TransactionInfo. After addJob, the same ID is set as the queue's fast-lane transaction.
        final String transactionId = pendingTransactionsJournal.putTransactionForLoadAll(formId);
        final TransactionInfo transactionInfo = pendingTransactionsJournal.getTransaction(transactionId);
        LoadFormJob job = queueController.createLoadFormJob(account, formId, locationInformation, transactionInfo);

        // Track queued form loads so the same form is not queued again
        loadFormJobQueuedList.add(formId);

        job.setCallback(new LoadFormJob.FormLoadedCallback() {
            public void formLoaded(final Form form) {
                Timber.d("*** Form loading finished [ID: %s], title: %s", form.getId(), form.getSheet().getTitle());
                // Every outcome removes the ID so that it can be queued again. List.remove drops
                // only one occurrence, so if the ID was added twice, one copy stays until the
                // other job finishes.
                loadFormJobQueuedList.remove(formId);

                try {
                    // Only CACHING_AND_SYNC also pulls the resources referenced by the form.
                    if (cachingStrategy == EsqService.CachingStrategy.CACHING_AND_SYNC) {
                        ResourceManager.getInstance().loadAllResourcesReferencedInForm(account, form, queueController.getParentEsqService().getServiceId(), form.getId());
                    }
                    // Uncached forms are delivered at once. Cached forms are delivered by
                    // writeFormToFilePath only after the file write has finished, so the file
                    // exists by the time the caller sees the form.
                    if (cachingStrategy == EsqService.CachingStrategy.NO_CACHING || !form.shouldCache) {
                        if(callback != null){
                            callback.onFormReceived(form);
                        }
                    } else {
                        writeFormToFilePath(form, formFileName, callback);
                    }
                } catch (Exception exception) {
                    Timber.d("*** Form write to file path error %s [ID: %s]", exception.getMessage(), formId);
                    if(callback != null){
                        callback.onError(exception.getMessage());
                    }
                }

            }

            @Override
            public void urlFormLoaded(UrlForm form) {
                // URL forms are never written to the cache; they go straight to onUrlFormReceived.
                Timber.d("*** Form urlFormLoaded [ID: %s]", form.getId());
                loadFormJobQueuedList.remove(formId);

                if(callback != null){
                    callback.onUrlFormReceived(form);
                }
            }

            public void formError(String error){
                Timber.d("*** Form load syntax error: %s, [ID: %s]", error, formId);
                loadFormJobQueuedList.remove(formId);

                if(callback != null){
                    callback.onSyntaxError(error);
                }
            }

            public void onError(String error){
                Timber.d("*** Form load network error: %s, [ID: %s]", error, formId);
                loadFormJobQueuedList.remove(formId);

                if(callback != null){
                    callback.onError(error);
                }
            }
        });

        queueController.addJob(job);
        queueController.setFastLaneTransactionId(transactionId);
    }

    /**
     * An existing file counts as downloaded even under NO_CACHING, so a callback-less load is
     * skipped in that case too.
     */
    private boolean formWithIdAlreadyDownloadedOrInQueue(String formId) {
        String formFileName = FileUtils.getFormsFolderName(account.getAccountId()) + formId;
        Timber.d("*** Form [ID: %s] in load queue: %s", formId, loadFormJobQueuedList.contains(formId));
        Timber.d("*** Form [ID: %s] cache file exists: %s", formId, FileUtils.doesFileExist(formFileName));
        return (loadFormJobQueuedList.contains(formId) || FileUtils.doesFileExist(formFileName));
    }

    private void writeFormToFilePath(final Form form, String filePath, final EsqService.FormReceivedCallback callback) {
        Timber.d("*** Stated writing form into file [ID: %s]", form.getId());
        // Check for no caching or already written file
        if (cachingStrategy == EsqService.CachingStrategy.NO_CACHING || !form.shouldCache) {
            Timber.d("*** Form not written to file because NO_CACHING STRATEGY or shouldCache false [ID: %s]", form.getId());
            return;
        }

        // If a file is already there, the new form is delivered but not written, and the earlier
        // file stays on disk.
        if(FileUtils.doesFileExist(filePath)){
            Timber.d("*** Form already written to file [ID: %s]", form.getId());
            if(callback != null) { callback.onFormReceived(form); }
            return;
        }

        asyncSerializer.write(form, new File(filePath), new AsyncSerializer.AsyncSerializationCallback() {
            public void onWriteXmlFinished() {
                Timber.d("*** Form write to file finished [ID:%s]", form.getId());
                if(callback!=null){
                    callback.onFormReceived(form);
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.d("*** Form write to file Error [ID: %s]", form.getId());
                if(callback!=null){
                    callback.onError(e.getMessage());
                }
            }
        });
    }

    // check to see if the requested resource is actually a cached form, and deliver it
    // return true if the resource is a cached form and is being read.  Return false if the resource is not a form.

    private boolean isWantedResourceAForm(final EsqService.ResourceReceivedCallback resourceReceivedCallback, String resourceId) {
        // is the resource actually a form ?
        String filePath = FileUtils.getFormsFolderName(account.getAccountId()) + resourceId;
        // Any file in the forms folder named by the resource ID makes it a form. True is returned
        // at once, before the asynchronous read delivers anything.
        if (FileUtils.doesFileExist(filePath)) {
            try {
                // Form results map onto the resource callback, and both error kinds become
                // onError. The location is null because it is used only when the read falls back
                // to the API.
                readFormFromFilePath(resourceId, filePath, new EsqService.FormReceivedCallback() {
                    @Override
                    public void onFormReceived(Form form) {
                        resourceReceivedCallback.onFormReceived(form);
                    }

                    @Override
                    public void onUrlFormReceived(UrlForm form) {
                        // Do nothing.
                    }

                    @Override
                    public void onError(String error) {
                        resourceReceivedCallback.onError(error);
                    }

                    @Override
                    public void onSyntaxError(String error) {
                        resourceReceivedCallback.onError(error);
                    }
                }, null);
            } catch (Exception e) {
            }

            return true;
        }

        return false;
    }
}
