/*
 * One instance, created on first request from the LauncherAppState context, drives the torch
 * through CameraManager. setTorchState walks the camera ids in list order, switches the torch only
 * on the first camera that reports an available flash, and then stops. With no such camera it does
 * nothing.
 */
package com.welrovan.smart.android.search.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.welrovan.smart.android.LauncherAppState;

/**
 * Switches the torch of the first camera that has a flash.
 */
public class CameraHandler {
    private static CameraHandler _instance;
    private final CameraManager mCameraManager;

    private CameraHandler(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public static CameraHandler getCameraHandler() {
        if (_instance == null)
            _instance = new CameraHandler(LauncherAppState.getInstance().getContext());
        return _instance;
    }

    public void setTorchState(boolean on) {
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                // The characteristic can come back null; Boolean.TRUE.equals treats null as no
                // flash without unboxing.
                Boolean flash = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    mCameraManager.setTorchMode(id, on);
                    // Returns after the first camera with a flash, so at most one torch changes
                    // per call.
                    return;
                }
            }
        } catch (CameraAccessException e) {
            // An access failure is printed and dropped, so the caller gets no signal that the
            // torch did not change.
            e.printStackTrace();
        }
    }
}
