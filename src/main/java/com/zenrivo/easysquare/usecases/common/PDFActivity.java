/*
 * Decides in onCreate which PDF file to show, fetching it over HTTP into the cache directory when
 * needed, and renders every page as a bitmap in a vertical list. Two paths call showPdf. One is
 * updateServiceData, once it has built the view, unless a download is still running. The other is
 * the download callback, when the download finishes or fails. The downloading flag keeps the first
 * path from showing a file that is not written yet.
 */
package com.zenrivo.easysquare.usecases.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.cache.CacheDirectoryUtil;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.util.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Shows a PDF page by page. The data is the PDF's address; with "extra_need_pdf_download" it is
 * fetched first. Without an address the imprint ("extra_pdf_impressum") is the copy that the
 * service list stored in the cache directory.
 */
public class PDFActivity extends DrawerActivity {

    private File pdfFile;
    private boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_pdf);
        boolean isImprint = getIntent().getBooleanExtra("extra_pdf_impressum", false);
        if (isImprint) {
            setTitle(R.string.pdf_label);
        }
        drawerViewModel.setShowDrawer(false);
        Uri uri = getIntent().getData();
        if (uri == null) {
            // Without an address, the imprint copy in the disk cache is used; if that file does
            // not exist, showPdf shows the error text.
            pdfFile = CacheDirectoryUtil.getDiskCacheDir(this, AppConstants.FILENAME_PDF_IMPRINT);
        } else if (getIntent().getBooleanExtra("extra_need_pdf_download", false) || !"file".equals(uri.getScheme())) {
            // Any scheme other than file is downloaded even without the extra, and every download
            // goes to the same file.
            pdfFile = new File(getCacheDir(), "download.pdf");
            // Deleted first, so a failed download cannot leave an older PDF to be shown.
            pdfFile.delete();
            downloading = true;
            download(uri);
        } else {
            pdfFile = new File(uri.getPath());
        }
    }

    @Override
    protected void updateServiceData(ServiceListData sld) {
        super.updateServiceData(sld);
        // Builds the view only while drawer is null; later service updates skip this and leave the
        // pages as they are.
        if (drawer == null) {
            initView(null);
            if (!downloading) {
                showPdf();
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void download(Uri uri) {
        Request request = new Request.Builder().url(uri.toString()).build();
        OkSingleton.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // After a failure the file stays deleted, so showPdf shows the error text.
                Timber.e(e);
                downloading = false;
                runOnUiThread(() -> showPdf());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // An unsuccessful status writes nothing, which also leads to the error text.
                    if (response.isSuccessful() && response.body() != null) {
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(pdfFile)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                } finally {
                    // In finally, so the response is closed and the pages are shown even when
                    // reading or writing throws. showPdf is posted to the UI thread because this
                    // callback runs on the HTTP client's thread.
                    response.close();
                    downloading = false;
                    runOnUiThread(() -> showPdf());
                }
            }
        });
    }

    private void showPdf() {
        LinearLayout pages = findViewById(R.id.ll_pdf_pages);
        // Returns without changing anything when the page container is not found in the current
        // layout.
        if (pages == null) {
            return;
        }
        // Cleared first, so a second call does not add the pages twice.
        pages.removeAllViews();
        boolean shown = false;
        if (pdfFile != null && pdfFile.exists()) {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                int width = getResources().getDisplayMetrics().widthPixels;
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // The height keeps the page's aspect ratio at screen width, in integer
                        // arithmetic. For example, a 595 by 842 page on a 1080-pixel-wide screen
                        // gives 1080 * 842 / 595 = 1528 pixels. Math.max keeps the height at least
                        // 1 for a very wide page whose result would round down to 0.
                        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                        // Filled white first, because a new ARGB_8888 bitmap is transparent and
                        // render draws only the page content onto it.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ImageView image = new ImageView(this);
                        image.setAdjustViewBounds(true);
                        image.setImageBitmap(bitmap);
                        pages.addView(image);
                    }
                }
                // Set only when every page has rendered; a missing file or any exception leaves
                // the error text visible.
                shown = true;
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        findViewById(R.id.textview_pdf_error).setVisibility(shown ? View.GONE : View.VISIBLE);
    }
}
