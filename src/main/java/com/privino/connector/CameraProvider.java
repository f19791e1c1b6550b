/*
 * A lazily created single instance, built under the class lock, that hands out cameras by index
 * through the platform Camera API.
 */
package com.privino.connector;

import android.hardware.Camera;

/**
 * Opens the phone's cameras for CameraActivity.
 */
class CameraProvider {

	private static CameraProvider instance;

	static synchronized CameraProvider getInstance() {
		if (instance == null)
			instance = new CameraProvider();
		return instance;
	}

	Camera open(int id) {
		// Valid ids run from 0 to getCameraCount() - 1.
		return Camera.open(id);
	}

	int getCameraCount() {
		return Camera.getNumberOfCameras();
	}
}
