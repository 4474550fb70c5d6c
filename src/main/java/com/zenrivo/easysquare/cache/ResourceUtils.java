/*
 * A single static helper that turns a PDF into one JPEG file per page, so that pages can be shown
 * as ordinary images.
 */
package com.zenrivo.easysquare.cache;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for cached resources.
 */
public class ResourceUtils {

    /**
     * Renders every page of the PDF into baseDir/&lt;resourceId&gt;_&lt;page&gt;.jpg and returns the
     * paths of the images in page order. The renderer is closed afterwards.
     */
    public static List<String> pdf2Jpeg(String baseDir, PdfRenderer renderer, String resourceId) throws IOException {
        List<String> images = new ArrayList<>();
        File dir = new File(baseDir);
        // If the directory cannot be created, opening the output file below throws IOException.
        dir.mkdirs();
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            // Pages are rendered at twice their size in points: a 595 x 842 page becomes a 1190 x
            // 1684 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
            // Filled white first because render draws onto the bitmap as it is, and JPEG has no
            // alpha, so transparent areas would turn out dark.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Only one page may be open at a time, so each page is closed before the next
            // openPage.
            page.close();
            File image = new File(dir, resourceId + "_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The bitmap is freed right after writing, so only one page bitmap is held in memory
            // at a time.
            bitmap.recycle();
            images.add(image.getAbsolutePath());
        }
        renderer.close();
        return images;
    }
}
