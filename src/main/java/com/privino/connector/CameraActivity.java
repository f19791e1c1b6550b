/*
 * Shows a live preview of the camera picked by the "CAMERA" intent extra (0 when absent) and takes
 * a JPEG when button1 is pressed. The JPEG is written to a temp file in the cache directory. On
 * success the activity returns the file's absolute path as "result_filename" with RESULT_OK; if
 * writing fails it returns RESULT_CANCELED. It finishes in both cases. getCameraCount forwards to
 * the shared CameraProvider.
 */
package com.privino.connector;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;

import com.privino.meconnector.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity implements OnClickListener{

	Camera camera;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.con_cameraview);
		
		findViewById(R.id.button1).setOnClickListener(this);
		// The camera must be opened before the preview is built, because CameraPreview is handed
		// this instance.
		camera = CameraProvider.getInstance().open(getIntent().getIntExtra("CAMERA", 0));

		// Create our Preview view and add it to the frame layout.
		CameraPreview preview = new CameraPreview(this, camera);
		FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout1);
		fl.addView(preview);
    }

	@Override
	public void onClick(View view) {
		// Only the JPEG callback is given; the shutter and raw callbacks are null.
		camera.takePicture(null, null, jpegCallback);
	}
	
    private PictureCallback jpegCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			saveImage(data);
			
		}
    };
	
    void saveImage(byte[] data){
    	Intent intent = new Intent();
    	try {
    		// createTempFile adds a unique part to the name, so repeated shots never overwrite
    		// each other.
    		File tempFile = File.createTempFile("photo", ".jpg", getCacheDir());
    		FileOutputStream outStream = new FileOutputStream(tempFile);
    		try {
    			outStream.write(data);
    		} finally {
    			// The stream is closed even when write throws; the IOException still reaches the
    			// outer catch.
    			outStream.close();
    		}
    		intent.putExtra("result_filename", tempFile.getAbsolutePath());
    		setResult(RESULT_OK, intent);
    	} catch (IOException e){
    		setResult(RESULT_CANCELED, intent);
    	}
		// Runs after both outcomes, so the caller's onActivityResult always receives a result.
		finish();
    }
    
    public static int getCameraCount() {
    	return CameraProvider.getInstance().getCameraCount();
    }
}
