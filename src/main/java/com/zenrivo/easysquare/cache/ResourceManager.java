/*
 * Downloads form resources (images, audio, choice catalogs and PDFs) into a local cache, and
 * uploads resources that were changed on the device. A caller asks for a resource by id. A cache
 * hit is answered directly; a miss goes through queueResourceDownload, which records the id in
 * resourceCallbacks and runs a lambda that builds a LoadResourceJob on the account's service
 * queue. When that job ends, handleResourceResultFromApi looks up the stored entry and notifies
 * every waiting callback, or clearCallbacksOnError reports failure, and the pending id is released
 * either way. The synchronize methods go the other way: they queue SaveResourceJob uploads and
 * record the local files in a TransactionInfo.
 */
package com.zenrivo.easysquare.cache;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.api.jobs.LoadResourceJob;
import com.zenrivo.easysquare.api.jobs.SaveResourceJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.Audio;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.PDFField;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.EsqLocationManager;
import com.zenrivo.easysquare.util.functional.Consumer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * ResourceManager can be used to load Resources from the EasySquare API and cache it locally as well
 * as to load Resources if available.
 */
public class ResourceManager {

    /**
     * Static Singleton-Pattern
     */
    private static ResourceManager instance;

    /**
     * Private reference to the ResourceCache-instance.
     */
    private ResourceCache resourceCache;

    /**
     * Mapping of resourceIds to the corresponding callback listeners.
     */
    private HashMap<String, List<ESQCallback<ResourceCacheEntry>>> resourceCallbacks = new HashMap<>();

    /**
     * The cache is taken from the application object once, and the instance keeps that reference
     * for its whole lifetime.
     */
    private ResourceManager() {
        this.resourceCache = EasysquareApplication.getResourceCache();
    }

    /**
     * Lazily creates the single instance. The method is synchronized on the class, so concurrent
     * first calls cannot build two managers with two separate pending-download maps.
     */
    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * Prefetch variant for audio. It registers no callback, so nobody is notified when the
     * download ends; it only gets the file into the cache.
     */
    public void loadAudioResourceForAudioField(ESQAccount account, AudioField field, String currentServiceId, String currentFormId) {
        Audio audio = field.getAudio();
        if (audio == null)
            return;

        if (audio.getResourceId() == null || audio.getResourceId().isEmpty())
            return;

        // A cached id is left alone. Otherwise the lambda runs only if no download for the same id
        // is already pending.
        if (resourceCache.contains(audio.getResourceId())) {
            return;
        } else {
            queueResourceDownload(audio.getResourceId(),
                    null,
                    () -> startAudioQueueJob(audio.getResourceId(), account, currentServiceId, currentFormId)
            );
        }
    }

    /**
     * This method iterates over all images of an ImageField. For every image resource that is not
     * cached yet the ResourceManager creates a queue job to load and save the image resource.
     */
    public void loadImageResourcesForImageField(final ESQAccount account, ImageField imageField, final String currentServiceId, final String currentFormId) {
        // A Set is a collection that must not contain duplicates
        Set<String> resourceIds = new HashSet<>();

        // Images without a resource id are local captures. They are skipped while their dirty file
        // still exists, because there is nothing on the server to fetch yet.
        for (Image image : imageField.getImages()) {
            if (image.getResourceId() == null || image.getResourceId().isEmpty()) {
                String localFilePath = image.getLocalDirtyFilePath();
                if (localFilePath == null || new File(localFilePath).exists()) {
                    continue;
                }
                // the local file no longer exists, so the dirty flag is dropped
                image.stripDirtyFlag();
                // An image that still reports dirty after stripDirtyFlag is skipped as well.
                if (image.isDirty()) continue;
            }
            if (resourceCache.contains(image.getResourceId())) {
                continue;
            }
            // Collecting ids into the set first means images that share an id queue one download.
            // For example, ids "a", "a" and "b", none cached, give two queueResourceDownload
            // calls.
            resourceIds.add(image.getResourceId());
        }
        for (String resourceId : resourceIds) {
            queueResourceDownload(
                    resourceId, null, () -> startImageQueueJob(resourceId, account, currentServiceId, currentFormId)
            );
        }
    }


