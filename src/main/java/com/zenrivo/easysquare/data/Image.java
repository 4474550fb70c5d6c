/*
 * Image resource mapped from XML with Simple XML annotations: the element text becomes content,
 * and optional attributes hold metadata, location, description texts and state. The timestamp,
 * type and URL getters return "" instead of null, while the other getters pass null through. The
 * copy constructor carries over either the local dirty file path or the resource ID, depending on
 * whether the source is dirty. equals and hashCode compare identity and metadata fields but not
 * content, descriptions or URL.
 */
package com.zenrivo.easysquare.data;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeParseException;

public class Image extends Resource implements Serializable
{
    private static final long serialVersionUID = 8876685L;

    /**
     * Text content of the image element, which may be absent.
     */
    @Text(required = false)
    private String content;

    public String getContent() {
        return content;
    }

    @Attribute(name="timestamp", required = false)
    private String timestamp;

    /**
     * Read through getState, which replaces a missing or zero value with a default.
     */
    @Attribute(name="state", required = false)
    private Integer state;

    @Attribute(name="stateReason", required = false)
    private String stateReason;

    public String getTimestamp() {
        if (timestamp == null) {
            return  "";
        }
        return timestamp;
    }

    /**
     * The timestamp is parsed as an ISO-8601 instant with a zone designator such as a trailing
     * "Z", and then converted to the device's default zone. A missing or unparsable timestamp
     * gives null.
     */
    public LocalDateTime getLocalDateTime() {
        if (timestamp == null) {
            return null;
        }
        try {
            return Instant.parse(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException ex) {
            return  null;
        }
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Attribute(name="type", required = false)
    private String type;

    public String getType() {
        if (type == null) {
            return  "";
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Attribute(name="url", required = false)
    private String url;

    public String getUrl() {
        if (url == null) {
            return  "";
        }
        return url;
    }

    @Attribute(name="userName", required = false)
    private String userName;

    /**
     * image title
     */
    @Attribute(name = "descriptionTitle", required = false)
    private String descriptionTitle;

    public String getDescriptionTitle() {
        return descriptionTitle;
    }

    public void setDescriptionTitle(String descriptionTitle) {
        this.descriptionTitle = descriptionTitle;
    }


    @Attribute(name= "descriptionText", required = false)
    private String descriptionText;

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    @Attribute(name="urlTitle", required = false)
    private String urlTitle;

    /**
     * The XML attributes "lat" and "lon" fill the modification coordinates.
     */
    @Attribute(name="lat", required = false)
    private Float modificationLat;

    @Attribute(name="lon", required = false)
    private Float modificationLon;

    public Image(){

    }

    public String getUrlTitle() {
        return urlTitle;
    }

    public void setUrlTitle(String urlTitle) {
        this.urlTitle = urlTitle;
    }


    /**
     * Type, URL, content and URL title are left null. The resource ID goes through the superclass
     * setter.
     */
    public Image(String resourceId, String userName, String timestamp, Float lat, Float lon, String descriptionTitle, String descriptionText) {
        super();
        setResourceId(resourceId);
        this.userName = userName;
        this.timestamp = timestamp;
        this.modificationLat = lat;
        this.modificationLon = lon;
        this.descriptionTitle = descriptionTitle;
        this.descriptionText = descriptionText;
    }

    /**
     * URL title, state and state reason are not copied.
     */
    public Image(Image im){
        this.type = im.type;
        // The source's xmlId becomes this copy's ID.
        this.setId(im.xmlId);
        this.userName = im.userName;
        this.content = im.content;
        this.descriptionText = im.descriptionText;
        this.descriptionTitle = im.descriptionTitle;
        this.url = im.url;
        this.timestamp = im.timestamp;
        // A dirty source passes on its local dirty file path and not its resource ID. A clean
        // source passes on its resource ID.
        if(im.isDirty()){
            this.setLocalDirtyFilePath(im.getLocalDirtyFilePath());
        }else{
            this.setResourceId(im.getResourceId());
        }

        this.modificationLat = im.modificationLat;
        this.modificationLon = im.modificationLon;
        this.setFileName(im.getFileName());
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPImage";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Subclass instances never equal an Image, because the runtime classes must match exactly.
        if (o == null || getClass() != o.getClass()) return false;

        Image image = (Image) o;

        if (!Objects.equals(getResourceId(), image.getResourceId()))
            return false;
        if (!Objects.equals(type, image.type)) return false;
        if (!Objects.equals(userName, image.userName)) return false;
        if (!Objects.equals(timestamp, image.timestamp)) return false;
        if (!Objects.equals(modificationLat, image.modificationLat))
            return false;

        if (!Objects.equals(getId(), image.getId())) return false;

        return Objects.equals(modificationLon, image.modificationLon);

    }

    @Override
    public int hashCode() {
        // Uses only type, userName, timestamp and the coordinates. All of these also take part in
        // equals, so equal images always produce the same hash.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + (modificationLat != null ? modificationLat.hashCode() : 0);
        result = 31 * result + (modificationLon != null ? modificationLon.hashCode() : 0);
        return result;
    }

    public int getState() {
        // Both null and 0 are reported as 200. For example, a state attribute of 0 yields 200,
        // while 404 is returned unchanged.
        if (state == null || state == 0) {
            return 200;
        }

        return state;
    }

    public String getStateReason() {
        return stateReason;
    }
}
