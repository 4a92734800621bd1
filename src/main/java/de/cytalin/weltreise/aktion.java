/*
 * Plain data holder of four public strings and an int uid.
 */
package de.cytalin.weltreise;

public class aktion {

	public String von;
	public String bis;
	public String bild;
	public String orgname;
	public int uid;

}
