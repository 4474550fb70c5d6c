package com.zenrivo.easysquare.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.annotation.Nonnull;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.simpleframework.xml.stream.InputNode;

import timber.log.Timber;

public class Utils {

	/** State value of an image or attached file that is not blocked. */
	private static final int STATE_ALLOW = 200;

	/**
	 * Returns false when a is null or empty, or when b differs; a null b never matches a non-empty
	 * a.
	 */
	public static boolean areBothStringsNotEmptyAndEqual(String a, String b) {
		return (a != null && !a.isEmpty() && Objects.equals(a, b));
	}

	public static boolean areBothStringsNotEmptyAndEqualIgnoreCase(String a, String b) {
		return (!TextUtils.isEmpty(a) && !TextUtils.isEmpty(b) && a.equalsIgnoreCase(b));
	}

	/**
	 * Copies through a Java serialization round trip, so the whole object graph must be
	 * Serializable. It returns null on any IOException or ClassNotFoundException.
	 */
	public static Serializable deepClone(Serializable object) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			return (Serializable) ois.readObject();
		} catch (IOException e) {
			Timber.e(e);
		} catch (ClassNotFoundException e) {
			Timber.e(e);
		}
		return null;
	}

	/**
	 * Parses a colour given either as a known constant name or as a hex value.
	 * Please update any documentation if you are extendint the supported formats.
	 *
	 * @param context      Context to resolve colour resources
	 * @param colorValue   The colour name or hex value
	 * @param defaultColor Colour returned if the value cannot be parsed
	 * @return The parsed colour
	 */
	public static int parseColor(Context context, String colorValue, @ColorInt int defaultColor) {
		if (colorValue == null || TextUtils.isEmpty(colorValue)) {
			return defaultColor;
		}

		switch (colorValue) {
			case "title":
				return ContextCompat.getColor(context, R.color.colorFormElementTitleBarText);
			case "text":
				return ContextCompat.getColor(context, R.color.black);
			case "brand":
				return ContextCompat.getColor(context, R.color.colorPrimary);
			case "warning":
				return ContextCompat.getColor(context, R.color.colorFormElementInvalid);
			case "black":
				return Color.BLACK;
			case "white":
				return Color.WHITE;
			case "transparent":
			case "none":
				return Color.TRANSPARENT;
			default:
				break;
		}
		// In case, the color is not defined by a constant name, we are going to assume that
		// it is defined using a hex value.
		try {
			// Color.parseColor accepts #RRGGBB or #AARRGGBB. Input without '#' gets one, so
			// "FF0000" works, while an unlisted name like "red" becomes "#red" and falls back to
			// defaultColor.
			if (colorValue.startsWith("#")) {
				return Color.parseColor(colorValue);
			} else {
				return Color.parseColor("#" + colorValue);
			}
		} catch (IllegalArgumentException e) {
			// If it is neither a known constant nor a properly formatted hex color, fall back to default value
		}

		return defaultColor;
	}

	public static void hideSoftKeyboard(Activity activity) {
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public static String createUUID() {
		return UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * An empty path returns 0 without touching the file. METADATA_KEY_DURATION is in milliseconds.
	 */
	public static long getDurationForAudioFile(String audioFileFullPath) {
		long audioDuration = 0;
		if (TextUtils.isEmpty(audioFileFullPath)) {
			return 0;
		}
		File audioFile = new File(audioFileFullPath);

		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		metaRetriever.setDataSource(audioFile.getAbsolutePath());
		String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		audioDuration = duration == null ? 0 : Long.parseLong(duration);

		return audioDuration;
	}

	public static void closeKeyboard(final Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * This method converts dp unit to equivalent device specific value in pixels
	 *
	 * @param dp      A value in dp (Density independent pixels) unit which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public static float dpToPx(int dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Example: 16 dp at density 2.0 gives 32 px.
		return dp * metrics.density;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 *
	 * @param px      A value in px (pixels) unit which we need to convert into dp
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float pxToDp(int px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Example: 48 px at density 3.0 gives 16 dp.
		return px / metrics.density;
	}

	/**
	 * Returns the string unchanged if it does not begin with a space, otherwise replaces the
	 * whitespaces in the beginning until a non-whitespace character occurs with nbsp-entities
	 * and prepends one more nbsp-entity.
	 *
	 * @param string The string to process.
	 * @return See above.
	 */
	@Nonnull
	public static String replaceSpacesAtBeginning(@Nonnull String string) {
		// Only a leading ' ' triggers this, but then every leading whitespace character, tabs
		// included, is replaced. For example, "  a" becomes "&nbsp;&nbsp;&nbsp;a", and "  "
		// becomes three entities.
		if (string.startsWith(" ")) {
			char[] chars = string.toCharArray();
			String nbspPrefix = "";
			int nbspsCount = 0;
			for (char character : chars) {
				if (Character.isWhitespace(character)) {
					nbspPrefix += "&nbsp;";
					nbspsCount++;
				} else {
					break;
				}
			}

			return nbspPrefix + "&nbsp;" + string.substring(nbspsCount);
		} else {
			return string;
		}
	}


	/**
	 * Output is name♥value♥ repeated, and attributes with an empty value are left out. This layout
	 * is read back by nodeAttributesFromString.
	 */
	public static String nodeAttributesToString(List<InputNode> attributes) throws Exception {
		StringBuilder attributesString = new StringBuilder();
		for (InputNode inputNode : attributes) {
			if (!TextUtils.isEmpty(inputNode.getValue())) {
				attributesString.append(inputNode.getName()).append("♥").append(inputNode.getValue()).append("♥");
			}
		}
		return attributesString.toString();
	}

	/**
	 * "%25" is decoded last, so an encoded "%2B" (stored as "%252B") comes back as "%2B" and not
	 * "+".
	 */
	private static String hexEncodedToString(String hexEncodedString) {
		return hexEncodedString.replace("%2B", "+").replace("%26", "&").replace("%25", "%");
	}

	/**
	 * '%' is escaped first so the escapes added for '&' and '+' are not escaped again. For
	 * example, "a&b%" becomes "a%26b%25".
	 */
	private static String stringToHexEncode(String utfEncodedString) {
		return utfEncodedString.replace("%", "%25").replace("&", "%26").replace("+", "%2B");
	}

	public static HashMap<String, String> nodeAttributesFromString(String attributesString) {
		HashMap<String, String> nodeAttributes = new HashMap<>();
		if (attributesString != null) {
			// StringTokenizer skips empty tokens, and a trailing name without a value is dropped.
			// For a duplicate name the later value wins.
			StringTokenizer attributeTokenizer = new StringTokenizer(attributesString, "♥");
			while (attributeTokenizer.hasMoreTokens()) {
				String parameter = hexEncodedToString(attributeTokenizer.nextToken());
				if (attributeTokenizer.hasMoreTokens()) {
					nodeAttributes.put(parameter, hexEncodedToString(attributeTokenizer.nextToken()));
				}
			}
		}
		return nodeAttributes;
	}

	/**
	 * '%', '&' and '+' are escaped in keys and values, but '=' is not. For example, {"a":"1+1"}
	 * gives "a=1%2B1", and an empty map gives "".
	 */
	public static String getBodyStringFromMap(Map<String, String> parameters) {
		StringBuilder bodyStringBuilder = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			bodyStringBuilder.append(stringToHexEncode(parameter.getKey()));
			bodyStringBuilder.append("=");
			bodyStringBuilder.append(stringToHexEncode(parameter.getValue()));
			bodyStringBuilder.append("&");
		}

		// remove the trailing & if it is still there
		if (bodyStringBuilder.length() == 0) {
			return "";
		}
		return bodyStringBuilder.substring(0, bodyStringBuilder.length() - 1);
	}

	public static RequestBody createRequestBody(String formData) {
		String base64 = null;
		if (formData != null && !formData.isEmpty()) {
			// Characters outside ISO-8859-1 become '?' before Base64 encoding. NO_WRAP keeps the
			// value on one line.
			base64 = Base64.encodeToString(formData.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
		}
		// Null or empty form data yields no body at all (null).
		if (base64 == null) {
			return null;
		}
		return new FormBody.Builder().add("sap-ffield_b64", base64).build();
	}

	public static boolean isActualDeviceOrientationPortraitMode(Context context) {
		final int actualScreenOrientation = context.getResources().getConfiguration().orientation;
		return actualScreenOrientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isDeviceTablet(@NonNull Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		int screenMask = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Size classes are ordered small < normal < large < xlarge, so xlarge screens also count
		// as tablets.
		return screenMask >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getSharedPreferencesKey(String parameterName) {
		// A current account is required. Keys are scoped per account as
		// "<accountId>_<parameterName>".
		return ESQAccountManager.getInstance().getCurrentAccount().getAccountId() + "_" + parameterName;
	}

	public static String getSharedPreferencesNameForInfinityCarousel() {
		return EasysquareApplication.getInstance().getApplicationContext().getPackageName() + "__infiniteCarousel";
	}

	/**
	 * maxLength must be at least 3. The length is measured after trimming, and a shortened result
	 * is exactly maxLength long, e.g. "Hello World" with 8 gives "Hello...". Whitespace-only input
	 * returns "", not null.
	 */
	public static String truncateString(String input, int maxLength) {
		if (input == null || input.isEmpty()) {
			return null;
		}
		String result = input.trim();
		if (result.length() > maxLength) {
			return result.substring(0, maxLength - 3) + "...";
		}
		return result;
	}

	/**
	 * Any state other than STATE_ALLOW counts as blocked. Objects that are neither Image nor
	 * AttachedFile are ignored.
	 */
	public static boolean imageListContainsBlockedFile(List listToBeChecked) {
		for (Object objectToBeChecked : listToBeChecked) {
			if (objectToBeChecked instanceof AttachedFile) {
				AttachedFile attachedFile = (AttachedFile) objectToBeChecked;
				if (attachedFile.getState() != STATE_ALLOW) {
					return true;
				}
			} else if (objectToBeChecked instanceof Image) {
				Image image = (Image) objectToBeChecked;
				if (image.getState() != STATE_ALLOW) {
					return true;
				}
			}
		}
		return false;
	}

	public static List findBlockedFileInList(List listToBeChecked) {
		List<Image> blockedImageList = new ArrayList<>();
		List<AttachedFile> blockedFileList = new ArrayList<>();
		List<Object> blockedContentList = new ArrayList<>();
		for (Object objectToBeChecked : listToBeChecked) {

			if (objectToBeChecked instanceof Image) {
				Image image = (Image) objectToBeChecked;
				if (image.getState() != STATE_ALLOW) {
					blockedImageList.add(image);
				}
			}
			if (objectToBeChecked instanceof AttachedFile) {
				AttachedFile attachedFile = (AttachedFile) objectToBeChecked;
				if (attachedFile.getState() != STATE_ALLOW) {
					blockedFileList.add(attachedFile);
				}
			}
		}
		// Blocked images win. Blocked files are returned only when no image is blocked.
		if (!blockedImageList.isEmpty()) {
			blockedContentList.addAll(blockedImageList);
		} else if (!blockedFileList.isEmpty()) {
			blockedContentList.addAll(blockedFileList);
		}
		return blockedContentList;
	}

	/**
	 * Only applies when useMicrosoftLogin is set. FLAG_SECURE is set while the app has no focus,
	 * which blocks screenshots of the window, and cleared again on focus.
	 */
	public static void enableAndDisableSecureFlag(boolean appHasFocus, Activity context) {
		boolean isMSGraphEnabled = context.getResources().getBoolean(R.bool.useMicrosoftLogin);
		if (isMSGraphEnabled) {
			if (!appHasFocus) {
				context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			} else {
				context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

}
