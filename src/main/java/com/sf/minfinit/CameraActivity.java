/*
 * Builds a barcode detector limited to QR and Data Matrix, then creates a single camera source
 * that feeds it. Starting and stopping the camera follows the preview surface: surfaceCreated
 * calls startCamera, and surfaceDestroyed stops the source. startCamera checks the camera
 * permission first. If the permission is missing, it requests it, and onRequestPermissionsResult
 * calls startCamera again once the permission is granted. A detection with at least one barcode
 * ends the activity through doReturnOK.
 */
package com.sf.minfinit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.sf.minfinit.classes.Utils;

import java.io.IOException;

/**
 * Scans a QR or Data Matrix code with the camera. It returns the first value read as the Utils.CODE
 * result extra.
 */
public class CameraActivity extends AppCompatActivity {

    private final static String TAG = "CameraActivity";

    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;

    SurfaceView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        cameraView = findViewById(R.id.camera_view);

        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
                .build();
        cameraSource = null;

        initCamera();
    }

    void doReturnOK(String resultado) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra(Utils.CODE, resultado);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the detector and the camera when the screen is destroyed. Leaving the screen
        // only stops the camera, in surfaceDestroyed, and surfaceCreated starts it again.
        barcodeDetector.release();
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
        }
        super.onDestroy();
    }

    /**
     * Guarded by the null check so the camera source, the processor and the surface callback are
     * set up at most once per instance.
     */
    void initCamera() {
        if (cameraSource == null) {
            cameraSource = new CameraSource.Builder(this, barcodeDetector)
                    .setRequestedPreviewSize(450, 720)
                    .setAutoFocusEnabled(true)
                    .build();

            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

                @Override
                public void release() {

                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    // Detections are delivered repeatedly while the camera runs, and frames with
                    // no barcode are skipped. When there are several, the one at index 0 of the
                    // sparse array is used.
                    if (barcodes.size() != 0) {
                        Barcode barcode = barcodes.valueAt(0);

                        String resultado = barcode.displayValue;

                        doReturnOK(resultado);
                    }
                }
            });

            cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    startCamera();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Only stops the source and keeps it, so startCamera can reuse it when the
                    // surface is created again.
                    if (cameraSource != null)
                        cameraSource.stop();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;

    /**
     * Requesting the permission does not start the camera. The start happens later from
     * onRequestPermissionsResult. A failed start is logged and shown as a toast, and the screen
     * stays open.
     */
    private void startCamera() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);


        } else {
            try {
                if (cameraSource != null)
                    cameraSource.start(cameraView.getHolder());
            } catch (IOException ie) {
                Log.e(TAG, ie.getLocalizedMessage());
                Toast.makeText(this, R.string.error_camara, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array leaves perm_ok true, so startCamera runs and checks the
        // permission again.
        boolean perm_ok = true;

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                perm_ok = false;
                break;
            }
        }

        if (!perm_ok) {
            Toast.makeText(CameraActivity.this, R.string.error_permissions, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                startCamera();
            }
        }
    }
}
