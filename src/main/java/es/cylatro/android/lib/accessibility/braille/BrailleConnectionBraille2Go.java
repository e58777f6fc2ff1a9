/*
 * Drives a Braille2Go line display through the device file /dev/braille0. connect opens that file
 * for writing and tells the engine the display is connected, write sends raw bytes to it, and
 * close releases it. A reader thread passes each received byte to the engine and reports a
 * disconnection when reading fails. close shuts the input stream before joining that thread.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * This class acts as the interface to Braille2Go line displays.
 *
 */
public class BrailleConnectionBraille2Go implements BrailleConnection {

	private static final String TAG = "BT";
	private static final String TAG_DATA = "BTDATA";
	
	private BrailleEngine mEngine = null;
	private Thread mConnectionThread = null;
	private InputStream stream = null;
	private FileOutputStream mOutStream = null;

	BrailleConnectionBraille2Go(BrailleEngine brailleEngine) {
		mEngine = brailleEngine;
	}

	/**
	 * Returns false without notifying the engine when the device file cannot be opened for
	 * writing.
	 */
	public boolean connect() {
		boolean bConnected = true;
		try {
			mOutStream = new FileOutputStream("/dev/braille0");
			mEngine.notifyConnection(true);
		}
		catch(Exception e) {
			Log.e(TAG, "Braille2Go EXCEPTION: "+e);
			bConnected = false;
		}
		return bConnected;
	}

	public void close() {
		if (stream != null) {
			try {
				// Closing the stream first makes the thread's blocked read fail, so its loop exits
				// and the join below can return.
				stream.close();
				mConnectionThread.join();
			} catch (Exception e) {
				
			}
			stream = null;
			mConnectionThread = null;
		}
		if (mOutStream != null) {
			try {
				mOutStream.close();
			}
			catch(Exception e) {
				
			}
			
			
			mOutStream = null;
		}
	}

	/**
	 * Returns true only when the bytes reach the device file; a closed connection, null bytes or a
	 * write error give false.
	 */
	public boolean write(byte[] bytes) {
		try {
			if (mOutStream != null && bytes != null) {
				Log.e(TAG_DATA, "Send: "+bytes.length);
				mOutStream.write(bytes);
				return true;
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Braille2Go write EXCEPTION: "+e);
		}
		return false;
	}

	private class ConnThread extends Thread {

		public void run() {
			mEngine.notifyConnection(true);
			int ret;
			try {
				byte[] buffer = new byte[16];
				// The loop ends only by an exception, such as the stream being closed, which is
				// then reported as a disconnection.
				while (true) {
					ret = stream.read(buffer);
					if (ret > 0) {
						for (int i = 0; i < ret; i++) {
							mEngine.notifyDataReceived(buffer[i]);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Braille2Go ConnThread EXCEPTION: "+e);
				mEngine.notifyConnection(false);

			}
		}
	}

}
