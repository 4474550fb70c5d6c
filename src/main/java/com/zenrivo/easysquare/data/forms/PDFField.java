/*
 * Holds a PDF field: its resource id and full-screen flag come from XML, and transient state is
 * filled at run time: the rendered page paths and the PDF's path and name. The prototype
 * constructor copies only the two XML attributes, so a copy starts with an empty page list.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;

/**
 * Shows a PDF resource as page images.
 */
public class PDFField extends Field {

    @Attribute(name = "resourceId", required = false)
    private String resourceId;

    @Attribute(name = "fullScreen", required = false)
    private Boolean fullScreen;

    /**
     * Paths of the rendered pages, filled once the PDF is loaded.
     */
    private transient List<String> pdfImages = new ArrayList<>();
    private transient String pdfPath;
    private transient String pdfName;

    public PDFField() {
        type = "pf";
    }

    public PDFField(BaseElement prototype) {
        super(prototype);
        PDFField pdfField = (PDFField) prototype;
        resourceId = pdfField.resourceId;
        fullScreen = pdfField.fullScreen;
        // Set after the copied attributes so the type code is always "pf".
        type = "pf";
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isFullScreen() {
        // An absent attribute leaves the Boolean null, which counts as false.
        return fullScreen != null && fullScreen;
    }

    public List<String> getPdfImages() {
        // setPdfImages may store null, so the list is recreated on read and callers always get a
        // list they can add to.
        if (pdfImages == null) {
            pdfImages = new ArrayList<>();
        }
        return pdfImages;
    }

    public void setPdfImages(List<String> pdfImages) {
        this.pdfImages = pdfImages;
    }

    public void setPDFPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public void setPDFName(String pdfName) {
        this.pdfName = pdfName;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPPDFField";
    }
}
