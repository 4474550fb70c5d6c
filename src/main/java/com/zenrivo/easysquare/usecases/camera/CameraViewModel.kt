/*
 * Holds camera-screen state that survives configuration changes: captured image URIs, the image
 * limit, the gallery and date-tag flags, the selected camera and the flash mode. The screen calls
 * init first, then onImageCaptured for each shot, which appends the URI and fires one-shot Event
 * wrappers telling observers to add it to the adapter and to store it. Flash toggling steps
 * through a three-mode cycle and publishes the matching icon resource for the button.
 */
package com.zenrivo.easysquare.usecases.camera

import android.net.Uri

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.util.Event

class CameraViewModel : ViewModel() {
    private val _addToAdapterEvent = MutableLiveData<Event<Uri>>()
    private val _storeImageEvent = MutableLiveData<Event<Uri>>()
    private val _updateFlashModeEvent = MutableLiveData<Event<Int>>()

    val addToAdapterEvent: LiveData<Event<Uri>>
        get() = _addToAdapterEvent
    val storeImageEvent: LiveData<Event<Uri>>
        get() = _storeImageEvent
    val updateFlashModeEvent: LiveData<Event<Int>>
        get() = _updateFlashModeEvent

    var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var maxImages = 0
    private var isAddToGallery = true
    private var isDateTag = false

    private val imagesUri = mutableListOf<Uri>()
    private var flashMode = ImageCapture.FLASH_MODE_AUTO

    /**
     * Until init runs, maxImages stays 0, which isImagesLimitExceed treats as no limit.
     */
    fun init(isDateTag: Boolean, isAddToGallery: Boolean, maxImages: Int) {
        this.isDateTag = isDateTag
        this.isAddToGallery = isAddToGallery
        this.maxImages = maxImages
    }

    fun onImageCaptured(imageUri: Uri) {
        imagesUri.add(imageUri)
        // Both events are set through value, so this must be called on the main thread, and each
        // observer receives the same URI.
        _addToAdapterEvent.value = Event(imageUri)
        _storeImageEvent.value = Event(imageUri)
    }

    fun remove(uri: Uri?): Boolean {
        // Returns whether a matching URI was found and removed; a null or unknown URI leaves the
        // list unchanged and returns false.
        return imagesUri.remove(uri)
    }

    // A limit of 0 means unlimited
    fun isImagesLimitExceed(newPhotos: Int = 1): Boolean {
        // For example, with maxImages 5 and 4 saved, adding 1 gives 5 and is allowed, while adding
        // 2 gives 6 and is exceeded.
        val totalImages = newPhotos + imagesUri.size
        return (totalImages > maxImages && maxImages != 0)
    }

    fun getFlashModeType(): Int {
        return flashMode
    }

    /**
     * The backing list itself, so later captures and removals show through it.
     */
    val savedImages: List<Uri>
        get() = imagesUri

    fun getMaxImages(): Int {
        return maxImages
    }

    fun isAddToGallery(): Boolean {
        return isAddToGallery
    }

    fun isDateTag(): Boolean {
        return isDateTag
    }

    fun toggleFlashMode() {
        // Cycles auto to on, on to off, then off back to auto, posting the icon for the newly
        // selected mode each time.
        when (flashMode) {
            ImageCapture.FLASH_MODE_AUTO -> {
                flashMode = ImageCapture.FLASH_MODE_ON
                _updateFlashModeEvent.value = Event(R.drawable.ic_camera_flash_enabled)
            }
            ImageCapture.FLASH_MODE_ON -> {
                flashMode = ImageCapture.FLASH_MODE_OFF
                _updateFlashModeEvent.value = Event(R.drawable.ic_camera_flash_disabled)
            }
            ImageCapture.FLASH_MODE_OFF -> {
                flashMode = ImageCapture.FLASH_MODE_AUTO
                _updateFlashModeEvent.value = Event(R.drawable.ic_camera_flash_auto)
            }
        }
    }
}
