/*
 * Stand-in for zxing's Android scanner screen (CaptureActivity), which no registry serves.
 * The camera is a device and is not rebuilt: in its place this stand-in "sees" the picture file
 * named by the system property camera.picture (none set: it sees nothing) and decodes it with
 * zxing. Found: handleDecode with what zxing read. Not found: it looks again after the delay,
 * as a preview keeps scanning, until the activity finishes.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import javax.imageio.ImageIO;

/**
 * Retries a file decode on the main looper until one succeeds, then calls handleDecode.
 */
public class CaptureActivity extends Activity {

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Empty here, unlike zxing's real screen, which acts on the result.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
	}

	public void restartPreviewAfterDelay(final long delayMS) {
		handler.postDelayed(new Runnable() {
			public void run() {
				if (isFinishing()) return;
				Result result = null;
				try {
					String bild = System.getProperty("camera.picture");
					if (bild != null) result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
							new BufferedImageLuminanceSource(ImageIO.read(new File(bild))))));
				} catch (Exception e) {
				}
				if (result != null) handleDecode(result, null, 1f);
				else restartPreviewAfterDelay(delayMS);
			}
		}, delayMS);
	}

}
