/*
 * Prepares camera and gallery images and shows or downloads image attachments. Captured files are
 * scaled to a quality-dependent size, rotated upright from their EXIF orientation and re-saved in
 * place as JPEG, optionally with a text overlay. Images for display come from a local path, inline
 * base64 content or the ResourceManager cache, and each path shows a size-specific placeholder
 * until loaded. Downloads are handed to a WorkManager job that runs DownloadWorker.
 */
package com.zenrivo.easysquare.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.GlideApp;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.workers.DownloadWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Utility class to gain access to important data and methods for image handling.
 *
 */
public class ImageUtils {

	/**
	 * Each constant maps to one placeholder drawable in getPlaceholderIdForPlaceholderType.
	 */
	public enum PLACEHOLDER_ID {
		ASPECT_RATIO_16_TO_9,
		WH_100_X_67,
		WH_1080_X_490,
		WH_750_X_340,
		WH_805_X_150,
		WH_805_X_300,
		WH_805_X_600,
		PIN
	}

	/**
	 * Longest-edge pixel limits used by getScaledDownBitmap for the low, medium and high quality
	 * levels.
	 */
	private static final int LOW_IMAGE_SIZE = 768;
	private static final int MIDDLE_IMAGE_SIZE = 1024;
	private static final int HIGH_IMAGE_SIZE = 1920;

	/**
	 * A negative limit fails the maxDim >= 0 check in getScaledDownBitmap, so the image keeps its
	 * full size.
	 */
	private static final int ORIGINAL_IMAGE_SIZE = -1;

	/**
	 * Returns the easysquare subfolder of Pictures, or null if it could not be created.
	 */
	private static File getPublicImageGallery() {
		String folderPath;
		// Below Android 11 the shared public Pictures directory is used; from Android 11 on, the
		// app-specific external Pictures directory is used instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/easysquare";
		} else {
			folderPath = EasysquareApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/easysquare";
		}
		File folder = new File(folderPath);
		// mkdirs returns false when the folder already exists, so success is judged by the check
		// below rather than by its result.
		folder.mkdirs();

		if (!(folder.exists() && folder.isDirectory())) {
			Timber.e("Folder could not be created: %s", folder.getAbsolutePath());
			folder = null;
		}


