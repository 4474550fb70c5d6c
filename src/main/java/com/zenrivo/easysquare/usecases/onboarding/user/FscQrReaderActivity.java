/*
 * Fills the screen with a camera barcode view and returns after the first decoded code with its
 * text in the result intent.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans the QR code of an activation code with the camera and hands its text back to
 * InputFSCActivity under "fsc_reader_result".
 */
public class FscQrReaderActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        setContentView(barcodeView);
        // decodeSingle reports only one scan, so the activity finishes with RESULT_OK on the first
        // code read.
        barcodeView.decodeSingle(result -> {
            Intent data = new Intent();
            data.putExtra(InputFSCActivity.FSC_READER_RESULT, result.getText());
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview follows the activity lifecycle: resumed here, paused in onPause.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
