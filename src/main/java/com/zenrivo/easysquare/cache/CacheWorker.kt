/*
 * Runs as a WorkManager coroutine job that downloads and stores box lists, forms and form
 * resources for one account so they are available locally. doWork reads the account id and a JSON
 * list of LoadBoxListData from the worker's input data, then loadData walks each entry in turn.
 * For each entry, loadBox fetches the box list, stores it and yields form ids; loadForm fetches
 * each form not yet on disk and yields resource descriptors from its sheet; loadResource requests
 * each of those resources. The accountId field is set in doWork and read by getServiceFolderName,
 * so doWork must run first. A failed request returns null, and that branch is skipped rather than
 * failing the job.
 */
package com.zenrivo.easysquare.cache

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.api.APIConstants
import com.zenrivo.easysquare.data.Image
import com.zenrivo.easysquare.data.boxlist.Box
import com.zenrivo.easysquare.data.boxlist.Boxlist
import com.zenrivo.easysquare.data.forms.AudioField
import com.zenrivo.easysquare.data.forms.ChoiceField
import com.zenrivo.easysquare.data.forms.Field
import com.zenrivo.easysquare.data.forms.Form
import com.zenrivo.easysquare.data.forms.ImageField
import com.zenrivo.easysquare.data.forms.PDFField
import com.zenrivo.easysquare.data.forms.ResourceResult
import com.zenrivo.easysquare.data.forms.Section
import com.zenrivo.easysquare.data.forms.Sheet
import com.zenrivo.easysquare.database.data.BoxListData
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor
import com.zenrivo.easysquare.util.FileUtils
import com.zenrivo.easysquare.util.json_adapter.GsonAdapter
import com.zenrivo.easysquare.util.simplexml.AsyncSerializer
import java.io.File
import java.util.LinkedHashSet
import java.util.LinkedList
import kotlinx.coroutines.coroutineScope
import timber.log.Timber

class CacheWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Null until doWork assigns it from input data; getServiceFolderName builds paths from it.
     */
    private var accountId: String? = null

    private val api = RestClientKt.api

    override suspend fun doWork(): Result {
        accountId = inputData.getString(accountIdKey)
        // A missing or empty account id ends the job as failure before any folder is built or
        // request is made.
        if (accountId.isNullOrEmpty()) {
            return Result.failure()
        }

        val boxList: ArrayList<LoadBoxListData> = ArrayList()

        // When the JSON key is absent or deserializes to null, boxList stays empty and the job
        // finishes as success with nothing loaded.
        val jsonStr = inputData.getString(loadBoxDataJsonKey)
        if (jsonStr != null) {
            // The TypeToken keeps the generic element type so Gson builds LoadBoxListData objects
            // instead of untyped maps.
            val type = object : TypeToken<List<LoadBoxListData>>() {}.type
            val gson = GsonAdapter(Gson())
            val arrayList: ArrayList<LoadBoxListData>? = gson.deserialize(jsonStr, type)
            arrayList?.let {
                boxList.addAll(it)
            }
        }

        Timber.d("=== Cache started: BoxList size: ${boxList.size}")

        // Forms of all services go into the single forms folder of the account, while box lists go
        // into per-service folders.
        return loadData(boxList, FileUtils.getFormsFolderName(accountId))
    }

    private suspend fun loadData(
        boxList: ArrayList<LoadBoxListData>,
        filePath: String
    ): Result = coroutineScope {
        // Entries run one after another, and within an entry the order is box list, then each
        // form, then that form's resources.
        for (requestBoxList in boxList) {
            val boxlistUrl = requestBoxList.endpoint
            // getServiceFolderName creates the service folder when missing, so it exists before
            // loadBox writes into it.
            val boxResultWrapper = loadBox(
                boxlistUrl,
                serviceFolderName = getServiceFolderName(requestBoxList.serviceId),
                requestBoxList.serviceId
            )

            if (boxResultWrapper != null) {
                for (formId in boxResultWrapper) {
                    // loadForm returns null both when the request fails and when the form file
                    // already exists, so resources of forms that are already cached are not
                    // requested again.
                    val formResources = loadForm(formId, filePath, requestBoxList.endpoint)
                    if (formResources != null) {
                        for (cacheResourceData in formResources) {
                            // Each resource is requested against the same endpoint as its box list
                            // and form; the returned value is not kept by this loop.
                            loadResource(cacheResourceData, requestBoxList.endpoint)
                        }
                    }
                }
            }
        }

        Timber.d("=== Cache finished")

        // Success is returned even when some or all requests failed, because failures only produce
        // null results that are skipped.
        return@coroutineScope Result.success()
    }

    internal suspend fun loadBox(
        boxlistUrl: String,
        serviceFolderName: String,
        serviceId: String
    ): LinkedHashSet<String>? {
        Timber.d("=== %s Box load started!")

        // Any result other than ResultWrapper.Success is treated as a failure and makes this
        // method return null.
        val networkResult = NetworkHelper.safeRequestCall {
            api.loadBoxList(
                boxlistUrl,
                NetworkHelper.getBoxListParameters(),
                NetworkHelper.getBoxListHeaders()
            )
        }
        when (networkResult) {
            is ResultWrapper.Success -> {
                FileUtils.createFolder(serviceFolderName)
                // serviceFolderName already ends with "/", so the file name is appended directly;
                // the same box list is then also stored in Room under the service id.
                AsyncSerializer.getInstance().writeOnCurrentThread(networkResult.value, serviceFolderName + "boxlist.xml")
                saveBoxListToRoom(networkResult.value as Boxlist, serviceId)

                // Form ids come back without duplicates and in the order they were first seen,
                // since a LinkedHashSet is used.
                return fetchFormIdsFrom(networkResult.value as Boxlist)
            }
            else -> {
                return null
            }
        }
    }

    internal suspend fun loadForm(
        formId: String,
        filePath: String,
        serviceUrl: String
    ): LinkedList<CacheResourceData>? {
        // The form file is named by its id inside filePath, and an existing file makes this form a
        // skip with no request.
        if (FileUtils.doesFileExist(filePath + formId)) {
            Timber.d("=== Form already loaded [%s]", formId)
            return null
        }

        Timber.d("=== Form load started $formId")

        val networkResult = NetworkHelper.safeRequestCall {
            api.loadForm(
                    serviceUrl,
                    NetworkHelper.getFormParameters(formId),
                    NetworkHelper.getFormHeaders(formId)
            )
        }

        when (networkResult) {
            is ResultWrapper.Success -> {
                Timber.d("=== Form load finished ${(networkResult.value as Form).id}")
                // The folder is created before writing so the serializer has a place for the file.
                FileUtils.createFolder(filePath)
                AsyncSerializer.getInstance().writeOnCurrentThread(
                        networkResult.value,
                        filePath + formId
                )

                val sheet = (networkResult.value as Form).sheet
                // Resource descriptors are collected only after the form has been written to disk.
                return fetchCachingResourceIdsFrom(sheet)
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Returns the fetched ResourceResult on success and null on any other outcome.
     */
    internal suspend fun loadResource(cacheResourceData: CacheResourceData, serviceUrl: String): ResourceResult? {

        Timber.d("=== $cacheResourceData")

        val networkResult = NetworkHelper.safeRequestCall {
            api.loadResource(
                    serviceUrl,
                    NetworkHelper.getResourceParameters(cacheResourceData),
                    NetworkHelper.getResourceHeaders(cacheResourceData)
            )
        }

        when(networkResult) {
            is ResultWrapper.Success -> {
                return networkResult.value
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Boxes of type inbox, template, drafts or hidden contribute all their forms; any other box
     * contributes only the form whose id equals filterFormId, e.g. such a box with forms A and B
     * and filterFormId B adds only B.
     */
    private fun fetchFormIdsFrom(boxlist: Boxlist): LinkedHashSet<String> {
        val ids: LinkedHashSet<String> = LinkedHashSet()
        boxlist.sections.forEach { section ->
            section.boxes.forEach { box ->
                if (box.type == Box.BoxType.inbox || box.type == Box.BoxType.template || box.type == Box.BoxType.drafts || box.type == Box.BoxType.hidden) {
                    Timber.d("=== Load Forms for Box [%s] Type = %s", box.title, box.type)
                    box.forms.forEach { form ->
                        ids.add(form.id)
                    }
                } else {
                    Timber.d("=== Do NOT load Forms for Box [%s] Type = %s", box.title, box.type)
                    box.forms.forEach { form ->
                        if (form.id == box.filterFormId)
                            ids.add(form.id)
                    }
                }

            }
        }

        return ids
    }

    /**
     * Nested Sheet fields are walked recursively, so the list holds resources in field order
     * across all levels; each type check is separate and adds its own entries.
     */
    private fun fetchCachingResourceIdsFrom(sheet: Sheet): LinkedList<CacheResourceData> {
        val list = LinkedList<CacheResourceData>()

        sheet.sections.forEach { section: Section ->
            section.subElements.forEach { field: Field ->
                if (field is ImageField) {
                    list.addAll(filterImageResources(field))
                }
                if (field is Sheet) {
                    list.addAll(fetchCachingResourceIdsFrom(field))
                }
                if (field is ChoiceField) {
                    list.add(CacheResourceData(field.resourceId, APIConstants.ResourceType.CHOICE))
                }
                if (field is PDFField) {
                    list.add(CacheResourceData(field.resourceId, APIConstants.ResourceType.PDF))
                }
                // Audio resources are keyed by the audio's resourceId, and are skipped when it is
                // null.
                if (field is AudioField) {
                    field.audio?.resourceId?.let {
                        list.add(CacheResourceData(it, APIConstants.ResourceType.AUDIO))
                    }
                }
            }
        }

        return list
    }

    private fun filterImageResources(imageField: ImageField): LinkedList<CacheResourceData> {
        val imageResources = LinkedList<CacheResourceData>()

        // An image with a resource id goes straight to the cache check; one without it is skipped
        // when it has no dirty path, when its dirty file still exists, or when it is still dirty
        // after stripDirtyFlag.
        for (image: Image in imageField.images) {
            // Images without a resource id are only considered when their local dirty file is gone
            if (image.resourceId.isNullOrEmpty()) {
                if (image.localDirtyFilePath != null) {
                    val file = File(image.localDirtyFilePath)
                    if (!file.exists()) {
                        // Runs only when the dirty file path is set but the file is gone, so the
                        // flag is cleared before isDirty is checked.
                        image.stripDirtyFlag()
                        if (image.isDirty()) {
                            continue
                        }
                    } else {
                        continue
                    }
                } else {
                    continue
                }
            }
            // Only images not already held by ResourceManager are queued, and the let below still
            // needs a non-null resource id to add one.
            if (!ResourceManager.getInstance()
                    .isResourceCacheContains(image.resourceId)) {
                    image.resourceId?.let {
                        imageResources.add(
                                CacheResourceData(
                        it,
                        APIConstants.ResourceType.IMAGE
                    )
                        ) }
                }
        }

        return imageResources
    }

    internal fun getServiceFolderName(serviceId: String) : String{
        // The path is the account's services directory plus the service id and a trailing "/", and
        // it depends on accountId set in doWork.
        val serviceFolderName = FileUtils.getServicesDirectoryUrlForAccount(applicationContext, accountId, true) + serviceId + "/"
        Timber.d("=== serviceFolderName: ${FileUtils.doesFileExist(serviceFolderName)}, $serviceFolderName ")
        if (!FileUtils.doesFileExist(serviceFolderName)) {
            Timber.d("=== cehckpoint 1")
            FileUtils.createFolder(serviceFolderName)
        } else {
            Timber.d("=== cehckpoint 2")
        }
        return serviceFolderName
    }

    private fun saveBoxListToRoom(boxlist: Boxlist?, serviceId: String) {
        // A RoomInteractor is built on each call from the application-wide database instance.
        val roomInteractor = RoomInteractor(
            AppDatabase.getInstance(EasysquareApplication.getInstance().applicationContext) as AppDatabase
        )
        // A null box list writes nothing to Room.
        if (boxlist != null) {
            val boxListData = BoxListData()
            boxListData.path = serviceId
            boxListData.boxList = boxlist
            roomInteractor.insertBoxListData(boxListData)
        }
    }



    /**
     * accountIdKey and loadBoxDataJsonKey are the input data keys read in doWork.
     */
    companion object {
        const val accountIdKey = "key_account_id"
        const val loadBoxDataJsonKey = "key_load_box_data_json"
        const val name = "cache_worker_name"
    }

}
