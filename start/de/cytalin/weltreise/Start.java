/*
 * Runs one load against stubs/kampagne.txt and reports which overlay is up, each card's texts on
 * one line, and whether scanning is on. The how-to screen is closed before the picture is drawn.
 */
package de.cytalin.weltreise;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import casaluna.Kampagnenserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The app's start in Robolectric (the host), not a test: it starts the campaign server stand-in,
 * starts the app through its launcher intent, lets the campaign data load, prints what the screen
 * shows and saves a picture of it to target/bildschirm.png.  mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void starte() throws Exception {
		// The entries file is null, so voucher requests are printed instead of recorded.
		HttpServer server = Kampagnenserver.erstelle(new File("stubs/kampagne.txt"), null);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.cytalin.weltreise");
		ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
		// The server starts only after setup, so the app's first request waits for it.
		server.start();
		View startbild = activity.findViewById(R.id.startbild);
		// At most 100 rounds of 100 ms, about ten seconds.
		for (int i = 0; i < 100 && startbild.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The server is stopped before the report, so the rest runs without it.
		server.stop(0);
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.buehnenScroller).getParent();
		// Names the stage when no overlay is visible.
		String sichtbar = "Bühne";
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// The last visible, clickable child with an id wins, buttons with images excepted, so
			// with several overlays up the latest in child order is named.
			if (v.getId() != View.NO_ID && v.getVisibility() == View.VISIBLE && v.isClickable() && !(v instanceof android.widget.ImageButton)) sichtbar = activity.getResources().getResourceEntryName(v.getId());
		}
		System.out.println("Sichtbar: " + sichtbar);
		ViewGroup buehne = activity.findViewById(R.id.buehne);
		for (int i = 0; i < buehne.getChildCount(); i++) {
			String text = "";
			ViewGroup karte = (ViewGroup) buehne.getChildAt(i);
			for (int k = 0; k < karte.getChildCount(); k++) {
				// Line breaks become spaces so each card prints on one line.
				if (karte.getChildAt(k) instanceof TextView) text = text + " | " + ((TextView) karte.getChildAt(k)).getText().toString().replace("\n", " ");
			}
			System.out.println("Karte " + (i + 1) + text);
		}
		System.out.println("Scan-Knopf: " + (activity.findViewById(R.id.scanButton).isEnabled() ? "an" : "aus"));
		activity.findViewById(R.id.sogehtsclose).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The bitmap is sized after layout from the root, which holds the stage and the overlays.
		Bitmap bild = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bild));
		try (FileOutputStream aus = new FileOutputStream("target/bildschirm.png")) {
			bild.compress(Bitmap.CompressFormat.PNG, 100, aus);
		}
	}

}
