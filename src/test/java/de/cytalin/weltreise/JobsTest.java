/*
 * Drives the app through whole user journeys. Each test loads campaign data from the local server
 * or from saved preferences and places the device. It then clicks, swipes and scans, and checks
 * the cards, overlays, scroll position and saved preferences. Cards are the children of buehne and
 * lie breite() apart; a position is read from the scroller's scrollX after idle has let posted
 * scrolls finish.
 */
package de.cytalin.weltreise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class JobsTest extends WeltreiseTest {

	/**
	 * Each card is the scroller's width plus 10, as start checks, so page n begins at n *
	 * breite().
	 */
	int breite() {
		return a.findViewById(R.id.buehnenScroller).getWidth() + 10;
	}

	int position() {
		return a.findViewById(R.id.buehnenScroller).getScrollX();
	}

	boolean scanAn() {
		return a.findViewById(R.id.scanButton).isEnabled();
	}

	/**
	 * Child 0 of zahlen is skipped, so stern(i) reads the star that belongs to card i.
	 */
	int stern(int i) {
		ViewGroup stern = (ViewGroup) ((ViewGroup) a.findViewById(R.id.zahlen)).getChildAt(i + 1);
		return shadowOf(((ImageView) stern.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Makes a leftward drag of dx pixels from x 300, with two moves and a late lift. The last
	 * second of idle lets the Scroller's 100 ms checks and any snap scroll run out.
	 */
	void wische(int dx) {
		View scroller = a.findViewById(R.id.buehnenScroller);
		long t = SystemClock.uptimeMillis();
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300 - dx / 10, 200, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 300 - dx, 200, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 300 - dx, 200, 0));
		idle(1000);
	}

	@Test
	public void start() throws Exception {
		server(KAMPAGNE);
		starte();
		assertFalse(sichtbar(R.id.startbild));
		assertEquals(5, karten());
		for (int i = 0; i < 5; i++) assertEquals(breite(), ((ViewGroup) a.findViewById(R.id.buehne)).getChildAt(i).getWidth());
		// Dates show as day and month only, and karte ends every text line with a newline.
		assertTrue(karte(0).startsWith("01.01. - 31.12.\n"));
		assertEquals(9, ((ViewGroup) a.findViewById(R.id.zahlen)).getChildCount());
		// The loaded data is saved with the period count, 5, in front.
		assertTrue(prefs.getString("aktionsdaten_skandinavien", "").startsWith("5#"));
		assertTrue(sichtbar(R.id.sogehtsscreen));
		klick(R.id.sogehtsclose);
		// Closing the how-to screen scrolls to the current period's card: the fourth period, 2003
		// to 2098, is card index 3.
		assertEquals(3 * breite(), position());
		starte();
		// The how-to screen comes only on the first start.
		assertFalse(sichtbar(R.id.sogehtsscreen));
		// the empty list as a device reads it back after a restart: equal to "", not the literal itself
		prefs.edit().remove("eingeloeste_skandinavien").commit();
		prefs.edit().putString("eingeloeste_skandinavien", new String()).commit();
		starte();
		assertEquals(5, karten());
	}

	@Test
	public void startOhneServer() throws Exception {
		// daten is still null, so starte runs no server and the load fails.
		starte();
		assertEquals("Es konnten keine Aktionsdaten geladen werden", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Die App wird mit Fehler 2 beendent.", shadowOf(dialog).getMessage());
		// A window token shows the dialog was attached to a window, not just built.
		assertNotNull(dialog.getWindow().getAttributes().token);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(a.isFinishing());
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// Saved data lets the app start without a server. With no location set, the current card
		// asks for wireless networks.
		offline("");
		assertEquals(5, karten());
		assertTrue(karte(3).contains("Bitte aktiviere die Verwendung von Drahtlosnetzen"));
		// A campaign with a single period, long over, whose uid is not a number also ends the app.
		server("ordner=527\ntext=\nperiode=01.01.2000|31.12.2000|v.png|x\n" + ORTE);
		starte();
		assertTrue(a.isFinishing());
	}

	@Test
	public void standort() throws Exception {
		server(KAMPAGNE);
		// This point is about 350 m from the Köln restaurant (0.0005° of latitude and 0.005° of
		// longitude at 51°N), inside the one-kilometre radius that RegelnTest pins down.
		ort(50.9400, 6.9450);
		starte();
		assertTrue(karte(3).contains("Visum jetzt verfügbar.\nGleich scannen!"));
		assertTrue(scanAn());
		// This point is about 185 km from Köln and further still from München, so no restaurant is
		// near.
		ort(52.0, 9.0);
		starte();
		assertTrue(karte(3).contains("Schnell ins CASA LUNA"));
		assertFalse(scanAn());
	}

	@Test
	public void blaettern() throws Exception {
		server(KAMPAGNE);
		ort(50.9400, 6.9450);
		starte();
		klick(R.id.sogehtsclose);
		// Card 4 is the 2099 period, which has not begun yet.
		klick(R.id.rechtsButton);
		assertEquals(4 * breite(), position());
		assertTrue(karte(4).contains("Noch ein bisschen Geduld"));
		assertFalse(scanAn());
		klick(R.id.linksButton);
		klick(R.id.linksButton);
		assertEquals(2 * breite(), position());
		// Child 2 of a card is its visa picture. Card 2's period is over and was not redeemed.
		ImageView verpasst = (ImageView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.buehne)).getChildAt(2)).getChildAt(2);
		assertEquals(R.drawable.visum_verpasst, shadowOf(verpasst.getDrawable()).getCreatedFromResId());
		assertFalse(scanAn());
		// Two thirds of a page is enough to carry the stage on to the next card.
		wische(breite() * 2 / 3);
		assertEquals(3 * breite(), position());
		assertTrue(scanAn());
	}

	@Test
	public void scannen() throws Exception {
		server(KAMPAGNE);
		ort(50.9400, 6.9450);
		starte();
		klick(R.id.sogehtsclose);
		// A code with another URL is not taken: the scanner stays open and nothing is redeemed.
		scanne("http://www.casaluna.example/anders");
		assertTrue(sichtbar(R.id.scanner));
		assertEquals("", prefs.getString("eingeloeste_skandinavien", ""));
		// The scan button also closes an open scanner.
		klick(R.id.scanButton);
		assertFalse(sichtbar(R.id.scanner));
		assertEquals(R.drawable.stern_leer, stern(3));
		scanne("http://goo.gl/9DhE3");
		assertFalse(sichtbar(R.id.scanner));
		assertEquals("http://goo.gl/9DhE3 wurde gescannt", text(R.id.urlZeile));
		// The current period's uid, 14, is stored as redeemed. Its picture is saved as visum4.png,
		// named by the period's 1-based number.
		assertEquals("14", prefs.getString("eingeloeste_skandinavien", ""));
		assertTrue(new File(a.getFilesDir(), "visum4.png").exists());
		ImageView visum = (ImageView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.buehne)).getChildAt(3)).getChildAt(2);
		assertNotNull(((BitmapDrawable) visum.getDrawable()).getBitmap());
		assertEquals(R.drawable.stern, stern(3));
		// Scanning turns off once the current period is redeemed.
		assertFalse(scanAn());
	}

	@Test
	public void gutschein() throws Exception {
		server(KAMPAGNE);
		ort(50.9400, 6.9450);
		// Three visas are already redeemed, so this scan is the fourth and brings up the voucher
		// form.
		prefs.edit().putString("eingeloeste_skandinavien", "11,12,13").commit();
		starte();
		assertFalse(sichtbar(R.id.gewonnen));
		scanne("http://goo.gl/9DhE3");
		assertTrue(sichtbar(R.id.gewonnen));
		waehle(R.id.anrede_feld, 1);
		waehle(R.id.cytalin_feld, 2);
		assertEquals("Frau", text(R.id.anrede_feld));
		assertEquals("München", text(R.id.cytalin_feld));
		tippe(R.id.vorname_feld, "Anna");
		tippe(R.id.nachname_feld, "Muster");
		tippe(R.id.email_feld, "anna@example.org");
		klick(R.id.imageButtonSenden);
		// Sending is refused until the privacy checkbox is ticked.
		assertEquals("Bitte fülle alle Felder korrekt aus und akzeptiere die Datenschutzbestimmungen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((CheckBox) a.findViewById(R.id.checkBoxDS)).setChecked(true);
		klick(R.id.imageButtonSenden);
		warte(() -> sichtbar(R.id.gesendetscreen));
		// The entry reaches the server with umlauts written out, München as Muenchen, in the order
		// salutation, first name, surname, e-mail, restaurant.
		assertEquals("Frau|Anna|Muster|anna@example.org|Muenchen\n", new String(Files.readAllBytes(eintraege.toPath()), "UTF-8"));
		klick(R.id.gesendetclose);
		assertFalse(sichtbar(R.id.gesendetscreen));
		starte();
		// After a restart the form stays hidden for the same four visas, while the entered details
		// come back prefilled.
		assertFalse(sichtbar(R.id.gewonnen));
		assertEquals("Anna", text(R.id.vorname_feld));
		assertEquals("München", text(R.id.cytalin_feld));
	}

	@Test
	public void datenschutzImFormular() throws Exception {
		offline("11,12,13,14");
		assertTrue(sichtbar(R.id.gewonnen));
		klick(R.id.dstext);
		assertTrue(sichtbar(R.id.datenschutzscreen));
		assertFalse(sichtbar(R.id.gewonnen));
		assertTrue(text(R.id.datenschutztext).contains("verschlüsselt"));
		klick(R.id.dsclose);
		assertFalse(sichtbar(R.id.datenschutzscreen));
		assertTrue(sichtbar(R.id.gewonnen));
	}

	@Test
	public void weltreise() throws Exception {
		offline("");
		klick(R.id.sogehtsclose);
		klick(R.id.weltreiseButton);
		assertTrue(sichtbar(R.id.Weltreise));
		assertEquals("Die ganze Welt in deinem CASA LUNA!", text(R.id.weltreise2));
		assertTrue(text(R.id.weltreise).contains("Cocktail-Gutschein"));
		klick(R.id.sausateaser);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.casaluna.example/weltreise.html", browser.getDataString());
		klick(R.id.weltreiseclose);
		assertFalse(sichtbar(R.id.Weltreise));
		assertTrue(a.findViewById(R.id.weltreiseButton).isEnabled());
	}

	@Test
	public void sogehts() throws Exception {
		offline("");
		klick(R.id.sogehtsclose);
		klick(R.id.sogehtsButton);
		assertTrue(sichtbar(R.id.sogehtsscreen2));
		assertEquals("Dein CASA LUNA Reisepass", text(R.id.weltreise2sogehts));
		// With nothing redeemed, the stamps page gets showstamps=-1; otherwise it gets the stored
		// uids, comma-separated.
		assertEquals("http://www.casaluna.example/index.php?id=505&showstamps=-1", shadowOf((WebView) a.findViewById(R.id.sogehtsweb)).getLastLoadedUrl());
		klick(R.id.sogehtsclose2);
		assertFalse(sichtbar(R.id.sogehtsscreen2));
		offline("11,12");
		klick(R.id.sogehtsButton);
		assertEquals("http://www.casaluna.example/index.php?id=505&showstamps=11,12", shadowOf((WebView) a.findViewById(R.id.sogehtsweb)).getLastLoadedUrl());
	}

	@Test
	public void impressumUndDatenschutz() throws Exception {
		offline("");
		klick(R.id.sogehtsclose);
		klick(R.id.impressumButton);
		assertTrue(sichtbar(R.id.impressumscreen));
		assertEquals("Impressum", text(R.id.impressumtext2));
		assertTrue(text(R.id.impressumtext).contains("CASA LUNA Weltreise"));
		// While the imprint is open, its privacy button is disabled. The same screen then shows
		// the privacy text under another heading.
		assertFalse(a.findViewById(R.id.impressumdsButton).isEnabled());
		klick(R.id.impressumclose);
		assertFalse(sichtbar(R.id.impressumscreen));
		klick(R.id.impressumdsButton);
		assertTrue(sichtbar(R.id.impressumscreen));
		assertEquals("Datenschutz und rechtliche Hinweise", text(R.id.impressumtext2));
		assertTrue(text(R.id.impressumtext).contains("verschlüsselt"));
		klick(R.id.impressumclose);
		assertFalse(sichtbar(R.id.impressumscreen));
		assertTrue(a.findViewById(R.id.impressumButton).isEnabled());
	}

	@Test
	public void hinweise() throws Exception {
		// The data is cut before the 2002 period, leaving only 2000 and 2001, so every period is
		// over.
		server("ordner=527\ntext=\n" + PERIODEN.substring(0, PERIODEN.indexOf("periode=01.01.2002")) + ORTE);
		starte();
		assertTrue(sichtbar(R.id.zuspaetscreen));
		assertFalse(a.findViewById(R.id.weltreiseButton).isEnabled());
		klick(R.id.zuspaetclose);
		assertFalse(sichtbar(R.id.zuspaetscreen));
		assertTrue(a.findViewById(R.id.weltreiseButton).isEnabled());
		// A folder value other than the 527 of the earlier run, together with a headline text,
		// shows the new-campaign notice instead of the too-late one.
		server("ordner=600\ntext=<headline>Neue Reise</headline> Ab jetzt nach Asien!\n" + PERIODEN + ORTE);
		starte();
		assertTrue(sichtbar(R.id.neuaktscreen));
		assertFalse(sichtbar(R.id.zuspaetscreen));
		assertEquals("Neue Reise Ab jetzt nach Asien!", text(R.id.neuakttext).trim());
		klick(R.id.neuaktclose);
		assertFalse(sichtbar(R.id.neuaktscreen));
		for (int i = 0; i < karten(); i++) assertEquals(breite(), ((ViewGroup) a.findViewById(R.id.buehne)).getChildAt(i).getWidth());
		assertEquals(3 * breite(), position());
	}

	@Test
	public void zurueck() throws Exception {
		server(KAMPAGNE);
		ort(50.9400, 6.9450);
		starte();
		klick(R.id.sogehtsclose);
		klick(R.id.scanButton);
		assertTrue(sichtbar(R.id.scanner));
		// Swiping with the scanner open leaves the stage where it was.
		wische(breite() * 2 / 3);
		assertEquals(3 * breite(), position());
		// Back closes the scanner and keeps the app on its stage, and swiping works again
		// afterwards.
		a.onBackPressed();
		idle(1000);
		assertFalse(sichtbar(R.id.scanner));
		assertEquals(5, karten());
		assertTrue(scanAn());
		wische(breite() * 2 / 3);
		assertEquals(4 * breite(), position());
	}

}
