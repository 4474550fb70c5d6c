/*
 * Form field holding a list of attached files together with limits from XML: allowed extensions as
 * a pipe-separated list, a maximum file count, a per-file size and a total upload size.
 * findInvalidElement checks these limits with sizes compared in kilobytes, and any absent limit
 * counts as Integer.MAX_VALUE. Files arrive through the template add and remove hooks, which
 * convert a Resource with AttachedFile.fromResource, or through setValueFromEditScript, which
 * rebuilds the list from the edit script's array of single-entry dictionaries. The allowed
 * extensions also decide which upload types are offered and whether the field is editable.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditArray;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.editscript.EditDict;
import com.zenrivo.easysquare.data.editscript.EditDictElement;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import timber.log.Timber;

public class AttachmentField extends ImageAddingField {
    private static final String ALLOWED_EXTENSIONS = "jpg|jpeg|png|pdf";

    @Attribute(name = "allowedExtensions", required = false)
    private String allowedExtensions;

    @Attribute(name = "maxFilesAllowed", required = false)
    private Integer maxFilesAllowed;

    @Attribute(name = "maxFileSize", required = false)
    private Integer maxFileSize;

    @Attribute(name = "maxUploadSize", required = false)
    private Integer maxUploadSize;

    /**
     * Scratch copy of the extensions that getAllowedExtensions and getAllowedUploadTypes overwrite
     * before each read; it has no XML annotation.
     */
    private transient String tmpAllowedExtensions;

    @ElementList(entry = "file", type = AttachedFile.class, inline = true, required = false)
    private List<AttachedFile> files;

    /**
     * Simple XML fills the attributes only after construction, so allowedExtensions and its
     * scratch copy are both still null here.
     */
    public AttachmentField() {
        type = "atf";
        tmpAllowedExtensions = allowedExtensions;
    }

    /**
     * Copy constructor; the cast requires baseElement to be an AttachmentField. The file list is
     * copied into a new ArrayList, so both fields share the AttachedFile objects but not the list
     * itself.
     */
    public AttachmentField(BaseElement baseElement) {
        super(baseElement);
        AttachmentField attachmentField = (AttachmentField) baseElement;
        maxFilesAllowed = attachmentField.maxFilesAllowed;
        maxFileSize = attachmentField.maxFileSize;
        maxUploadSize = attachmentField.maxUploadSize;
        allowedExtensions = attachmentField.allowedExtensions;
        tmpAllowedExtensions = attachmentField.allowedExtensions;
        type = "atf";
        if (attachmentField.files != null) {
            files = new ArrayList<>(attachmentField.files);
        }
    }

    /**
     * Maps each pipe-separated extension to a mime string, keeping the order: "jpg|pdf|gif" gives
     * image/jpg, application/pdf, unknown. Matching is case-sensitive, so "PDF" also becomes
     * unknown.
     */
    public static String[] createMimeType(final String allowedExtension) {
        final String[] exts = allowedExtension.split("\\|");
        String[] mimeTypes = new String[exts.length];
        int i = 0;
        for (String ext: exts) {
            switch (ext) {
                case "jpeg":
                    mimeTypes[i] = AttachedFile.MimeType.MIME_TYPE_JPEG.toString();
                    break;
                case "jpg":
                    mimeTypes[i] = AttachedFile.MimeType.MIME_TYPE_JPG.toString();
                    break;
                case "pdf":
                    mimeTypes[i] = AttachedFile.MimeType.MIME_TYPE_PDF.toString();
                    break;
                case "png":
                    mimeTypes[i] = AttachedFile.MimeType.MIME_TYPE_PNG.toString();
                    break;
                default:
                    mimeTypes[i] = AttachedFile.MimeType.MIME_TYPE_UNKNOWN.toString();
                    break;
            }
            ++i;
        }
        return mimeTypes;
    }

    /**
     * True when at least one entry is the JPEG, JPG or PNG mime string; an empty array gives
     * false.
     */
    public static boolean isImageAllowed(String[] allowedMimeTypes) {
        boolean isAllowed = false;
        for (String str : allowedMimeTypes) {
            if (isImage(str)) {
                isAllowed = true;
                break;
            }
        }
        return isAllowed;
    }

    public static boolean isImage(String type) {
        return type.equals(AttachedFile.MimeType.MIME_TYPE_JPEG.toString())
                || type.equals(AttachedFile.MimeType.MIME_TYPE_JPG.toString())
                || type.equals(AttachedFile.MimeType.MIME_TYPE_PNG.toString());
    }

    public int getMaxUploadSize() {
        return (maxUploadSize == null) ? Integer.MAX_VALUE : maxUploadSize;
    }

    public int getMaxFilesAllowed() {
        return (maxFilesAllowed == null) ? Integer.MAX_VALUE : maxFilesAllowed;
    }

    public int getMaxFileSize() {
        return (maxFileSize == null) ? Integer.MAX_VALUE : maxFileSize;
    }

    public List<AttachedFile> getFiles() {
        if (files == null) {
            files = new ArrayList<>(0);
        }
        return files;
    }

    /**
     * Sums the sizes in bytes, then divides once, giving whole kilobytes rounded down: files of
     * 600 and 700 bytes give 1300 / 1024 = 1.
     */
    public int getCurrentTotalSize() {
        int sum = 0;

        for (AttachedFile file : getFiles()) {
            sum += file.getSize();
        }
        return sum / 1024;
    }

    public String getAllowedExtensions() {
        tmpAllowedExtensions = allowedExtensions;
        if (tmpAllowedExtensions == null) {
            tmpAllowedExtensions = ALLOWED_EXTENSIONS;
        }
        return tmpAllowedExtensions;
    }

    /**
     * Uses substring checks on the raw list, so any entry containing jpg, jpeg or png enables
     * IMAGE and any containing pdf enables PDF. The default list enables both.
     */
    List<APIConstants.ResourceType> getAllowedUploadTypes() {
        List<APIConstants.ResourceType> allowedTypes = new ArrayList<>();
        if (allowedExtensions == null) {
            tmpAllowedExtensions = ALLOWED_EXTENSIONS;
        } else {
            tmpAllowedExtensions = allowedExtensions;
        }

        if (tmpAllowedExtensions.contains("jpg") || tmpAllowedExtensions.contains("jpeg") || tmpAllowedExtensions.contains("png")) {
            allowedTypes.add(APIConstants.ResourceType.IMAGE);
        }
        if (tmpAllowedExtensions.contains("pdf")) {
            allowedTypes.add(APIConstants.ResourceType.PDF);
        }

        return allowedTypes;
    }

    /**
     * The field is invalid when it has more files than allowed, when any file is not below the
     * per-file limit, or when the total in kilobytes exceeds the upload limit. It then returns
     * itself as the invalid element; otherwise it returns null.
     */
    @Override
    protected FormElement findInvalidElement() {
        boolean validation = true;
        int filesSize = getFiles().size();
        int allowedFiles = getMaxFilesAllowed();
        if (filesSize <= allowedFiles) {
            validation = true;
        } else {
            validation = false;
        }

        for (AttachedFile file : getFiles()) {
            validation &= (isFileSizeValid(file));
        }

        if (getCurrentTotalSize() > getMaxUploadSize()) {
            validation = false;
        }
        return validation ? null : this;
    }

    /**
     * The file must be strictly below the limit: with maxFileSize 500, a 512000-byte file is 500
     * KB and fails.
     */
    public boolean isFileSizeValid(AttachedFile attachedFile) {
        return ((attachedFile.getSize() / 1024) < getMaxFileSize());
    }

    /**
     * A field whose extensions enable neither images nor PDFs is never editable.
     */
    @Override
    public boolean isEditable() {
        return !getAllowedUploadTypes().isEmpty() && super.isEditable();
    }

    /**
     * Any file whose state is not 200 switches the icon to a warning.
     */
    @Override
    public String getFieldIcon() {
        boolean isError = false;

        if (files != null && !files.isEmpty()) {
            isError = files.stream().anyMatch(file -> file.getState() != HttpURLConnection.HTTP_OK);
        }

        return isError ? "warning" : "attachment";
    }

    @Override
    public boolean isFilledOut() {
        return !getFiles().isEmpty();
    }

    /**
     * Checks this field's own xmlId first, then each attached file's id. With ignoreDirty set, a
     * dirty matching file is skipped and the search goes on.
     */
    @Override
    public BaseElement findElementByXmlId(String xmlId, boolean ignoreDirty) {
        if (Objects.equals(this.xmlId, xmlId)) {
            return this;
        }
        for (AttachedFile file : getFiles()) {
            if (Objects.equals(xmlId, file.getId())) {
                if (ignoreDirty && file.isDirty()) {
                    continue;
                }
                return file;
            }
        }
        return null;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPAttachmentField";
    }

    @Override
    public ImageField.ImageQuality getImageQuality() {
        return ImageField.ImageQuality.high;
    }

    /**
     * Null resources are ignored. The resource is converted first, so the stored entry has a new
     * id and a name built from it.
     */
    @Override
    protected void addResourceByTemplate(Resource file) {
        if(file != null) {
            AttachedFile attachedFile = AttachedFile.fromResource(file);
            if(attachedFile != null) {
                if(files == null) {
                    files = new ArrayList<>();
                }
                getFiles().add(attachedFile);
            }
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_attachmentfield;
    }

    @Override
    protected void removeResourceByTemplate(Resource file) {
        if(files != null && file != null) {
            if(files.contains(file)) {
               files.remove(file);
            }
        }
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }

    /**
     * Reads every entry of the root array into key/value/timestamp triples before clearing the
     * current files, then builds one AttachedFile per triple. A "resourceId" key sets the resource
     * id; any other key is taken as a local path. The file name is the text after the last slash
     * ("/data/files/report.pdf" gives "report.pdf"), or the whole value when there is no slash.
     * Each file goes through addResource, and a failure on one entry is logged while the rest
     * still load.
     */
    @Override
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent editChange) {
        final EditArray array = editChange.getNewValue().getRootArray();
        List<String[]> values = new ArrayList<>();
        for (int i = 0; i < array.getChanges().size(); i++) {
            EditDict editDictionary = (EditDict) array.getChanges().get(i);
            // only the first element of each dictionary is read
            EditDictElement e = editDictionary.getEditDictionary().get(0);
            values.add(new String[] {e.getKey(), (String) e.getValue(), e.getTimestamp()});
        }
        getFiles().clear();
        for (String[] s : values) {
            try {
                AttachedFile file = new AttachedFile();
                if (s[0].equals("resourceId")) {
                    file.setResourceId(s[1]);
                } else {
                    file.setLocalDirtyFilePath(s[1]);
                }
                file.setTimestamp(s[2]);

                int i = s[1].lastIndexOf("/");
                String name = "";
                if (s[1] != null && i < s[1].length()) {
                    name = s[1].substring(i + 1);
                }
                file.setFileName(name);
                addResource(file);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }
}