		return folder;
	}


	/**
	 * Decoding, rotating and overlaying all happen before the file is overwritten, because
	 * getRotatedBitmap reads the EXIF orientation from the still-unchanged file at imagePath.
	 */
	public static void replaceBitmapAtImagePathWithScaleDownVersion(String imagePath, ImageField.ImageQuality imageQuality, String overlayString)
			throws IOException {
		Bitmap bitmap = ImageUtils.getScaledDownBitmap(imagePath, getImageSizeForImageQuality(imageQuality));
		// normalize orientation for bitmap here as the original EXIF information are no longer available
		bitmap = ImageUtils.getRotatedBitmap(bitmap, imagePath);

		if (!TextUtils.isEmpty(overlayString)) {
			// getConfig can be null for some decoded formats, so ARGB_8888 is used as the fallback
			// for the copy.
			Bitmap.Config config = bitmap.getConfig();
			if (config == null) {
				config = Bitmap.Config.ARGB_8888;
			}
			// A Canvas can only draw into a mutable bitmap, so a mutable copy is made first.
			bitmap = bitmap.copy(config, true);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();

			// Text size is relative
			paint.setTextSize(bitmap.getHeight() / 30f);
			paint.setColor(Color.WHITE);

			// Draws the text at the left edge with its baseline 10 px above the bottom. For a 1920
			// px tall image the text size is 64 px.
			canvas.drawText(overlayString, 0, bitmap.getHeight() - 10, paint);
		}

		// Re-encodes as JPEG at quality 75, whatever the input format was.
		writeBitmapToPath(bitmap, imagePath);
	}

	static public Bitmap getScaledDownBitmap(String imagePath, int maxDim) {
		Bitmap image = BitmapFactory.decodeFile(imagePath);
		return getScaledDownBitmap(image, maxDim);
	}

	/**
	 * Keeps the aspect ratio by dividing both sides by the same factor. For example, 4000x3000
	 * with maxDim 1024 gives a factor of 3.90625 and a 1024x768 result. An image already within
	 * the limit is returned unchanged.
	 */
	static private Bitmap getScaledDownBitmap(Bitmap image, int maxDim) {
		Bitmap resizedImage = image;

		if ((image.getWidth() > maxDim || image.getHeight() > maxDim) && maxDim >= 0) {
			double reducedResolution = Math.max(image.getWidth(), image.getHeight()) / (double) maxDim;
			int newWidth = (int) (image.getWidth() / reducedResolution);
			int newHeight = (int) (image.getHeight() / reducedResolution);
			resizedImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
		}

		return resizedImage;
	}

	/**
	 * Returns the image rotated by its EXIF orientation. Returns null if the path is null or its
	 * EXIF data cannot be read.
	 */
	static private Bitmap getRotatedBitmap(Bitmap image, String imagePath) {
		if (imagePath == null) return null;

		ExifInterface exifInterface;

		try {
			exifInterface = new ExifInterface(imagePath);
		} catch (IOException e) {
			return null;
		}

		int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		Matrix matrix = new Matrix();

		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			// Mirror and transpose orientations are not handled here, so the image is returned as
			// it is.
			default:
				return image;
		}
	}


	/**
	 * Rotates the file at imagePath in place. The JPEG written by Bitmap.compress carries no EXIF
	 * orientation tag, so a later call finds nothing to rotate.
	 */
	public static void normalizeOrientationOfImage(String imagePath) {
		try {
			ExifInterface exifInterface = new ExifInterface(imagePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotationDegree = 0;
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotationDegree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotationDegree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationDegree = 270;
					break;
				default:
					break;
			}
			// An upright image is left untouched, so it is not decoded and recompressed.
			if (rotationDegree == 0) {
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationDegree);

			Bitmap image = BitmapFactory.decodeFile(imagePath);
			Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			writeBitmapToPath(rotatedImage, imagePath);

		} catch (IOException e) {
			Timber.e("Can't generate new rotated picture: %s", e.getMessage());
		}
	}

	/**
	 * Overwrites any existing file at imagePath.
	 */
	static private void writeBitmapToPath(Bitmap bitmap, String imagePath) throws IOException {
		FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
		fileOutputStream.close();
	}

	/**
	 * Maps a quality level to the longest-edge limit passed to getScaledDownBitmap.
	 */
	private static int getImageSizeForImageQuality(ImageField.ImageQuality imageQuality) {
		switch (imageQuality) {
			case low:
				return LOW_IMAGE_SIZE;
			case medium:
				return MIDDLE_IMAGE_SIZE;
			case high:
				return HIGH_IMAGE_SIZE;
			case original:
				return ORIGINAL_IMAGE_SIZE;
		}

		// Reached only by a constant not listed in the switch, which is then kept at full size.
		return ImageUtils.ORIGINAL_IMAGE_SIZE;
	}

	/**
	 * The timestamp has one-second resolution and uses the device's default locale.
	 */
	private static String generateJpegFilename() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		return "IMG_" + timeStamp + ".jpg";
	}

	/**
	 * Builds a path for a new captured image in the gallery folder without creating the file.
	 */
	public static File createCapturedImageFile() {
		return new File(getPublicImageGallery() + File.separator + generateJpegFilename());
	}

	public static void loadImageToImageView(final Image image, final ImageView imageView, String attachmentKey) {
		loadImageToImageView(image, imageView, attachmentKey, PLACEHOLDER_ID.WH_805_X_600);
	}

	/**
	 * Chooses the source in order: the local dirty file path, then the base64 content as a data
	 * URI, then the ResourceManager fetch.
	 */
	public static void loadImageToImageView(final Image image, final ImageView imageView, String attachmentKey, PLACEHOLDER_ID placeholderId) {
		String imagePath = image.getLocalDirtyFilePath();
		String base64encodedImage = image.getContent();
		// A data URI lets Glide decode inline base64 content like any other model string.
		if (imagePath == null && base64encodedImage != null) {
			imagePath = "data:image/" + image.getType() + ";base64," + base64encodedImage;
		}

		final int finalPlaceholderId = getPlaceholderIdForPlaceholderType(placeholderId);

		// Glide is bound to the application context, so the request is not tied to the view's
		// activity lifecycle.
		if (imagePath != null) {
			GlideApp.with(EasysquareApplication.getInstance())
					.load(imagePath.trim())
					.apply(new RequestOptions().placeholder(finalPlaceholderId))
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(imageView);
		} else {
			// Passes a null form, so the resource is requested without a form id.
			loadResourceToImageView(image, imageView, attachmentKey, null, finalPlaceholderId);
		}
	}

	/**
	 * WH_805_X_600 falls through to the default branch and shares its drawable; the placement of
	 * the default in the middle of the switch does not affect matching.
	 */
	public static int getPlaceholderIdForPlaceholderType(PLACEHOLDER_ID placeholderId) {
		int finalPlaceholderId;
		switch (placeholderId) {
			case WH_1080_X_490:
				finalPlaceholderId = R.drawable.placeholder_1080x490;
				break;
			case WH_805_X_150:
				finalPlaceholderId = R.drawable.placeholder_805x150;
				break;
			case WH_805_X_300:
				finalPlaceholderId = R.drawable.placeholder_805x300;
				break;
			case WH_805_X_600:
				// for now, fallback to default case, to keep the current behaviour
			default:
				finalPlaceholderId = R.drawable.placeholder_805x600;
				break;
			case WH_750_X_340:
				finalPlaceholderId = R.drawable.placeholder_750x340;
				break;
			case WH_100_X_67:
				finalPlaceholderId = R.drawable.placeholder_100x67;
				break;
			case ASPECT_RATIO_16_TO_9:
				finalPlaceholderId = R.drawable.placeholder_16zu9;
				break;
			case PIN:
				finalPlaceholderId = R.drawable.placeholder_pin;
				break;
		}
		return finalPlaceholderId;
	}

	/**
	 * With a resource id, the image is first fetched into the resource cache and the cached
	 * filename is downloaded; otherwise the local dirty file path is used. The resource branch
	 * needs a non-null form because it reads form.getId().
	 */
	public static void downLoadImage(Image image, String attachmentKey, Form form) {
		if (image.getResourceId() != null) {
			// Fetch and cache resource
			ResourceManager.getInstance().getImageResourceForImage(
					ESQAccountManager.getInstance().getCurrentAccount(),
					image.getResourceId(),
					attachmentKey,
					form.getId(),
					new ESQCallback<ResourceCacheEntry>() {
						@Override
						public void onResponse(ResourceCacheEntry response) {
							createDownloadDataAndStartDownload(response.getFilename());
						}

						@Override
						public void onFailure(String message) {
							Timber.e("Failed to load image resource to image view.");
						}
					}
			);
		} else {
			createDownloadDataAndStartDownload(image.getLocalDirtyFilePath());
		}
	}

	private static void createDownloadDataAndStartDownload(String imagePath) {
		Uri imageUri = Uri.parse(imagePath);
		// The worker's file name is the URI's last path segment with .jpg appended, even if the
		// segment already has an extension.
		Data data = new Data.Builder()
				.putString("KEY_RESOURCE_PATH", imagePath)
				.putString("KEY_FILE_NAME", imageUri.getLastPathSegment() + ".jpg")
				.putString("KEY_MIME_TYPE", "image/*")
				.build();

		OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
				.setInputData(data)
				.addTag("WRITE_EXTERNAL_STORAGE")
				.build();

		// Enqueues a one-time job; this method does not wait for the download or report its
		// result.
		WorkManager.getInstance().enqueue(downloadWorkRequest);
	}


	public static void loadResourceToImageView(final Image image, final ImageView imageView, String attachmentKey, Form form) {
		loadResourceToImageView(image, imageView, attachmentKey, form, getPlaceholderIdForPlaceholderType(PLACEHOLDER_ID.WH_805_X_600));
	}

	/**
	 * Does nothing when no account is signed in, leaving the view's current content.
	 */
	public static void loadResourceToImageView(final Image image, final ImageView imageView, String attachmentKey, Form form, int placeHolderId) {
		if (ESQAccountManager.getInstance().getCurrentAccount() == null) {
			return;
		}

		// The original scale type is saved so it can be restored once the real image arrives,
		// because the placeholder is shown with FIT_CENTER.
		final ImageView.ScaleType scaleTypeToLoad = imageView.getScaleType();
		imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), placeHolderId));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Fetch and cache resource
		ResourceManager.getInstance().getImageResourceForImage(
				ESQAccountManager.getInstance().getCurrentAccount(),
				image.getResourceId(),
				attachmentKey,
				(form != null ? form.getId() : null),
				new ESQCallback<ResourceCacheEntry>() {
					@Override
					public void onResponse(ResourceCacheEntry response) {
						imageView.setScaleType(scaleTypeToLoad);
						// Applies the EXIF rotation of the cached file to the cached bitmap before
						// showing it.
						imageView.setImageBitmap(ImageUtils.getRotatedBitmap((Bitmap)response.getResource(), response.getFilename()));
					}

					@Override
					public void onFailure(String message) {
						Timber.e("Failed to load image resource to image view.");
					}
				}
		);
	}

	/**
	 * The callback fills a one-element array because an anonymous class can only write to
	 * effectively final locals.
	 */
	public static Bitmap loadResource(final Image image, String attachmentKey, Form form) {
		if (ESQAccountManager.getInstance().getCurrentAccount() == null) {
			return null;
		}

		final Bitmap[] bitmap = new Bitmap[1];
		// Fetch and cache resource
		ResourceManager.getInstance().getImageResourceForImage(
				ESQAccountManager.getInstance().getCurrentAccount(),
				image.getResourceId(),
				attachmentKey,
				form.getId(),
				new ESQCallback<ResourceCacheEntry>() {
					@Override
					public void onResponse(ResourceCacheEntry response) {
						bitmap[0] = (Bitmap) response.getResource();
					}

					@Override
					public void onFailure(String message) {
					}
				}
		);
		// Holds a bitmap only if onResponse ran before getImageResourceForImage returned;
		// otherwise the result is null.
		return bitmap[0];
	}

	/**
	 * Opens the URL through the session's action executor, with form_errorbutton1 as the error
	 * button text.
	 */
	public static void handleUrlFromImages(EditSession editSession, Context context, String url) {
		UrlHandler urlHandler = new UrlHandler(editSession.actionExecutor(), context);
		urlHandler.handleUrl(url, false, R.string.form_errorbutton1);
	}

	/**
	 * Clears Glide's memory cache on the calling thread and its disk cache on a new single-thread
	 * executor, because Glide requires disk-cache clearing off the main thread.
	 */
	public static void clearCache() {
		Glide.get(EasysquareApplication.getInstance()).clearMemory();
		Executors.newSingleThreadExecutor().execute(() -> Glide.get(EasysquareApplication.getInstance().getApplicationContext()).clearDiskCache());
	}
}
