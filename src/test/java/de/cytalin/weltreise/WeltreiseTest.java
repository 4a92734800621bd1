/*
 * Base for the app tests. Helpers write the campaign file or saved preferences, start
 * ScannerActivity with a fresh local server each time, place the device, and click, type, scan and
 * read views, advancing the main looper after each step. A test calls server or offline first; the
 * fields a, server, daten and eintraege carry state between helpers within one test.
 */
package de.cytalin.weltreise;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import casaluna.Kampagnenserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/* Starts the app as Android does, with the campaign server stand-in and the scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class WeltreiseTest {

	/**
	 * Five yearly periods: the first three are over, the fourth, 2003 to 2098, is current, and the
	 * fifth lies ahead.
	 */
	static final String PERIODEN = "periode=01.01.2000|31.12.2000|stubs/visa/visum1.png|11\n"
			+ "periode=01.01.2001|31.12.2001|stubs/visa/visum2.png|12\n"
			+ "periode=01.01.2002|31.12.2002|stubs/visa/visum3.png|13\n"
			+ "periode=01.01.2003|31.12.2098|stubs/visa/visum4.png|14\n"
			+ "periode=01.01.2099|31.12.2099|stubs/visa/visum5.png|15\n";
	static final String ORTE = "restaurant=Köln|50.93951,6.94004\nrestaurant=München|48.13585,11.57863\n";
	static final String KAMPAGNE = "ordner=527\ntext=\n" + PERIODEN + ORTE;
	/**
	 * The same campaign in the app's saved form, as offline stores it: current uid 14, not over,
	 * folder 527.
	 */
	static final String DATEN = "5#01.01.|31.12.|v/v1.png|11|01.01.|31.12.|v/v2.png|12|01.01.|31.12.|v/v3.png|13|01.01.|31.12.|v/v4.png|14"
			+ "|01.01.|31.12.|v/v5.png|15#14#0#527##Köln,München#50.93951,6.94004|48.13585,11.57863";

	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CYTALINPassPreferences", Context.MODE_PRIVATE);
	HttpServer server;
	File daten;
	File eintraege;
	ScannerActivity a;

	@After
	public void stoppe() {
		if (server != null) server.stop(0);
		server = null;
		System.clearProperty("camera.picture");
	}

	/**
	 * Only writes the files; starte builds the server from them.
	 */
	void server(String text) throws Exception {
		daten = File.createTempFile("kampagne", ".txt");
		Files.write(daten.toPath(), text.getBytes("UTF-8"));
		eintraege = File.createTempFile("eintraege", ".txt");
	}

	ScannerActivity starte() throws Exception {
		stoppe();
		// The server is bound before the activity starts and started after setup, so the app's
		// first request waits for it rather than failing.
		if (daten != null) server = Kampagnenserver.erstelle(daten, eintraege);
		a = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		if (server != null) server.start();
		// Waiting ends when the splash is gone or the app is ending, as after a failed load.
		warte(() -> a.findViewById(R.id.startbild) == null || !sichtbar(R.id.startbild) || a.isFinishing());
		idle(1000);
		return a;
	}

	void ort(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	void warte(java.util.function.BooleanSupplier fertig) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds of real time, running the main looper
		// so results from background work get delivered.
		for (int i = 0; i < 200 && !fertig.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertTrue(fertig.getAsBoolean());
	}

	/* The host draws no frames by itself: this draw stands for the display's, so that smooth scrolls arrive. */
	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		if (a != null) a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
	}

	void klick(int id) {
		a.findViewById(id).performClick();
		idle(600);
	}

	void scanne(String code) throws Exception {
		File bild = File.createTempFile("code", ".png");
		MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200), "PNG", bild.toPath());
		// The picture's path goes through the camera.picture system property, which stoppe clears.
		System.setProperty("camera.picture", bild.getPath());
		klick(R.id.scanButton);
	}

	boolean sichtbar(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void offline(String eingeloeste) throws Exception {
		// daten is left alone, so a test that never called server starts without one and runs on
		// this saved data.
		prefs.edit().putString("aktionsdaten_skandinavien", DATEN).putString("eingeloeste_skandinavien", eingeloeste).commit();
		starte();
	}

	void waehle(int feld, int eintrag) {
		klick(feld);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(eintrag);
		idle(600);
	}

	void tippe(int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String karte(int i) {
		String text = "";
		ViewGroup karte = (ViewGroup) ((ViewGroup) a.findViewById(R.id.buehne)).getChildAt(i);
		for (int k = 0; k < karte.getChildCount(); k++) {
			// Every text view adds its text and a newline.
			if (karte.getChildAt(k) instanceof TextView) text = text + ((TextView) karte.getChildAt(k)).getText() + "\n";
		}
		return text;
	}

	int karten() {
		return ((ViewGroup) a.findViewById(R.id.buehne)).getChildCount();
	}

}
