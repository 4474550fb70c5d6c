package com.zenrivo.easysquare.usecases.box;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the device's PDF renderer (test helper): Robolectric has none, so opening a PDF
 * fails as it does on a device that cannot read the file; the PDF field then shows no pages.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        throw new IOException("no PDF renderer on this host");
    }
}
