/*
 * Opens the camera while the activity is resumed and feeds each preview frame to a QR reader. The
 * SurfaceHolder callbacks and onResume meet through holder and camera: whichever arrives second
 * attaches the preview display. The first decoded frame sets found, plays a beep and starts Pay
 * with the code's text and the business name. It then finishes. Back starts MainScreen with the
 * name instead.
 */
package com.elvera.xiche;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * 扫描洗车卡二维码: shows the camera preview and decodes its frames. The first QR code found
 * opens Pay with it.
 */
public class CameraTestActivity extends RoboActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	@InjectView(R.id.cameraPreview)
	FrameLayout cameraPreview;

	Camera camera;
	private SurfaceHolder holder;
	/**
	 * One reader serves every frame; the finally block resets it after each attempt so state from
	 * one frame does not carry into the next.
	 */
	private QRCodeReader reader = new QRCodeReader();
	/**
	 * Guards against frames that are still delivered after a code is found, so Pay is started only
	 * once.
	 */
	private boolean found = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zbar_capture);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		cameraPreview.addView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is opened anew on each resume because onPause releases it.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		// The surface can outlive a pause, and then surfaceCreated is not called again. Calling it
		// here attaches the still-valid holder to the new camera.
		if (holder != null) {
			surfaceCreated(holder);
		}
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame reaches
			// onPreviewFrame for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (found) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 frames start with width×height luminance bytes, which is all the reader needs; the
		// crop covers the whole frame, unmirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Set before any other work, so later frames return early even while Pay is being
			// started.
			found = true;
			MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
			// Each beep gets its own player, which releases itself once it has played.
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
			Intent intent = new Intent(this, Pay.class);
			intent.putExtra("Code", result.getText());
			intent.putExtra("bUserName", getIntent().getStringExtra("bUserName"));
			startActivity(intent);
			finish();
		} catch (ReaderException e) {
			// no QR code in this frame: wait for the next one
		} finally {
			reader.reset();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back starts MainScreen and passes the business name on, so that screen can show it
			// again.
			Intent intent = new Intent(this, MainScreen.class);
			intent.putExtra("bUserName", getIntent().getStringExtra("bUserName"));
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Stored so that onResume can attach the surface to a camera opened after the surface
		// already existed.
		this.holder = holder;
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that onResume does not attach a surface that no longer exists.
		this.holder = null;
	}
}
