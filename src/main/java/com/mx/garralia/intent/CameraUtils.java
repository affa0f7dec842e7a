/*
 * Checks, through the android.hardware.Camera API, whether the device reports a back-facing
 * camera; on SDK levels before Gingerbread the answer is always false.
 */
package com.mx.garralia.intent;

import android.hardware.Camera;
import android.os.Build;

public class CameraUtils
{
    private static final String LOGTAG = CameraUtils.class.getSimpleName();

    static public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Reuses one CameraInfo while scanning camera ids 0 to count-1 and stops at the first whose
     * facing matches; a device with no cameras yields false.
     */
    private static boolean hasCameraFacing(int cameraFacing) {
        boolean result = false;
        if ((getSdkVersion()) >= Build.VERSION_CODES.GINGERBREAD) {
            int camNum = Camera.getNumberOfCameras();
            Camera.CameraInfo ci = new Camera.CameraInfo();
            for (int i = 0; i < camNum; i++) {
                Camera.getCameraInfo(i, ci);

                if (cameraFacing == ci.facing) {
                    //can find the target camera
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean hasBackCamera() {
        final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
        return hasCameraFacing(CAMERA_FACING_BACK);
    }

}
