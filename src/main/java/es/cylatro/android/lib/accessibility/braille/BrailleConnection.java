/*
 * Transport contract between the braille engine and a display, with connect, write and close as
 * the only calls the engine makes into a link.
 */
package es.cylatro.android.lib.accessibility.braille;

/**
 * The link between the braille engine and a display. An implementation tells the engine when the
 * link goes up or down (notifyConnection) and hands it every received byte (notifyDataReceived).
 */
public interface BrailleConnection {

	/**
	 * Opens the link; returns false when it cannot be opened.
	 */
	boolean connect();

	void close();

	/**
	 * Sends the bytes to the display; returns false when they could not be sent.
	 */
	boolean write(byte[] bytes);
}
