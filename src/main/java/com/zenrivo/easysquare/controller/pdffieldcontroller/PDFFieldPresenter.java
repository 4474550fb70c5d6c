/*
 * Presents a PDF form field: attaching a view fetches the PDF's cached resource through
 * ResourceManager, passes the file to ResourceUtils.pdf2Jpeg on a background task, stores the
 * result as the field's page images and hands them to the view. If the model already holds page
 * images, the fetch and render are skipped and those images are shown directly. A separate
 * download path asks for storage permission on API levels below 30, then queues a DownloadWorker
 * job with the cached file path, a display name and the PDF MIME type. The screen height captured
 * in attachView is the shared value that gates rendering and sizes the view's image stream.
 */
package com.zenrivo.easysquare.controller.pdffieldcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.cache.ResourceCacheEntry;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.cache.ResourceUtils;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.PDFField;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;
import com.zenrivo.easysquare.workers.DownloadWorker;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class PDFFieldPresenter extends BaseFieldPresenter<PDFFieldView> {

    private PDFFieldView view;
    private final PDFField fieldModel;
    /**
     * Screen height in pixels, set in attachView. The render step is skipped while it is 0, and it
     * is the value handed to initPDFStream.
     */
    private int dim;
    /**
     * Captured once when the presenter is built. If it is null, loadResources falls through to
     * showing whatever images the model already has, and startDownloadJob returns without doing
     * anything.
     */
    private ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();

    PDFFieldPresenter(final PDFField model, final String sessionId) {
        super(model, sessionId);
        fieldModel = model;
    }

    @Override
    public void attachView(final PDFFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        // Must be set before loadResources, because both the else branch and the background task
        // read dim.
        dim = view.getContext().getResources().getDisplayMetrics().heightPixels;
        loadResources();
        updateView();
    }

    private void loadResources() {
        // Fetch and render happen only while the model has no page images; after a successful
        // render, a later attach takes the else branch and reuses the stored images.
        if(this.account != null && this.fieldModel.getPdfImages().isEmpty()) {
            ResourceManager.getInstance().getPdfResourceForPdfField(account, this.fieldModel.getResourceId(), this.editSession.getServiceId(), this.editSession.getParentForm().getId(), new ESQCallback<ResourceCacheEntry>() {
                @Override
                public void onResponse(ResourceCacheEntry resourceTransferObject) {
                    fieldModel.setPDFPath(resourceTransferObject.getFilename());
                    // The display name falls back to the resource id when the title is empty, so
                    // title "" with id "abc" gives "abc".
                    fieldModel.setPDFName(!fieldModel.getTitle().isEmpty() ? fieldModel.getTitle() : resourceTransferObject.getResourceId());
                    // Rendering runs off the main thread; the spinner is started in onPreExecute
                    // and stopped in onPostExecute.
                    new HandlePdfTask().execute(resourceTransferObject);
                }

                @Override
                public void onFailure(String message) {
                    Timber.e("Could not load pdf resource for pdf field.");
                    // On failure no task runs, so the spinner has to be stopped here.
                    view.updateSpinnerViewState(false);
                    updateView();
                }
            });
        } else {
            view.initPDFStream(fieldModel.getPdfImages(), fieldModel.isFullScreen(), dim);
            view.updateDownloadIconState(true);
        }
    }

    /**
     * This starts the download of the PDF
     */
    private void startDownloadJob(String serviceId, String resourceId, String title, String parentFormId) {
        if(account == null) return;
        ResourceManager.getInstance().getPdfResourceForPdfField(account, resourceId, serviceId, parentFormId, new ESQCallback<ResourceCacheEntry>() {
            @Override
            public void onResponse(ResourceCacheEntry resourceTransferObject) {

                // The worker's input uses the same title-or-resource-id fallback as the field's
                // display name.
                Data data = new Data.Builder()
                        .putString("KEY_RESOURCE_PATH", resourceTransferObject.getFilename())
                        .putString("KEY_FILE_NAME", !title.isEmpty() ? title : resourceId)
                        .putString("KEY_MIME_TYPE", AttachedFile.MimeType.MIME_TYPE_PDF.toString())
                        .build();
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setInputData(data)
                        .addTag("WRITE_EXTERNAL_STORAGE")
                        .build();
                WorkManager workManager = WorkManager.getInstance();
                workManager.enqueue(workRequest);
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * Below API 30, without WRITE_EXTERNAL_STORAGE, the download waits until PermissionsViewModel
     * reports that permission as granted; otherwise it starts at once.
     */
    void downloadPdf() {
        if ((Build.VERSION.SDK_INT < 30) && (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions((Activity) view.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
            // Granted permissions are published through the activity-scoped PermissionsViewModel,
            // and the observer is bound to the view's lifecycle.
            PermissionsViewModel permissionsViewModel = ViewModelProviders.of((AppCompatActivity)view.getContext()).get(PermissionsViewModel.class);
            permissionsViewModel.getGrantedPermissions().observe((LifecycleOwner) view, permissions -> {
                if (permissions != null && permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startDownloadJob(editSession.getServiceId(), fieldModel.getResourceId(), fieldModel.getTitle(), this.editSession.getParentForm().getId());
                }
            });

        } else {
            // Permission has already been granted
            startDownloadJob(editSession.getServiceId(), fieldModel.getResourceId(), fieldModel.getTitle(), this.editSession.getParentForm().getId());
        }

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and drive the spinner and image stream,
     * while doInBackground does the file work.
     */
    private class HandlePdfTask extends AsyncTask<ResourceCacheEntry, Integer, Integer> {

        protected void onPreExecute() {
            view.updateSpinnerViewState(true);
            view.updateDownloadIconState(true);
        }

        protected Integer doInBackground(ResourceCacheEntry... params) {
            if (params[0] != null) {
                try {
                    PdfRenderer r = new PdfRenderer(ParcelFileDescriptor.open(new File(params[0].getFilename()), ParcelFileDescriptor.MODE_READ_ONLY));
                    // Repeats the emptiness check so page images already on the model are not
                    // replaced.
                    if (fieldModel.getPdfImages().isEmpty()) {
                        String baseDir = view.getContext().getCacheDir().getAbsolutePath() + AppConstants.DIRECTORY_CACHEDIR + AppConstants.DIRECTORY_EXTERNALDIR + AppConstants.DIRECTORY_EXTERNALDIR_PDFIMG;
                        // Rendering needs a non-zero screen height. With dim at 0 the model keeps
                        // no images, and the view receives an empty stream.
                        if (dim != 0 && !baseDir.isEmpty()) {
                            fieldModel.setPdfImages(ResourceUtils.pdf2Jpeg(baseDir, r, fieldModel.getResourceId()));
                        }
                    }
                } catch (IOException e) {
                    // A read or render failure is only printed. onPostExecute still runs and shows
                    // whatever images the model holds.
                    e.printStackTrace();
                }
            }
            // Returns the screen height so onPostExecute can pass it on to initPDFStream.
            return dim;
        }

        protected void onPostExecute(Integer result) {
            view.initPDFStream(fieldModel.getPdfImages(), fieldModel.isFullScreen(), result);
            view.updateSpinnerViewState(false);
            view.updateDownloadIconState(true);
            updateView();

        }
    }
}
