/*
 * A SurfaceView that is its own SurfaceHolder callback and drives an already opened camera: the
 * preview starts when the surface exists and stops when it is destroyed. It never opens or
 * releases the camera.
 */
package com.privino.connector;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview while its surface lives.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	Camera camera;

	CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		// Registering here means the preview starts only once the surface is created, since
		// setPreviewDisplay needs a live holder.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The display must be set before startPreview; if setting it fails, startPreview is
			// not reached.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
	}
}
