/*
 * Lets a user add photos to one image-adding form field, either by capturing them with CameraX or
 * by picking them from the gallery. onCreate resolves the edit session and field from intent
 * extras and initialises the view model, which must happen before views and observers are set up.
 * It then either requests permissions or binds the camera. Captured and picked URIs go to
 * viewModel.onImageCaptured. The activity reacts to the view model's events by adding thumbnails,
 * copying images into temporary files and recording them on the field through the edit session.
 * The ready button saves the session and finishes, while back removes the view model's saved
 * images from the field before saving.
 */
package com.zenrivo.easysquare.usecases.camera

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.common.util.concurrent.ListenableFuture
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.GlideApp
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.data.Image
import com.zenrivo.easysquare.data.Resource
import com.zenrivo.easysquare.data.editscript.EditChange
import com.zenrivo.easysquare.data.editscript.EditValue
import com.zenrivo.easysquare.data.forms.AttachmentField
import com.zenrivo.easysquare.data.forms.ImageAddingField
import com.zenrivo.easysquare.data.forms.ImageField
import com.zenrivo.easysquare.databinding.ActivityCameraBinding
import com.zenrivo.easysquare.editsession.EditSession
import com.zenrivo.easysquare.editsession.EditSessionProvider
import com.zenrivo.easysquare.util.FileUtils
import com.zenrivo.easysquare.util.ImageUtils
import com.zenrivo.easysquare.util.Utils
import com.zenrivo.easysquare.util.extension.disable
import com.zenrivo.easysquare.util.extension.enable
import com.zenrivo.easysquare.util.extension.invisible
import com.zenrivo.easysquare.util.extension.shortToast
import com.zenrivo.easysquare.util.extension.toggleVisibility
import com.zenrivo.easysquare.util.extension.visible
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.threeten.bp.LocalDateTime
import timber.log.Timber

