/*
 * Shows a camera barcode scanner in a bottom sheet, decodes one code, reports it to a listener and
 * closes. setupDialog first checks the camera permission and dismisses at once if it is missing.
 * Otherwise it inflates the scanner, starts it with a one-shot decode callback and sizes the sheet
 * to half the screen height. The decode callback, the cancel button, hiding the sheet and onPause
 * all end in dismiss, and onDestroyView pauses the camera. The listener from setListener is called
 * directly on both the accept and cancel paths, so it has to be set before the sheet is shown.
 */
package com.zenrivo.easysquare.controller.common;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;

import java.util.List;

public class QRCaptureFragment extends BottomSheetDialogFragment {

    /**
     * Created in setupDialog; it stays null when the permission check dismisses early, which is
     * why onDestroyView checks it.
     */
    private DecoratedBarcodeView barcodeScannerView;
    private QRCodeListener listener;

    /**
     * Contract for a host that can be given a QRCodeListener.
     */
    public interface QRScannerActivity {
        void setQRCodeListener(QRCodeListener listener);
    }

    public interface QRCodeListener {
        void onQRAccept(String barcode);

        void onQRCancel();

        void onPermissionGranted();
    }

    /**
     * One-shot handler passed to decodeSingle: a non-null result is shown as status text and
     * forwarded as an accept, a null result counts as a cancel, and the sheet closes either way.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result != null) {
                if (result.getText() != null) {
                    barcodeScannerView.setStatusText(result.getText());
                }

                listener.onQRAccept(result.getText());

            } else {
                listener.onQRCancel();
            }
            QRCaptureFragment.this.dismiss();
        }

        // Intermediate candidate points are ignored; only the final result matters.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    public void setListener(QRCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The permission is only checked here, not requested, so the host must obtain it before
        // showing this sheet.
        int hasPermission = EasysquareApplication.getInstance().checkCallingOrSelfPermission(Manifest.permission.CAMERA);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            this.dismiss();
            return;
        }

        // The view is inflated without a parent; setContentView then places it inside the bottom
        // sheet container, which the parent lookup below relies on.
        View contentView = View.inflate(getContext(), R.layout.fragment_qr_code, null);
        dialog.setContentView(contentView);

        barcodeScannerView = contentView.findViewById(R.id.zxing_barcode_scanner);
        // resume starts the camera preview, and decodeSingle delivers only the first decoded code
        // to the callback.
        barcodeScannerView.resume();
        barcodeScannerView.decodeSingle(callback);

        /* Trick to get to parent of the bottom sheet view in order to set a predefined height */
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Example: a 1920 px tall display gives a 960 px content height and the same peek height.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels / 2));

        // The content's parent is the bottom sheet container, whose layout params carry the
        // BottomSheetBehavior; hooking its callback lets a swipe-to-hide dismiss the fragment.
        View view = (View) contentView.getParent();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(displayMetrics.heightPixels / 2);
        }

        //Set up the cancel button
        Button btnCancel = contentView.findViewById(R.id.scan_cancel);
        btnCancel.setOnClickListener(c -> {
            listener.onQRCancel();
            QRCaptureFragment.this.dismiss();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the scanner from staying open with a stopped camera after the
        // user leaves.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        if (barcodeScannerView != null) {
            // Stops the camera preview started in setupDialog.
            barcodeScannerView.pause();
        }
        super.onDestroyView();
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only the hidden state closes the fragment; dragging and settling are ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                QRCaptureFragment.this.dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };
}
