/*
 * Holds the images of a form field, either its own list or, when source fields are configured and
 * a real edit session is active, the merged images of the image fields those sources name in that
 * session. getImages decides which list is in force. Validation, fill state, element lookup, reset
 * and resource add/remove all go through it, so they all follow the same choice.
 * setValueFromEditScript rebuilds the list from an edit script's array of single-entry
 * dictionaries. The static sessionID has to be set before sources are looked at all, and the count
 * limits, date tag, quality and gallery flag come from optional XML attributes with fallbacks.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditArray;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.editscript.EditDict;
import com.zenrivo.easysquare.data.editscript.EditDictElement;
import com.zenrivo.easysquare.data.nrx_value.ImageFieldValue;
import com.zenrivo.easysquare.editsession.DummyEditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import timber.log.Timber;

/**
 * the image field for the ESQ
 */

public class ImageField extends ImageAddingField {

    /**
     * Shared by every ImageField. While it is null, or names a DummyEditSession, getImages ignores
     * sources and returns the field's own images.
     */
    public static transient String sessionID;
    @Attribute(name = "addToGallery", required = false)
    private Boolean addToGallery;
    /**
     * Cleared and refilled on each getImages call that resolves sources, so it holds each source
     * image once, in the order first seen.
     */
    protected transient List<Image> sourceImages = new ArrayList<>();
    /**
     * Only updated when getImages takes the sources path; true when more than one source resolved
     * to an ImageField, which makes isEditable return false.
     */
    private transient boolean hasMultipleSources = false;
    @Attribute(name = "maxImages", required = false)
    protected Integer maxImages;
    @Attribute(name = "minImages", required = false)
    protected Integer minImages;
    @Attribute(name = "dateTag", required = false)
    private Boolean showDateTag;
    @Attribute(name = "defaultQuality", required = false)
    private ImageQuality defaultQuality;
    /**
     * Each entry's source value is a field UID looked up in the current edit session; only lookups
     * that yield an ImageField contribute images.
     */
    @ElementList(entry = "sourcefield", inline = true, required = false, type = SourceField.class)
    protected List<SourceField> sources;
    @ElementList(entry = "image", inline = true, required = false, type = Image.class)
    protected List<Image> images;
    //Contains the UIDs of all image fields which are sources
    private transient ArrayList<String> uidList = new ArrayList<>();

    public ImageField() {
        this.type = "if";
    }

    /**
     * The other element must be an ImageField or the cast throws ClassCastException. Both lists
     * are copied into new ArrayLists, so adding or removing entries does not touch the other
     * field, though the Image objects themselves are the same.
     */
    public ImageField(BaseElement other) {
        super(other);

        ImageField imageField = (ImageField) other;
        this.maxImages = imageField.maxImages;
        this.minImages = imageField.minImages;
        showDateTag = imageField.showDateTag;
        this.defaultQuality = imageField.defaultQuality;
        this.addToGallery = imageField.addToGallery;

        type = "if";

        if (imageField.sources != null) {
            sources = new ArrayList<>(imageField.sources);
        }
        if (imageField.images != null) {
            this.images = new ArrayList<>(imageField.images);
        }
    }
    public ArrayList<String> getUidList(){
        return uidList;
    }

    public List<Image> getImages() {
        if (images == null) images = new ArrayList<>();
        // The sources path needs a non-empty source list, a set sessionID, and a session that is
        // not a DummyEditSession; otherwise the field's own list is returned.
        if (sources != null && !sources.isEmpty() && sessionID != null && !(EditSessionProvider.getInstance().getEditSession(sessionID) instanceof DummyEditSession)) {
            sourceImages.clear();
            uidList.clear();
            int size = 0;
            for (SourceField sourceID : sources) {
                // A lookup that returns null or a non-image field fails the instanceof test below
                // and is skipped without counting.
                Field source = EditSessionProvider.getInstance().getEditSession(sessionID).getSourceWithUID(sourceID.source);
                if (source instanceof ImageField) {
                    size++;
                    uidList.add(source.getUid());
                    // Calls getImages on the source, so a source that has its own sources
                    // contributes its merged list; duplicates by Image.equals are dropped.
                    for (Image image : ((ImageField) source).getImages()) {
                        if (!sourceImages.contains(image)) sourceImages.add(image);
                    }
                }
            }
            // Example: two sources resolving to image fields give size 2, so hasMultipleSources
            // becomes true; one resolving source keeps it false.
            hasMultipleSources = size > 1;
            return sourceImages;
        }
        return images;
    }

    public List<Image> getSourceImages() {
        return sourceImages;
    }

    public boolean isAddToGallery() {
        // Result is the app resource OR the attribute. If the resource is true, the result is
        // always true; if the attribute is null, the resource value alone decides.
        boolean addToGallery = EasysquareApplication.getInstance().getResources().getBoolean(R.bool.alwaysAddToGallery);
        if (this.addToGallery != null) {
            addToGallery = this.addToGallery || addToGallery;
        }
        return addToGallery;
    }