    /**
     * Cache-only lookup. On a miss, or when the cache returns no entry, the callback is never
     * invoked and no download starts; an empty id returns at once.
     */
    public void getResourceWithId(final String resourceId, final ESQCallback<ResourceCacheEntry> callback) {
        if (resourceId.isEmpty()) {
            return;
        }

        if (resourceCache.contains(resourceId)) {
            ResourceCacheEntry entry = resourceCache.get(resourceId);
            if (entry != null) {
                callback.onResponse(entry);
            }
        }
    }

    /**
     * Gets the image resource associated to an image. Does cache tests and triggers the fetching of the
     * image resource from the server side if the image is not cached in the device storage.
     *
     * @param account
     * @param resourceId
     * @param currentServiceId
     * @param currentFormId
     * @param callback
     */
    public void getImageResourceForImage(
            final ESQAccount account, final String resourceId,
            final String currentServiceId, final String currentFormId,
            final ESQCallback<ResourceCacheEntry> callback
    ) {
        if (TextUtils.isEmpty(resourceId)) {
            return;
        }

        // contains() and get() are separate calls. If get() yields null although contains() was
        // true, the code falls through and downloads the resource again.
        if (resourceCache.contains(resourceId)) {
            ResourceCacheEntry entry = resourceCache.get(resourceId);
            if (entry != null) {
                callback.onResponse(entry);
                return;
            }
        }

        // The callback joins the pending-download map. It then fires from
        // handleResourceResultFromApi or clearCallbacksOnError, possibly together with other
        // callers waiting on the same id.
        queueResourceDownload(
                resourceId, callback, () -> startImageQueueJob(resourceId, account, currentServiceId, currentFormId)
        );
    }

    public void synchronizeDirtyImagesForImageField(
            ESQAccount currentAccount,
            ImageField field,
            String currentServiceId,
            TransactionInfo transactionInfo,
            SaveResourceJob.ResourceSavedCallback callback
    ) {
        // Dirty images are uploaded only when the field's source image list is empty; if any
        // source image is present, nothing is synchronized.
        if (field.getSourceImages().isEmpty()) {
            for (Image image : field.getImages()) {
                synchronizeResourceWithApi(image, currentAccount, currentServiceId, transactionInfo, callback);
            }
        }
    }

    public void synchronizeDirtyAudiosForAudioField(
            ESQAccount currentAccount,
            AudioField formElement,
            String currentServiceId,
            TransactionInfo transactionInfo,
            SaveResourceJob.ResourceSavedCallback callback
    ) {
        // A field without audio has nothing to upload.
        Audio audio = formElement.getAudio();
        if (audio == null) return;
        synchronizeResourceWithApi(audio, currentAccount, currentServiceId, transactionInfo, callback);
    }

    public void synchronizeDirtyImagesForAttachmentField(
            final ESQAccount currentAccount,
            AttachmentField field,
            final String currentServiceId,
            final TransactionInfo transactionInfo,
            SaveResourceJob.ResourceSavedCallback callback
    ) {
        // Every attached file is passed on, but only dirty ones produce an upload job.
        for (AttachedFile file : field.getFiles()) {
            synchronizeResourceWithApi(file, currentAccount, currentServiceId, transactionInfo, callback);
        }
    }

    /**
     * Shared upload path for images, audio and attachments. Clean resources are ignored, so
     * calling it for every resource of a field only queues the changed ones.
     */
    private void synchronizeResourceWithApi(
            Resource resource,
            ESQAccount currentAccount,
            String currentServiceId,
            TransactionInfo transactionInfo,
            SaveResourceJob.ResourceSavedCallback callback
    ) {
        if (resource.isDirty()) {
            // The local dirty path is recorded in the transaction before the upload job is created
            // and queued.
            transactionInfo.appendDirtyResource(resource.getLocalDirtyFilePath());

            QueueController qc = getQueueController(currentAccount, currentServiceId);
            String resourceId = resource.getId();
            // The resource's id is copied into its resourceId, and the same value is passed to the
            // job, so the upload is keyed by the resource's own id.
            resource.setResourceId(resourceId);
            // The type is chosen by class: Audio maps to AUDIO, an AttachedFile supplies its own
            // type, and anything else, such as an Image, is sent as IMAGE.
            SaveResourceJob job = qc.createSaveResourceJob(
                    currentAccount,
                    transactionInfo,
                    resource,
                    resourceId,
                    resource instanceof Audio ? APIConstants.ResourceType.AUDIO
                            : resource instanceof AttachedFile ? ((AttachedFile) resource).getResourceType()
                            : APIConstants.ResourceType.IMAGE
            );
            job.setQueueController(qc);

            // Without a callback the job runs with none set, and the caller is not told when the
            // upload finishes.
            if (callback != null) {
                job.setCallback(callback);
            }

            qc.addJob(job, false, false);
        }
    }

