/*
 * Pins single rules by calling ScannerActivity members and setting preferences directly. The rules
 * covered are reading the campaign data string, nearness to a restaurant, the voucher form after
 * every fourth visa, and the form's checks.
 */
package de.cytalin.weltreise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegelnTest extends WeltreiseTest {

	@Test
	public void aktionsdatenLesen() throws Exception {
		offline("");
		assertFalse(a.zuspaet);
		assertFalse(a.neuakt);
		assertTrue(karte(2).contains("01.01. - 31.12.") && !karte(2).contains("Geduld"));
		assertTrue(karte(3).contains("Bitte aktiviere"));
		assertTrue(karte(4).contains("Geduld"));
		// The fields are split by #: period count, periods as from|to|picture|uid, current uid,
		// over flag, folder, text, restaurant names and coordinates. Over flag 1 sets zuspaet, and
		// folder 600 after the saved 527 sets neuakt.
		a.parseAktionsdaten("1#01.01.|31.12.|v/v1.png|21#21#1#600#<headline>Neu</headline>#Bonn#50.7,7.1");
		assertTrue(a.zuspaet);
		assertTrue(a.neuakt);
		assertEquals("<span style='font-family:HelveticaNeueLT-Medium;line-height:25px;font-size:25px'>Neu</span>", a.neutext);
		// The restaurant list gains a leading placeholder entry.
		assertArrayEquals(new String[] { "Bitte Ort wählen", "Bonn" }, a.stringrests);
		assertEquals("50.7,7.1", a.gpsschnittcoords);
	}

	@Test
	public void naeheEinKilometer() throws Exception {
		ort(50.0, 8.0);
		offline("");
		// 0.0081° north is about 900 m, inside one kilometre; 0.0099° is about 1100 m, outside.
		// The far first point of the |-separated list does not help.
		a.gpsschnittcoords = "50.0081,8.0";
		assertTrue(a.insausanaehe());
		a.gpsschnittcoords = "60.0,10.0|50.0099,8.0";
		assertFalse(a.insausanaehe());
		a.gpsschnittcoords = null;
		assertFalse(a.insausanaehe());
		// These two places pin behaviour beyond the list. With no list, the first counts as near,
		// yet a list of one far point turns it off; the second counts as near even with that list.
		ort(50.7766471, 6.0903747);
		offline("");
		a.gpsschnittcoords = null;
		assertTrue(a.insausanaehe());
		a.gpsschnittcoords = "60.0,10.0";
		assertFalse(a.insausanaehe());
		ort(49.464979, 11.085);
		offline("");
		a.gpsschnittcoords = "60.0,10.0";
		assertTrue(a.insausanaehe());
	}

	@Test
	public void jedesVierteVisum() throws Exception {
		offline("11,12,13");
		assertFalse(sichtbar(R.id.gewonnen));
		offline("11,12,13,14");
		assertTrue(sichtbar(R.id.gewonnen));
		// With 4 already rewarded, the same four visas give no form. The form returns at eight,
		// the next multiple of four.
		prefs.edit().putInt("lasteingeloeste_skandinavien", 4).commit();
		offline("11,12,13,14");
		assertFalse(sichtbar(R.id.gewonnen));
		offline("11,12,13,14,15,16,17,18");
		assertTrue(sichtbar(R.id.gewonnen));
	}

	void abgelehnt() {
		AlertDialog vorher = ShadowAlertDialog.getLatestAlertDialog();
		klick(R.id.imageButtonSenden);
		// A new dialog is required, so an older one with the same message can't pass.
		assertNotSame(vorher, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Bitte fülle alle Felder korrekt aus und akzeptiere die Datenschutzbestimmungen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(sichtbar(R.id.progressBar1));
	}

	@Test
	public void formularPruefung() throws Exception {
		server(KAMPAGNE);
		prefs.edit().putString("eingeloeste_skandinavien", "11,12,13,14").putString("anrede", "Herr").putString("vorname", "Max")
				.putString("nachname", "Muster").putString("email", "max").putString("restaurant", "Köln").commit();
		starte();
		assertTrue(sichtbar(R.id.gewonnen));
		assertEquals("Herr", text(R.id.anrede_feld));
		assertEquals("Köln", text(R.id.cytalin_feld));
		abgelehnt();
		((CheckBox) a.findViewById(R.id.checkBoxDS)).setChecked(true);
		// Each field, emptied on its own, must be refused and is then restored.
		for (int feld : new int[] { R.id.anrede_feld, R.id.vorname_feld, R.id.nachname_feld, R.id.email_feld, R.id.cytalin_feld }) {
			String alt = text(feld);
			tippe(feld, "");
			abgelehnt();
			tippe(feld, alt);
		}
		// The placeholder counts as no restaurant chosen.
		tippe(R.id.cytalin_feld, "Bitte Ort wählen");
		abgelehnt();
		tippe(R.id.cytalin_feld, "Köln");
		klick(R.id.imageButtonSenden);
		// "max" passes the app's checks but fails the server's address check. So the error screen
		// shows the server's text, nothing is recorded and no reward is counted.
		warte(() -> sichtbar(R.id.gesendetscreenfehler));
		assertEquals("Es ist ein Fehler aufgetreten:\n\nDie E-Mail-Adresse ist ungültig.", text(R.id.gesendettextfehler));
		assertEquals(0, Files.size(eintraege.toPath()));
		assertEquals(0, prefs.getInt("lasteingeloeste_skandinavien", 0));
		klick(R.id.gesendetclosefehler);
		assertFalse(sichtbar(R.id.gesendetscreenfehler));
	}

}