class CameraActivity : AppCompatActivity() {
    /**
     * Stays null until the listener in startCamera has run; takePhoto does nothing while it is
     * null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Kept so that startCamera can unbind the previous use cases before binding new ones.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var binding: ActivityCameraBinding
    private lateinit var viewModel: CameraViewModel
    private lateinit var imageField: ImageAddingField
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private var adapter: CameraPhotosAdapter? = null
    private lateinit var editSession: EditSession

    companion object {
        /**
         * Pattern for the gallery display name, with millisecond precision so two quick shots get
         * different names.
         */
        private const val filenameFormat = "yyyy-MM-dd-HH-mm-ss-SSS"
        /**
         * Camera access is always required; write access to external storage is added only on API
         * 29 (Q) and below.
         */
        private val REQUIRED_PERMISSIONS = buildList {
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.toTypedArray()
        /**
         * Intent extra giving the image limit passed to viewModel.init; it defaults to 0 when
         * absent.
         */
        const val maxImagesBundleKey = "maxImagesBundleKey"

        /**
         * True only when every entry of REQUIRED_PERMISSIONS is granted.
         */
        fun hasPermissions(context: Context): Boolean {
            return REQUIRED_PERMISSIONS.all {
                ContextCompat.checkSelfPermission(
                    context, it
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    /**
     * Handles the gallery pick. A multi-selection arrives in clipData and is accepted or rejected
     * as a whole batch, so picking 5 images when the limit check fails adds none of them. A single
     * pick arrives in data instead. The ready button is shown on RESULT_OK even when nothing is
     * added.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            binding.readyBtn.visible()
            val imageUris = result.data
            imageUris?.clipData?.let { clipData ->
                if (viewModel.isImagesLimitExceed(clipData.itemCount)) {
                    shortToast(
                        this, getString(R.string.exceeded_photos_limit, viewModel.getMaxImages())
                    )
                } else {
                    repeat(clipData.itemCount) { index ->
                        // multiple images
                        val imageUri = clipData.getItemAt(index).uri
                        viewModel.onImageCaptured(imageUri)
                    }
                }
            } ?: run {
                // single image
                imageUris?.data?.let { imageUri ->
                    if (viewModel.isImagesLimitExceed()) {
                        shortToast(
                            this, getString(R.string.exceeded_photos_limit, viewModel.getMaxImages())
                        )
                    } else {
                        viewModel.onImageCaptured(imageUri)
                    }
                }
            }
        }
    }

    /**
     * The result counts as denied if any required permission comes back false; permissions outside
     * the required list are ignored. On denial only a toast is shown and the camera is never
     * bound.
     */
    private val permissionsResultLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        var granted = true
        permissions.entries.forEach {
            if (it.key in REQUIRED_PERMISSIONS && it.value == false) granted = false
        }
        if (!granted) {
            shortToast(this, "Permission request denied")
        } else {
            startCamera()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede getImageFieldBundlesIntent, which calls viewModel.init.
        viewModel = ViewModelProvider(this)[CameraViewModel::class.java]
        imageField = getImageFieldBundlesIntent()
        // The binding must exist before startObservingLiveData and initViews touch views.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_camera)
        startObservingLiveData()
        initViews()

        // Obtained before either branch below, because startCamera adds its listener to this
        // future.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        if (!hasPermissions(baseContext)) {
            permissionsResultLauncher.launch(REQUIRED_PERMISSIONS)
        } else {
            startCamera()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is attached only while resumed and detached again in onPause, so thumbnail
        // clicks never reach a paused activity.
        adapter?.setClickListener(clickListener)
    }

    override fun onPause() {
        super.onPause()
        adapter?.setClickListener(null)
        // Re-enables the ready button, which its click handler disables.
        binding.readyBtn.isEnabled = true
    }

    @Suppress("Deprecation")
    override fun onBackPressed() {
        // Back first closes the full-screen preview and leaves the field untouched.
        if (binding.previewImage.isVisible) {
            showPreviewImage(false)
            return
        }

        // For each URI the view model lists as saved, every field resource whose fileName equals
        // the URI's last path segment is removed. Each removal is recorded as a change before the
        // session is saved. Iterating a reversed copy keeps the removal from disturbing the loop.
        for (image in viewModel.savedImages) {
            val oldValue = EditValue.editValueFromResources((imageField))
            val imagesOfReversedList = fieldResources().reversed()
            for (item in imagesOfReversedList) {
                if (item.fileName == image.lastPathSegment) {
                    imageField.removeResource(item)
                }
            }
            val newValue = EditValue.editValueFromResources(imageField)
            editSession.fieldValueEditedWithoutSave(imageField, EditChange.withChangeValue(oldValue, newValue))
        }
        editSession.saveEditSession(imageField)
        super.onBackPressed()
    }

    private val clickListener = object : CameraPhotosAdapter.ClickListener {
        // Loads the tapped image into the full-screen preview with Glide, caching it on disk.
        override fun onOpen(imageUri: Uri?) {
            GlideApp.with(EasysquareApplication.getInstance())
                .load(imageUri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(binding.previewImage)
            showPreviewImage(true)
        }

        // Drops the image from the adapter, the view model and the field, in that order, then
        // closes the preview.
        override fun onRemove(imageUri: Uri?) {
            adapter?.remove(imageUri)
            viewModel.remove(imageUri)
            notifyRemovedEditSession(imageUri)
            showPreviewImage(false)

        }
    }

    private fun startObservingLiveData() {
        viewModel.addToAdapterEvent.observe(this) {
            it.getContentIfNotHandled()?.let { uri ->
                adapter?.addToTop(uri = uri)
            }
        }
        viewModel.storeImageEvent.observe(this) {
            it.getContentIfNotHandled()?.let { mediaStoreUri ->
                storeImage(mediaStoreUri)
            }
        }
        viewModel.updateFlashModeEvent.observe(this) {
            it.getContentIfNotHandled()?.let { resourceId ->
                binding.toggleFlash.setImageResource(resourceId)
            }
        }
    }

    private fun initViews() {
        // The adapter is refilled from the view model's saved images, so thumbnails reappear when
        // the activity is recreated while the view model survives.
        adapter = CameraPhotosAdapter()
        adapter?.addAllToBottom(items = viewModel.savedImages)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        binding.flipCamera.setOnClickListener {
            // Toggles between the default front and back cameras: front becomes back and anything
            // else becomes front. The camera is then rebound with the new selector.
            viewModel.cameraSelector =
                if (CameraSelector.DEFAULT_FRONT_CAMERA == viewModel.cameraSelector) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }

            startCamera()
        }

        // The flash button is hidden on devices without a flash. The icon is restored from the
        // last event with peekContent, which reads it without consuming it.
        val hasFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        binding.toggleFlash.toggleVisibility(hasFlash)
        viewModel.updateFlashModeEvent.value?.let { event ->
            binding.toggleFlash.setImageResource(event.peekContent())
        }
        // A rebind is needed because the flash mode is fixed when startCamera builds ImageCapture.
        binding.toggleFlash.setOnClickListener {
            viewModel.toggleFlashMode()
            startCamera()
        }

        binding.readyBtn.setOnClickListener {
            // Disabled at once so that a second tap cannot save twice before finish takes effect.
            binding.readyBtn.isEnabled = false
            binding.progressBar.visible()
            editSession.saveEditSession(imageField)
            finish()
        }

        binding.takePhoto.setOnClickListener {
            // The limit is checked before capture, so no photo is taken once the limit check
            // fails.
            if (viewModel.isImagesLimitExceed()) {
                shortToast(
                    this,
                    getString(R.string.exceeded_photos_limit, viewModel.getMaxImages())
                )
            } else {
                takePhoto()
            }
        }

        binding.openGallery.setOnClickListener {
            // Opens the gallery picker with multiple selection allowed; activityResultLauncher
            // handles the result.
            val intent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            activityResultLauncher.launch(intent)
        }
    }

    private fun startCamera() {
        // Clears the previous preview and capture use cases. On the first call the provider is
        // still null and nothing is unbound.
        cameraProvider?.unbindAll()
        // Runs on the main thread once the provider future completes. Each call adds a new
        // listener, which builds a fresh preview and capture use case.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also { preview ->
                preview.setSurfaceProvider(binding.cameraView.surfaceProvider)
            }
            // The flash mode is read only here, at build time.
            imageCapture = ImageCapture.Builder().setFlashMode(viewModel.getFlashModeType()).build()
            cameraProvider?.bindToLifecycle(this, viewModel.cameraSelector, preview, imageCapture)

        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        // Nothing happens until the camera has been bound at least once.
        val imageCapture = imageCapture ?: return

        // The shutter stays disabled and ready stays hidden until the save callback runs, so a
        // capture in progress is not interrupted by another shot or by a save.
        binding.takePhoto.disable()
        binding.readyBtn.invisible()

        val timestamp = SimpleDateFormat(filenameFormat, Locale.US).format(System.currentTimeMillis())

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, timestamp)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is set only above API 28 (P).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CameraX-Image")
            }
        }

        // The photo goes into the shared gallery when adding to it is enabled; otherwise it goes
        // to a cache file named with the current milliseconds, such as image_<millis>.jpg.
        val outputFileOptions = if (viewModel.isAddToGallery()) {
            ImageCapture.OutputFileOptions.Builder(
                contentResolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            ).build()

        } else {
            val outputDirectory = applicationContext.cacheDir
            val photoFile = File(outputDirectory, "image_" + System.currentTimeMillis() + ".jpg")
            ImageCapture.OutputFileOptions.Builder(photoFile).build()
        }


        imageCapture.takePicture(
            outputFileOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                // Restores the buttons so the user can try again.
                override fun onError(exc: ImageCaptureException) {
                    binding.readyBtn.visible()
                    binding.takePhoto.enable()
                    Timber.e("Photo capture failed: ${exc.message}", exc)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    Timber.e("Photo uri: " + output.savedUri)
                    output.savedUri?.let { savedUri ->
                        val dateTime =
                            if (viewModel.isDateTag()) EasysquareDateFormatter.getLocalDateTimeFromIsoString(
                                EasysquareDateFormatter.getUtcTimestamp()
                            ) else null
                        val dateFormatString = dateTime?.let {
                            EasysquareDateFormatter.getFormattedString(
                                it,
                                getString(R.string.date_format_image_timestamp)
                            )
                        }
                        // Resolves a file path: the path of a cache file, or the DATA column of a
                        // gallery entry. The image at that path is then rewritten in place, scaled
                        // to the field's quality and carrying the date text when there is one.
                        // When no path is found the image keeps its original form.
                        getRealPathFromURI(savedUri)?.let { path ->
                            ImageUtils.replaceBitmapAtImagePathWithScaleDownVersion(
                                path,
                                imageField.getImageQuality(imageField.imageQuality.ordinal),
                                dateFormatString
                            )
                        }
                        // The URI goes to the view model only after the rewrite above, so later
                        // copies see the scaled image.
                        viewModel.onImageCaptured(savedUri)
                        binding.readyBtn.visible()
                        binding.takePhoto.enable()
                    }
                }
            })
    }

    /**
     * The preview and the camera controls are shown in turn, never together.
     */
    private fun showPreviewImage(show: Boolean) {
        binding.previewImage.toggleVisibility(show)
        binding.cameraView.toggleVisibility(!show)
        binding.takePhoto.toggleVisibility(!show)
        binding.openGallery.toggleVisibility(!show)
        binding.flipCamera.toggleVisibility(!show)
    }

    /**
     * Builds a resource for a stored image: a new UUID, the file's extension as its type, the last
     * path segment as its file name and the current local time to the second. The image is copied
     * into a local file whose path becomes localDirtyFilePath, and the resource is then added to
     * the field.
     */
    private fun storeImage(uri: Uri) {
        val image = Image()
        image.id = Utils.createUUID()
        image.type = getMimeType(applicationContext, uri)
        image.fileName = uri.lastPathSegment

        val date = LocalDateTime.now()
        image.timestamp = EasysquareDateFormatter.convertDateTimeToISOString(
            date.year,
            date.monthValue,
            date.dayOfMonth,
            date.hour,
            date.minute,
            date.second
        )

        val file = if (imageField is AttachmentField) {
            createExternalTemporaryFileFromMediaStoreUri(uri)
        } else {
            // Throws when getMimeType cannot resolve an extension.
            createTemporaryFileFromMediaStoreUri(uri, image.type!!)
        }
        image.localDirtyFilePath = file!!.path

        notifyEditSession(image)
    }

    /**
     * Reads the DATA column of the first row. It returns null for a null URI or when the query
     * returns no cursor.
     */
    private fun getRealPathFromURI(uri: Uri?): String? {
        // A photo written to a file (not to the gallery) comes back as a file uri.
        if (uri?.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = uri?.let { contentResolver.query(it, projection, null, null, null) }
        val columnIndex = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor?.moveToFirst()
        val imagePath = columnIndex?.let { cursor?.getString(it) }
        cursor?.close()
        return imagePath
    }

    /**
     * Returns a file extension rather than a MIME type. A content URI typed image/jpeg yields
     * "jpg"; for other schemes the extension comes from the path.
     */
    private fun getMimeType(context: Context, uri: Uri): String? {
        val extension: String?
        val uriString: String = uri.path ?: ""
        if (uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
            val mime = MimeTypeMap.getSingleton()
            extension = mime.getExtensionFromMimeType(context.contentResolver.getType(uri))
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uriString)).toString())
        }
        return extension
    }

    /**
     * Copies the content to a new external file. A FileNotFoundException is logged and then turned
     * into an IllegalStateException, so null is never returned.
     */
    private fun createExternalTemporaryFileFromMediaStoreUri(mediaStoreUri: Uri): File? {
        try {
            val newImagePath = FileUtils.getNewExternalFilePath(this)
            val inputStream = contentResolver.openInputStream(mediaStoreUri)
            FileUtils.copyInputStreamToFile(inputStream, newImagePath)
            return newImagePath
        } catch (e: FileNotFoundException) {
            Timber.e(e)
        }
        throw IllegalStateException("Could not save media store resource to directory")
    }

    private fun createTemporaryFileFromMediaStoreUri(mediaStoreUri: Uri, fileExtension: String): File? {
        var inputStream: InputStream? = null
        try {
            // When the URI string has no extension, as with content URIs ending in a numeric id,
            // the resolved extension is passed to FileUtils; otherwise an empty string is passed.
            val tempFileExtension = MimeTypeMap.getFileExtensionFromUrl(mediaStoreUri.toString())
            val newImagePath: File = if (tempFileExtension.isEmpty()) {
                FileUtils.getNewLocalImageFilePath(this, fileExtension)
            } else {
                FileUtils.getNewLocalImageFilePath(this, "")
            }
            inputStream = contentResolver.openInputStream(mediaStoreUri)
            FileUtils.copyInputStreamToFile(inputStream, newImagePath)
            // The orientation is normalized on the copy and never on the source.
            ImageUtils.normalizeOrientationOfImage(newImagePath.absolutePath)
            return newImagePath
        } catch (e: FileNotFoundException) {
            Timber.e(e)
        } finally {
            // The stream is closed both on success and on failure.
            inputStream?.close()
        }
        throw IllegalStateException("Could not save media store resource to directory")
    }

    /**
     * Resolves the session from session_id, which is empty when absent, and the field from
     * fieldUUID. The cast throws unless the element is an ImageAddingField. The view model is
     * initialised with date tagging (default false), adding to the gallery (default true) and the
     * image limit (default 0).
     */
    private fun getImageFieldBundlesIntent(): ImageAddingField {
        val params = intent
        editSession = EditSessionProvider.getInstance()
            .getEditSession(params.getStringExtra("session_id").orEmpty())
        return (editSession.getFormElementWithUUID(params.getStringExtra(
            "fieldUUID"
        )) as ImageAddingField).also {
            imageField = it
            viewModel.init(
                params.getBooleanExtra("datetag", false),
                params.getBooleanExtra("IMAGE_ADD_TO_GALLERY", true),
                params.getIntExtra(maxImagesBundleKey, 0)
            )
        }
    }

    /**
     * Records the field's value before and after adding the resource. If either snapshot is null,
     * the change is recorded with no values.
     */
    private fun notifyEditSession(resource: Resource) {
        val oldValue = EditValue.editValueFromResources(imageField)
        imageField.addResource(resource)
        val newValue = EditValue.editValueFromResources(imageField)
        if (oldValue != null && newValue != null) {
            editSession.fieldValueEditedWithoutSave(imageField, EditChange.withChangeValue(oldValue, newValue))
        } else {
            editSession.fieldValueEditedWithoutSave(imageField, null)
        }
    }

    /**
     * The field's resources: an image field's images, an attachment field's files.
     */
    private fun fieldResources(): List<Resource> {
        // Uses an ImageField's images and otherwise casts to AttachmentField, which throws for any
        // other field type.
        return (imageField as? ImageField)?.images ?: (imageField as AttachmentField).files
    }

    /**
     * Removes only the first resource whose fileName matches, unlike the back handler, which
     * removes every match. A change is recorded even when nothing matched.
     */
    private fun notifyRemovedEditSession(imageUri: Uri?) {
        val oldValue = EditValue.editValueFromResources(imageField)
        for (item in fieldResources()) {
            if (item.fileName == imageUri?.lastPathSegment) {
                imageField.removeResource(item)
                break
            }
        }
        val newValue = EditValue.editValueFromResources(imageField)
        editSession.fieldValueEditedWithoutSave(imageField, EditChange.withChangeValue(oldValue, newValue))
    }
}