    /**
     * Unlike the other getters, this one also returns at once when the account is null, because
     * the download path needs the account to find the service.
     */
    public void getAudioResourceForAudioField(
            final ESQAccount account,
            final AudioField audioField,
            final String currentServiceId,
            final String currentFormId,
            ESQCallback<ResourceCacheEntry> callback
    ) {
        if (audioField.getAudio() == null || TextUtils.isEmpty(audioField.getAudio().getResourceId()) || account == null) {
            return;
        }

        final Audio audio = audioField.getAudio();

        if (resourceCache.contains(audio.getResourceId())) {
            ResourceCacheEntry entry = resourceCache.get(audio.getResourceId());
            // The early return needs both a callback and an entry. With a null callback, a cached
            // audio still reaches the download step below, where the pending map decides whether a
            // job starts.
            if (callback != null && entry != null) {
                callback.onResponse(entry);
                return;
            }
        }

        Audio fieldAudio = audioField.getAudio();
        // The download is queued only when the field's audio and its resource id are both
        // non-null.
        if(fieldAudio != null && fieldAudio.getResourceId() != null)
            queueResourceDownload(
                    fieldAudio.getResourceId(), callback, () -> startAudioQueueJob(audio.getResourceId(), account, currentServiceId, currentFormId)
            );
    }

    /**
     * Called by form prefetch with a null callback, and by other callers with one. The id must be
     * non-null, since isEmpty() is called on it directly.
     */
    public void getCatalogResourceForChoiceField(
            final ESQAccount account,
            final ChoiceField choiceField,
            final String currentServiceId,
            final String currentFormId,
            ESQCallback<ResourceCacheEntry> callback
    ) {
        if (choiceField.getResourceId().isEmpty()) {
            return;
        }

        if (resourceCache.contains(choiceField.getResourceId())) {
            ResourceCacheEntry entry = resourceCache.get(choiceField.getResourceId());
            if (callback != null && entry != null) {
                callback.onResponse(entry);
                return;
            }
        }

        // Catalog downloads go through startCatalogQueueJob, which looks up the transaction info
        // for currentFormId without a null check.
        queueResourceDownload(
                choiceField.getResourceId(), callback, () -> startCatalogQueueJob(choiceField.getResourceId(), account, currentServiceId, currentFormId)
        );
    }

    /**
     * Takes a raw id rather than the field, so prefetch passes PDFField.getResourceId(). A null or
     * empty id is ignored.
     */
    public void getPdfResourceForPdfField(
            final ESQAccount account,
            final String resourceId,
            final String currentServiceId,
            final String currentFormId,
            ESQCallback<ResourceCacheEntry> callback
    ) {
        if (resourceId == null || resourceId.isEmpty()) {
            return;
        }

        if (resourceCache.contains(resourceId)) {
            ResourceCacheEntry entry = resourceCache.get(resourceId);
            if (callback != null && entry != null) {
                callback.onResponse(entry);
                return;
            }
        }

        queueResourceDownload(
                resourceId, callback, () -> startPDFQueueJob(resourceId, account, currentServiceId, currentFormId)
        );
    }

