/*
 * Describes one file attached to a form, read from XML attributes on top of the shared Resource
 * data, and turns raw attribute values into typed views. The stored mime string is parsed into
 * MimeType, which decides the resource type, which in turn picks the icon name. The date string is
 * parsed as an ISO instant into local time, and a missing or zero state reads as HTTP 200.
 * fromResource builds a new attachment from an existing image or file resource.
 */
package com.zenrivo.easysquare.data.forms;

import android.webkit.MimeTypeMap;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.util.Utils;

import java.io.File;
import java.net.HttpURLConnection;

import org.simpleframework.xml.Attribute;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeParseException;

public class AttachedFile extends Resource {
    @Attribute(name = "name", required = false)
    private String name;

    @Attribute(name = "mimeType", required = false)
    private String mimeType;

    @Attribute(name = "size", required = false)
    private Integer size;

    @Attribute(name = "date", required = false)
    private String date;

    @Attribute(name = "state", required = false)
    private Integer state;

    @Attribute(name = "stateReason", required = false)
    private String stateReason;

    public enum MimeType {
        MIME_TYPE_UNKNOWN("unknown"),
        MIME_TYPE_PDF("application/pdf"),
        MIME_TYPE_JPEG("image/jpeg"),
        MIME_TYPE_JPG("image/jpg"),
        MIME_TYPE_PNG("image/png");

        private final String text;

        MimeType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Compares case-insensitively with each constant's text, so null or an unlisted string
         * such as "image/gif" yields MIME_TYPE_UNKNOWN.
         */
        public static MimeType fromString( String mimeString) {
            for (MimeType type : MimeType.values()) {
                if (type.toString().equalsIgnoreCase(mimeString)) {
                    return type;
                }
            }
            return MimeType.MIME_TYPE_UNKNOWN;
        }
    }

    /**
     * Gives the new attachment a fresh UUID and derives the extension and mime type from the
     * source's local path through MimeTypeMap. It copies the date from an Image timestamp or an
     * AttachedFile date, and takes the size in bytes from the file on disk. The name is the new id
     * plus the extension, such as "<uuid>.pdf"; an empty extension leaves a trailing dot.
     */
    static AttachedFile fromResource(Resource resource){
        AttachedFile attachedFile = new AttachedFile();
        attachedFile.setId(Utils.createUUID());

        String ext = "";
        if(attachedFile.mimeType == null) {
            ext = MimeTypeMap.getFileExtensionFromUrl(resource.getLocalDirtyFilePath());
            attachedFile.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }

        if(resource instanceof Image && attachedFile.date == null) {
            attachedFile.date = ((Image) resource).getTimestamp();
        }
        if(resource instanceof AttachedFile && attachedFile.date == null) {
            attachedFile.date = ((AttachedFile) resource).date;
        }

        attachedFile.setLocalDirtyFilePath(resource.getLocalDirtyFilePath());
        if (resource.getLocalDirtyFilePath() != null) {
            File file = new File(resource.getLocalDirtyFilePath());
            attachedFile.size = (int) file.length();
        }

        attachedFile.name = attachedFile.getId() + "." + ext;

        return attachedFile;
    }

    public MimeType getMimeType() {
        return MimeType.fromString(mimeType);
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public APIConstants.ResourceType getResourceType() {
        return APIConstants.ResourceType.fromMimeType(getMimeType());
    }

    public String getTypeIconName() {
        switch (getResourceType()) {
            case IMAGE: {
                return "camera";
            }
            case PDF: {
                return "pdf";
            }
            default:
                return "draft-processed";
        }
    }

    public Integer getSize() {
        return size == null ? 0 : size;
    }

    /**
     * Returns null both when there is no date and when the string is not an ISO-8601 instant; a
     * local date-time without a zone or offset fails to parse.
     */
    public LocalDateTime getLocalDateTime() {
        if (date == null) {
            return null;
        } else {
            try {
                return Instant.parse(date).atZone(ZoneId.systemDefault()).toLocalDateTime();
            } catch (DateTimeParseException e) {
                return null;
            }
        }
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public void setTimestamp(String timeStamp){
        date = timeStamp;
    }

    /**
     * Zero counts the same as absent, so only a nonzero code other than 200 marks the file as
     * failed, which is what AttachmentField's icon check tests.
     */
    public int getState() {
        return state == null || state == 0 ? HttpURLConnection.HTTP_OK : state;
    }

    public String getStateReason() {
        return stateReason;
    }
}
