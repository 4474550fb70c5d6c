/*
 * Holds one edit-script entry read from and written to XML by Simple XML. It carries a list of
 * changes, where each "set", "copy" or "remove" element maps to its own EditChange subtype, plus
 * optional attributes for count, timestamp, position and user. The getters replace absent
 * attributes with defaults (0, 0.0, empty string), except the timestamp, which may be null. The
 * change list is created on first use, so addChange also works on an edit parsed with no change
 * elements.
 */
package com.zenrivo.easysquare.data.editscript;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class Edit {

    /**
     * Each change is read as the type listed for its element name. The lists are inline and
     * optional, so an edit with none of these elements leaves the field null until getChanges
     * runs.
     */
    @ElementListUnion({
            @ElementList(entry = "set", type = EditChangeFieldContent.class, inline = true, required = false),
            @ElementList(entry = "copy", type = EditCopySection.class, inline = true, required = false),
            @ElementList(entry = "remove", type = EditRemoveSection.class, inline = true, required = false)
    })
    private List<EditChange> changes;

    @Attribute(name = "count", required = false)
    private Integer count;

    @Attribute(name = "timestamp",  required = false)
    private String timestamp;

    @Attribute(name = "lat", required = false)
    private Double latitude;

    @Attribute(name = "lon", required = false)
    private Double longitude;

    @Attribute(name = "userName", required = false)
    private String username;

    /**
     * Creates and stores the list on the first call, so changes added to the returned list stay in
     * this edit.
     */
    public List<EditChange> getChanges() {
        if (changes == null) {
            changes = new ArrayList<>();
        }
        return changes;
    }

    public Integer getCount() {
        return count == null ? 0 : count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getTimestamp() {
        return timestamp ;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Double getLatitude() {
        return latitude == null ? 0.0 : latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude == null ? 0.0 : longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }


    public String getUserName() {
        return username == null ? "" : username;
    }

    public void setUsername(String userName) {
        this.username = userName;
    }

    public void addChange(EditChange editChange) {
        getChanges().add(editChange);
    }

}
