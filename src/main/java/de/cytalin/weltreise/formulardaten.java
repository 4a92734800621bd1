/*
 * Plain data holder of five public strings, with no checks.
 */
package de.cytalin.weltreise;

public class formulardaten {

	public String anrede;
	public String vorname;
	public String nachname;
	public String email;
	public String restaurant;

}