    /**
     * Fetches a PDF by URL, bypassing the cache and the job queue. The request goes without
     * authentication through the getImage endpoint, and the result is handed straight to the
     * callback with no caching or deduplication.
     */
    public void getPrintPdfFromUrl(
            String pdfUrl,
            LoadResourceJob.ResourceLoadedCallback callback
    ) {
        // A builder with no options set supplies the query parameters and headers for this
        // request.
        EasySquareCall call = new EasySquareCallBuilder().build();
        RestClient esqApi = RestClient.getInstance();
        Call<ResourceResult> getResourceCall = esqApi.getApiWithoutAuth().getImage(pdfUrl, call.getParameters(), call.headerFields());
        getResourceCall.enqueue(new Callback<ResourceResult>() {

            @Override
            public void onResponse(Call<ResourceResult> call, Response<ResourceResult> response) {
                // Retrofit calls onResponse for any HTTP status. For an unsuccessful status body()
                // is null, so the callback then receives null through resourceLoaded rather than
                // onError.
                if (callback != null) callback.resourceLoaded(response.body());
            }

            @Override
            public void onFailure(Call<ResourceResult> call, Throwable t) {
                // Only failures without a usable HTTP response arrive here, and they are passed on
                // as the throwable's localized message.
                if (callback != null) callback.onError(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Prefetch entry point. It walks the form's sheet tree and queues downloads for the resources
     * it meets, all without callbacks.
     */
    public void loadAllResourcesReferencedInForm(ESQAccount account, Form form, String currentServiceId, String currentFormId) {
        Timber.d("*** Started loading resources for form [ID: %s]", form.getId());
        loadResourcesForSheet(account, form.getSheet(), currentServiceId, currentFormId);
    }

    /**
     * Sheets recurse through sections and loadAllResourcesForField, so sheets nested as fields are
     * walked to any depth.
     */
    private void loadResourcesForSheet(ESQAccount account, Sheet sheet, String currentServiceId, String currentFormId) {
        for (Section section : sheet.getSections()) {
            loadAllResourcesForSection(account, section, currentServiceId, currentFormId);
        }
    }

    private void loadAllResourcesForSection(ESQAccount account, Section section, String currentServiceId, String currentFormId) {
        for (Field field : section.getSubElements()) {
            loadAllResourcesForField(account, field, currentServiceId, currentFormId);
        }
    }

    /**
     * The checks are independent ifs, not else-ifs, so a field matching several types triggers
     * each matching loader. For choice and PDF fields the null callback means a cached entry does
     * not stop the download call.
     */
    private void loadAllResourcesForField(ESQAccount account, Field field, String currentServiceId, String currentFormId) {
        if (field instanceof ImageField) {
            loadImageResourcesForImageField(account, (ImageField) field, currentServiceId, currentFormId);
        }

        if (field instanceof Sheet) {
            loadResourcesForSheet(account, (Sheet) field, currentServiceId, currentFormId);
        }

        if (field instanceof ChoiceField) {
            getCatalogResourceForChoiceField(account, (ChoiceField) field, currentServiceId, currentFormId, null);
        }

        if (field instanceof PDFField) {
            getPdfResourceForPdfField(account, ((PDFField) field).getResourceId(), currentServiceId, currentFormId, null);
        }

        if (field instanceof AudioField) {
            loadAudioResourceForAudioField(account, (AudioField) field, currentServiceId, currentFormId);
        }
    }

    /**
     * This method synchronizes multiple requests on the same resource. If a download for the
     * resourceId is already pending, the callback is only registered; otherwise a new callback list
     * is registered and the job consumer is run to start the download.
     *
     * @param resourceId
     * @param callback
     * @param jobConsumer
     */
    private synchronized void queueResourceDownload(
            final String resourceId,
            ESQCallback<ResourceCacheEntry> callback,
            Consumer jobConsumer
    ) {
        // A key in the map means a download is already in flight, so the new callback joins its
        // list and no second job is created. For example, two requests for id "x" before it
        // arrives: the first starts the job, the second only adds its callback, and both are
        // answered once.
        if (resourceCallbacks.containsKey(resourceId)) {
            if (callback != null) {
                List<ESQCallback<ResourceCacheEntry>> callbackList = resourceCallbacks.get(resourceId);
                if (callbackList != null) {
                    callbackList.add(callback);
                }
            }
            return;
        }

        // The list stays empty when the first request has no callback; the key alone still marks
        // the download as pending.
        List<ESQCallback<ResourceCacheEntry>> newCallbackList = new ArrayList<>();
        if (callback != null) {
            newCallbackList.add(callback);
        }
        resourceCallbacks.put(resourceId, newCallbackList);

        // The lambda runs while this method holds the manager's lock. The synchronized start
        // methods re-enter the same monitor, and the job is created before any other caller can
        // check the map.
        jobConsumer.accept();
    }

    /**
     * Builds a load job for one image with location information from the service. Both its success
     * and its error are routed back through resourceId, the key the callbacks were registered
     * under.
     */
    private synchronized void startImageQueueJob(final String resourceId, ESQAccount account, String currentServiceId, String currentFormId) {
        QueueController queueController = getQueueController(account, currentServiceId);
        EsqService service = getService(account, currentServiceId);
        // This is the only start method that accepts a null form id, passing null transaction
        // info. The catalog, PDF and audio starters pass the id straight to
        // getTransactionInfoForFormId.
        LoadResourceJob queueJob = queueController.createLoadImageResourceJob(
                account, resourceId,
                EsqLocationManager.createLocationInformationForRequest(
                        service,
                        EasysquareApplication.getInstance().getApplicationContext()
                ),
                currentFormId != null ? service.getPendingTransactionsJournal().getTransactionInfoForFormId(currentFormId) : null
        );
        queueJob.setCallback(new LoadResourceJob.ResourceLoadedCallback() {
            @Override
            public void resourceLoaded(ResourceResult resourceResult) {
                handleResourceResultFromApi(resourceId, resourceResult);
            }

            @Override
            public void onError(String error) {
                clearCallbacksOnError(resourceId);
            }
        });
        queueController.addJob(queueJob);
    }

    /**
     * Same flow as the image job, but it loads a choice-field catalog.
     */
    private synchronized void startCatalogQueueJob(final String resourceId, ESQAccount account, String currentServiceId, String currentFormId) {
        QueueController queueController = getQueueController(account, currentServiceId);
        EsqService service = getService(account, currentServiceId);
        LoadResourceJob job = queueController.createLoadChoiceCatalogResourceJob(
                account, resourceId,
                EsqLocationManager.createLocationInformationForRequest(
                        service,
                        EasysquareApplication.getInstance().getApplicationContext()
                ),
                service.getPendingTransactionsJournal().getTransactionInfoForFormId(currentFormId)
        );
        job.setCallback(new LoadResourceJob.ResourceLoadedCallback() {
            @Override
            public void resourceLoaded(ResourceResult resourceResult) {
                handleResourceResultFromApi(resourceId, resourceResult);
            }

            @Override
            public void onError(String error) {
                clearCallbacksOnError(resourceId);
            }
        });
        queueController.addJob(job);
    }

    /**
     * Same flow as the image job, but it loads a PDF.
     */
    private synchronized void startPDFQueueJob(final String resourceId, ESQAccount account, String currentServiceId, String currentFormId) {
        QueueController queueController = getQueueController(account, currentServiceId);
        EsqService service = getService(account, currentServiceId);
        LoadResourceJob job = queueController.createLoadPdfResourceJob(
                account, resourceId,
                EsqLocationManager.createLocationInformationForRequest(
                        service,
                        EasysquareApplication.getInstance().getApplicationContext()
                ),
                service.getPendingTransactionsJournal().getTransactionInfoForFormId(currentFormId)
        );
        job.setCallback(new LoadResourceJob.ResourceLoadedCallback() {
            @Override
            public void resourceLoaded(ResourceResult resourceResult) {
                handleResourceResultFromApi(resourceId, resourceResult);
            }

            @Override
            public void onError(String error) {
                // PDF failures are also logged before the waiting callbacks are failed.
                Timber.e(error);
                clearCallbacksOnError(resourceId);
            }
        });
        queueController.addJob(job);
    }

    /**
     * Not synchronized itself, but when reached through queueResourceDownload it already runs
     * under the manager's lock.
     */
    private void startAudioQueueJob(final String resourceId, ESQAccount account, String currentServiceId, String currentFormId) {
        QueueController queueController = getQueueController(account, currentServiceId);
        EsqService service = getService(account, currentServiceId);
        LoadResourceJob job = queueController.createLoadAudioResourceJob(
                account, resourceId,
                EsqLocationManager.createLocationInformationForRequest(
                        service,
                        EasysquareApplication.getInstance().getApplicationContext()
                ),
                service.getPendingTransactionsJournal().getTransactionInfoForFormId(currentFormId)
        );

        job.setCallback(new LoadResourceJob.ResourceLoadedCallback() {

            @Override
            public void resourceLoaded(ResourceResult resourceResult) {
                handleResourceResultFromApi(resourceId, resourceResult);
            }

            @Override
            public void onError(String error) {
                clearCallbacksOnError(resourceId);
            }
        });

        queueController.addJob(job);
    }

    private void handleResourceResultFromApi(final String resourceId, final ResourceResult resourceResult) {
        // The cached entry is looked up by the result's resource URL, not by resourceId. A success
        // therefore depends on the file having been stored under that URL before this callback
        // runs.
        ResourceCacheEntry resourceCacheEntry = resourceCache.get(resourceResult.getResourceUrl());

        // A missing entry is treated like a job error, so every waiting caller gets onFailure
        // instead of waiting forever.
        if (resourceCacheEntry == null) {
            clearCallbacksOnError(resourceId);
            return;
        }

        // The waiting callbacks are notified and the map entry is removed, so a later request for
        // this id (e.g. after the file was evicted) starts a new download.
        List<ESQCallback<ResourceCacheEntry>> callbackList = resourceCallbacks.remove(resourceId);

        // A null list means nothing is pending for this id, so there is nobody to notify.
        if (callbackList == null) {
            return;
        }
        for (ESQCallback<ResourceCacheEntry> callback : callbackList) {
            callback.onResponse(resourceCacheEntry);
        }
    }

    /**
     * Failure path shared by job errors and missing cache entries. Every waiting caller gets
     * onFailure with a null argument, and the id is released so a later request queues a fresh
     * download.
     */
    private void clearCallbacksOnError(final String resourceId) {
        List<ESQCallback<ResourceCacheEntry>> callbackList = resourceCallbacks.get(resourceId);

        if (callbackList == null) {
            return;
        }

        for (ESQCallback<ResourceCacheEntry> callback : callbackList) {
            callback.onFailure(null);
        }

        callbackList.clear();
        resourceCallbacks.remove(resourceId);
    }

    /**
     * Both helpers resolve the service from the account on every call, so each start method looks
     * it up twice.
     */
    private QueueController getQueueController(
            final ESQAccount account,
            String currentServiceId
    ) {
        EsqService service = getService(account, currentServiceId);
        return service.getQueueController();
    }

    private EsqService getService(
            final ESQAccount account,
            String currentServiceId
    ) {
        EsqService service = account.getService(currentServiceId);

        // A missing service throws an unchecked IllegalStateException instead of returning null.
        // The start and synchronize methods therefore fail loudly rather than skipping the
        // resource.
        if (service == null) {
            throw new IllegalStateException("There must be a service to load the requested resource from");
        }

        return service;
    }

    /**
     * Stores a resource in the cache.
     *
     * @param resourceId  the id that works as a key for the cache.
     * @param inputStream stream that contains the resource's byte data.
     * @param type        defines the resource type.
     */
    public void putToResourceCache(final String resourceId, final InputStream inputStream,
                                   APIConstants.ResourceType type) {
        // Writes directly to the cache without touching the pending-download map, so callers
        // waiting on this id are not notified by this call.
        resourceCache.put(resourceId, inputStream, type);
    }

    /**
     * Checks if a resource is in cache.
     */
    public boolean isResourceCacheContains(String attachmentId) {
        // Cache-only check; a resource whose download is still pending reports false.
        return resourceCache.contains(attachmentId);
    }

    /**
     * Delete all the data stored in the cache.
     *
     * @param context can be an activity, a fragment or an application's context.
     */
    public void clearCache(Context context) {
        // Resets the cache directory only; the pending-download map is left unchanged.
        resourceCache.resetCacheDirectory(context);
    }

}
