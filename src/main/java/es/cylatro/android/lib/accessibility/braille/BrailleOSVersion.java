/*
 * Holds a three-part version number (major, minor, build) that is set by the package-private
 * constructor and read through public fields.
 */
package es.cylatro.android.lib.accessibility.braille;

public class BrailleOSVersion {
	
	public int verMaj   = 0;
	public int verMin   = 0;
	public int verBuild = 0;
	
	BrailleOSVersion(int major, int minor, int build) {
		verMaj        = major;
		verMin        = minor;
		verBuild      = build;
	}

}
