package com.zalvaza.niva;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The cameras of the device the tests run on: a back camera at 0 and a front one at 1, as a phone
 * has, unless a test added its own. robolectric.properties registers it for every test, so the SDK's
 * CameraSource.BACK and FRONT are found whichever test loads that class first.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    @Implementation
    protected static int getNumberOfCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            add(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
            add(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        }
        return ShadowCamera.getNumberOfCameras();
    }

    private static void add(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        addCameraInfo(id, info);
    }
}
