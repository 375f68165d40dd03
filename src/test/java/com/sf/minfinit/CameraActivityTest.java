/*
 * Tests the barcode camera screen under Robolectric with a single back-facing shadow camera. Since
 * the shadow camera never delivers frames, read passes a made-up detection straight to the
 * detector's processor, and surface fires the preview SurfaceHolder callbacks by hand; open builds
 * the activity and then brings its surface up. The tests check that the camera permission is
 * requested, that a read code finishes the screen with RESULT_OK and the text under "CODE", and
 * that the camera starts again after the screen is left and shown again.
 */
package com.sf.minfinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // The camera is registered under ID 0 in setUp, so it exists before any activity looks for
        // a back camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** The camera never delivers frames here: the test hands the detector's processor what it read. */
    @SuppressWarnings("unchecked")
    private static void read(CameraActivity activity, String text) throws ReflectiveOperationException {
        Barcode barcode = new Barcode();
        barcode.displayValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // The processor is found by the type of its field in Detector, not by name, and every
        // field of that type is handed the same detection.
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                // Reads the processor held by the activity's own detector, so the detection
                // reaches the same handler that real frames would reach.
                Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) field.get(activity.barcodeDetector);
                processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
            }
        }
    }

    private static CameraActivity open() {
        return surface(Robolectric.buildActivity(CameraActivity.class).setup().get(), true);
    }

    /** The preview surface comes up once the screen shows, and goes when the screen is left. */
    private static CameraActivity surface(CameraActivity activity, boolean shown) {
        SurfaceHolder holder = activity.cameraView.getHolder();
        // Every callback the activity registered on the fake holder is fired, with the preview
        // view's real holder passed in.
        for (SurfaceHolder.Callback callback : shadowOf(activity.cameraView).getFakeSurfaceHolder().getCallbacks()) {
            if (shown) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
        return activity;
    }

    @Test
    public void withoutPermissionTheCameraIsAskedFor() {
        CameraActivity activity = open();

        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A null preview size shows that the camera source never started without the permission.
        assertNull(activity.cameraSource.getPreviewSize());
    }

    @Test
    public void theCameraStartsAndTheFirstCodeReadIsHandedBack() throws Exception {
        // The permission is granted before open, so the surface creation inside open can start the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = open();
        assertNotNull(activity.cameraSource.getPreviewSize());

        read(activity, "0012345678;MX;1");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0012345678;MX;1", shadowOf(activity).getResultIntent().getStringExtra("CODE"));
    }

    @Test
    public void theCameraStartsAgainWhenTheScreenComesBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = surface(controller.get(), true);

        // Order matters here: the surface goes down, the full lifecycle runs from pause through
        // resume, and only then does the surface come back, as it would on a device.
        surface(activity, false);
        controller.pause().stop().restart().start().resume();
        surface(activity, true);

        assertNotNull(activity.cameraSource.getPreviewSize());
        read(activity, "0012345678;MX;1");
        assertEquals("0012345678;MX;1", shadowOf(activity).getResultIntent().getStringExtra("CODE"));
    }
}
