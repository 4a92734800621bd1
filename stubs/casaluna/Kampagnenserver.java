/*
 * Stand-in for the campaign server www.casaluna.example, which can't be had here.
 * It serves what the app calls, from a campaign data file (stubs/kampagne.txt or another):
 * POST /weltreise.html with vonapp (the campaign data, MCrypt-encrypted, as hex) or with xc/xcd
 * (the voucher form: checked, recorded, answered "1" or with an error text), GET of the visa
 * pictures, of the stamps page /index.php?id=505&showstamps=... and of the campaign page.
 * It listens on 127.0.0.1:80; a hosts file (stubs/hosts) points the host name here.
 */
package casaluna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.cytalin.weltreise.MCrypt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Kampagnenserver {

	private static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private static final DateTimeFormatter KURZ = DateTimeFormatter.ofPattern("dd.MM.");

	private final File eintraege;
	private final Map<String, String> werte = new HashMap<String, String>();
	private final List<String[]> perioden = new ArrayList<String[]>();
	private final List<String[]> restaurants = new ArrayList<String[]>();

	private Kampagnenserver(File daten, File eintraege) throws IOException {
		this.eintraege = eintraege;
		for (String zeile : Files.readAllLines(daten.toPath())) {
			if (zeile.startsWith("#") || !zeile.contains("=")) continue;
			String schluessel = zeile.substring(0, zeile.indexOf('='));
			String wert = zeile.substring(zeile.indexOf('=') + 1);
			if (schluessel.equals("periode")) perioden.add(wert.split("\\|"));
			else if (schluessel.equals("restaurant")) restaurants.add(wert.split("\\|"));
			else werte.put(schluessel, wert);
		}
	}

	/* Bound, not yet started: a request waits until the caller starts the server. */
	public static HttpServer erstelle(File daten, File eintraege) throws IOException {
		final Kampagnenserver kampagne = new Kampagnenserver(daten, eintraege);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			try {
				kampagne.beantworte(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		return server;
	}

	private void beantworte(HttpExchange exchange) throws Exception {
		String pfad = exchange.getRequestURI().getPath();
		if (exchange.getRequestMethod().equals("POST") && pfad.equals("/weltreise.html")) {
			Map<String, String> formular = felder(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			if ("sausapassxc".equals(formular.get("vonapp"))) sende(exchange, "text/plain", MCrypt.bytesToHex(new MCrypt().encrypt(aktionsdaten())).getBytes("UTF-8"));
			else if ("1".equals(formular.get("xc"))) sende(exchange, "text/plain", gutschein(formular.get("xcd")).getBytes("UTF-8"));
			else exchange.sendResponseHeaders(400, -1);
		} else if (pfad.equals("/index.php")) {
			Map<String, String> frage = felder(exchange.getRequestURI().getRawQuery());
			sende(exchange, "text/html", stempelseite(frage.get("showstamps")).getBytes("UTF-8"));
		} else if (pfad.equals("/weltreise.html")) {
			sende(exchange, "text/html", aktionsseite().getBytes("UTF-8"));
		} else {
			for (String[] periode : perioden) {
				if (pfad.equals("/" + periode[2])) {
					sende(exchange, "image/png", Files.readAllBytes(new File(periode[2]).toPath()));
					return;
				}
			}
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private String aktionsdaten() {
		LocalDate heute = LocalDate.now();
		String liste = "";
		String aktuelle = "-1";
		String vorbei = "0";
		for (String[] periode : perioden) {
			LocalDate von = LocalDate.parse(periode[0], DATUM);
			LocalDate bis = LocalDate.parse(periode[1], DATUM);
			liste = liste + (liste.equals("") ? "" : "|") + von.format(KURZ) + "|" + bis.format(KURZ) + "|" + periode[2] + "|" + periode[3];
			if (!heute.isBefore(von) && !heute.isAfter(bis)) aktuelle = periode[3];
			if (heute.isAfter(bis)) { vorbei = "1"; aktuelle = periode[3]; } else vorbei = "0";
		}
		String namen = "";
		String orte = "";
		for (String[] restaurant : restaurants) {
			namen = namen + (namen.equals("") ? "" : ",") + restaurant[0];
			orte = orte + (orte.equals("") ? "" : "|") + restaurant[1];
		}
		return perioden.size() + "#" + liste + "#" + aktuelle + "#" + vorbei + "#" + werte.get("ordner") + "#" + werte.get("text") + "#" + namen + "#" + orte;
	}

	private String gutschein(String xcd) throws IOException {
		Map<String, String> eintrag = new HashMap<String, String>();
		try {
			for (String paar : new String(new MCrypt().decrypt(xcd), "UTF-8").split("\\|")) {
				if (paar.startsWith("1") && paar.contains("=")) eintrag.put(paar.substring(1, paar.indexOf('=')), paar.substring(paar.indexOf('=') + 1));
			}
		} catch (Exception e) {
			return "Die Daten konnten nicht gelesen werden.";
		}
		String[] pflicht = { "anrede", "vorname", "nachname", "email", "sausalitos" };
		for (String feld : pflicht) {
			if (eintrag.get(feld) == null || eintrag.get(feld).trim().equals("")) return "Bitte fülle alle Felder aus.";
		}
		if (!eintrag.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Die E-Mail-Adresse ist ungültig.";
		boolean teilnehmer = false;
		for (String[] restaurant : restaurants) {
			if (restaurant[0].replace("ä", "ae").replace("ü", "ue").replace("ö", "oe").equals(eintrag.get("sausalitos"))) teilnehmer = true;
		}
		if (!teilnehmer) return "Dieses CASA LUNA nimmt an der Weltreise nicht teil.";
		String zeile = eintrag.get("anrede") + "|" + eintrag.get("vorname") + "|" + eintrag.get("nachname") + "|" + eintrag.get("email") + "|" + eintrag.get("sausalitos");
		if (eintraege == null) {
			System.out.println("Gutschein angefordert: " + zeile);
		} else {
			try (FileWriter schreiber = new FileWriter(eintraege, true)) {
				schreiber.write(zeile + "\n");
			}
		}
		return "1";
	}

	private String stempelseite(String stempel) {
		String seite = "";
		for (String uid : ("" + stempel).split(",")) {
			for (int i = 0; i < perioden.size(); i++) {
				if (perioden.get(i)[3].equals(uid)) seite = seite + "<li>Visum " + (i + 1) + ": " + perioden.get(i)[0] + " - " + perioden.get(i)[1] + "</li>";
			}
		}
		return "<html><body><h1>Deine Visa</h1>" + (seite.equals("") ? "<p>Noch keine Visa.</p>" : "<ul>" + seite + "</ul>") + "</body></html>";
	}

	private String aktionsseite() {
		String seite = "";
		for (String[] restaurant : restaurants) seite = seite + "<li>CASA LUNA " + restaurant[0] + "</li>";
		return "<html><body><h1>CASA LUNA Weltreise</h1><p>Mit dabei:</p><ul>" + seite + "</ul></body></html>";
	}

	private static Map<String, String> felder(String text) throws IOException {
		Map<String, String> felder = new HashMap<String, String>();
		for (String paar : ("" + text).split("&")) {
			if (paar.contains("=")) felder.put(URLDecoder.decode(paar.substring(0, paar.indexOf('=')), "UTF-8"), URLDecoder.decode(paar.substring(paar.indexOf('=') + 1), "UTF-8"));
		}
		return felder;
	}

	private static void sende(HttpExchange exchange, String typ, byte[] inhalt) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", typ + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, inhalt.length);
		try (OutputStream aus = exchange.getResponseBody()) {
			aus.write(inhalt);
		}
	}

}
