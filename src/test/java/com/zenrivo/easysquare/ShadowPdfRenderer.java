/*
 * Robolectric routes PdfRenderer and its Page to these shadows. The renderer's constructor loads
 * the whole file into one PDFBox document. openPage calls Page's real constructor so that
 * ShadowPage is built too, and that shadow takes the document from its renderer's shadow. Renderer
 * and pages therefore share one PDDocument, which only the renderer's close releases.
 */
package com.zenrivo.easysquare;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the host's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which
 * Robolectric hasn't: Robolectric shadows with the members the app calls, registered for every run
 * in robolectric.properties; Apache PDFBox reads the document and draws its pages.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // The whole file is loaded now, so later page counts and renders never read the
        // descriptor.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Going through Page's constructor makes Robolectric run ShadowPage.__constructor__ with
        // this renderer and index.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /** Closes the document and, as the device's renderer does, its file descriptor. */
    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A page: its size in points, drawn by PDFBox scaled to the whole bitmap, over what it holds. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract reaches the renderer's shadow, whose document was filled by its
            // constructor.
            document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle box() {
            // The crop box is the visible page area, measured in PDF points of 1/72 inch.
            return document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            // Truncated to whole points: a crop box 595.3 wide gives 595.
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            // Transparent background, so only what the page draws will cover the bitmap.
            graphics.setBackground(new Color(0, true));
            try {
                // The scales make the crop box fill the bitmap: a 595-point page drawn into a
                // 1190-pixel-wide bitmap is scaled by 2 horizontally.
                new PDFRenderer(document).renderPageToGraphics(index, graphics, width / box().getWidth(), height / box().getHeight());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            int[] pixels = new int[width * height];
            // The bitmap's current pixels become the bottom layer. Android's ARGB ints match
            // TYPE_INT_ARGB, so they copy across unchanged.
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            // drawImage blends by alpha, so transparent parts of the page leave the old pixels
            // showing.
            image.createGraphics().drawImage(page, 0, 0, null);
            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
