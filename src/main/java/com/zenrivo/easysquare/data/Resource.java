/*
 * Only resourceId is read from the XML. The local path and the file name are kept in plain fields
 * that the annotation mapping leaves out.
 */
package com.zenrivo.easysquare.data;

import org.simpleframework.xml.Attribute;

/**
 * A file that belongs to a form, such as an image or an attachment. The server knows it by its
 * resource id; until it has one, it is dirty and its content is the local file.
 */
public class Resource extends BaseElement {

    @Attribute(name = "resourceId", required = false)
    private String resourceId;

    private String localDirtyFilePath;

    private String fileName;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getLocalDirtyFilePath() {
        return localDirtyFilePath;
    }

    public void setLocalDirtyFilePath(String localDirtyFilePath) {
        this.localDirtyFilePath = localDirtyFilePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isDirty() {
        // Depends only on resourceId. Setting any non-null id, e.g. after an upload, ends the
        // dirty state, and setting null makes the resource dirty again.
        return resourceId == null;
    }

    /**
     * Drops the local file path, for example when the file no longer exists.
     */
    public void stripDirtyFlag() {
        // Leaves resourceId untouched, so isDirty does not change.
        localDirtyFilePath = null;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPResource";
    }
}