    /**
     * Zero means no lower limit in findInvalidElement.
     */
    public int getMinImages() {
        if (minImages == null) return 0;
        else return minImages;
    }

    /**
     * Zero means no upper limit in findInvalidElement.
     */
    public int getMaxImages() {
        if (maxImages == null) return 0;
        else return maxImages;
    }

    public boolean showDateTag() {
        return showDateTag != null && showDateTag;
    }

    @Override
    public ImageQuality getImageQuality() {
        return defaultQuality == null ? super.getImageQuality() : defaultQuality;
    }

    @Override
    public boolean isEditable() {
        return !hasMultipleSources && super.isEditable();
    }

    @Override
    public boolean isFilledOut() {
        return !getImages().isEmpty();
    }

    @Override
    public BaseElement findElementByXmlId(String id, boolean lookForDirty) {
        // A match on the field's own xmlId wins before any image is checked.
        if (Objects.equals(this.xmlId, id)) {
            return this;
        }

        for (Image image : getImages()) {
            if (Objects.equals(image.getId(), id)) {
                // With lookForDirty set, only images lacking a resource ID match; otherwise the
                // first image with the id is returned.
                if (!lookForDirty || image.getResourceId() == null) {
                    return image;
                }
            }
        }

        return null;
    }

    @Override
    public Value getNrxValue() {
        return new ImageFieldValue(this);
    }

    @Override
    protected void addResourceByTemplate(Resource resource) {
        if (resource instanceof Image && !this.getImages().contains(resource)) {
            this.getImages().add((Image) resource);
        }
    }

    @Override
    protected void removeResourceByTemplate(Resource resource) {
        this.getImages().remove(resource);
    }

    /**
     * replaces the images of this field with the ones held by the dictionaries of the edit script's root array
     *
     * @param editSession the edit
     * @param content the content the edit-script holds that has the new value
     */
    @Override
    public void setValueFromEditScript(Edit editSession, EditChangeFieldContent content) {
        // Each change is cast to EditDict and only its first dictionary entry is read, giving key,
        // value string and timestamp per image.
        EditArray changes = content.getNewValue().getRootArray();
        List<String[]> imagePaths = new ArrayList<>();
        for (int i = 0; i < changes.getChanges().size(); i++) {
            EditDict dict = (EditDict) changes.getChanges().get(i);
            EditDictElement object = dict.getEditDictionary().get(0);
            imagePaths.add(new String[]{object.getKey(), (String) object.getValue(), object.getTimestamp()});
        }

        // The list is cleared only after all entries are read, so a cast failure above leaves the
        // old images in place.
        getImages().clear();
        for (String[] key : imagePaths) {
            try {
                Image image = new Image();
                String[] splittedPath = null;
                // Key "resourceId" means the value is a resource ID. Any other key expects
                // "path;id", e.g. "dir/a.jpg;42" gives path "dir/a.jpg" and id "42". A value
                // without ';' throws on splittedPath[1] and that image is skipped.
                if (key[0].equals("resourceId")) {
                    image.setResourceId(key[1]);
                } else {
                    splittedPath = key[1].split(";");
                    image.setLocalDirtyFilePath(splittedPath[0]);
                    image.setId(splittedPath[1]);
                }
                image.setTimestamp(key[2]);
                // lastIndexOf returns -1 when there is no '/', so substring(index + 1) keeps the
                // whole string; "dir/a.jpg" yields file name "a.jpg".
                int index = (splittedPath != null ? splittedPath[0] : key[1]).lastIndexOf("/");
                if (splittedPath == null) {
                    String imageStr = key[1];
                    image.setFileName(imageStr != null && index < imageStr.length() ? key[1].substring(index + 1) : "");
                } else {
                    image.setFileName(splittedPath[0] != null && index < splittedPath[0].length() ? splittedPath[0].substring(index + 1) : "");
                }
                addResource(image);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public String getFieldIcon() {
        boolean showExclamationMark = false;
        // Reads images directly, not getImages, so images coming from source fields never trigger
        // the warning icon.
        if (images != null && !images.isEmpty()) {
            for (Image image : images) {
                // 200 is the state of an image without problems
                if (image.getState() != 200) {
                    showExclamationMark = true;
                }
            }
        }

        return showExclamationMark ? "warning" : "camera";
    }

    @Override
    protected FormElement findInvalidElement() {
        int imageCount = getImages().size();
        // Example with min 2 and max 5: one image or six images make the field invalid, while
        // three pass. A limit of 0 disables that side of the check.
        return (getMinImages() != 0 && imageCount < getMinImages()) || (getMaxImages() != 0 && imageCount > getMaxImages()) ? this : null;
    }

    @Override
    public void reset() {
        super.reset();
        // Clears whichever list getImages returns, so with active sources the merged list is
        // emptied instead of the field's own images.
        getImages().clear();
    }

    public enum ImageQuality {
        low, medium, high, original
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPImageField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_imagefield;
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }
}
