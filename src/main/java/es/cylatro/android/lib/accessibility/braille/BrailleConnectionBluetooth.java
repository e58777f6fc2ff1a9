/*
 * Bluetooth transport for a braille display. connect builds an RFCOMM socket for the address set
 * beforehand and hands it to a reader thread, which connects it, publishes its output stream for
 * write and feeds every received byte to the engine. The engine hears of the link only once the
 * socket is connected, and of its loss when reading fails. close shuts the socket, waits for the
 * thread and clears the shared fields.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class acts as the interface to Bluetooth line displays, through an RFCOMM (serial port)
 * link to the display's address.
 *
 */
public class BrailleConnectionBluetooth implements BrailleConnection {

	private static final String TAG = "BT";
	private static final String TAG_DATA = "BTDATA";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BrailleEngine mEngine = null;
	private String mDeviceAddress = null;
	private BluetoothSocket mSocket = null;
	private Thread mConnectionThread = null;
	private OutputStream mOutStream = null;

	BrailleConnectionBluetooth(BrailleEngine brailleEngine) {
		mEngine = brailleEngine;
	}

	public void setDeviceAddress(String address) {
		mDeviceAddress = address;
	}

	/**
	 * Creates the socket and starts the thread that connects it; the engine hears of the link
	 * once it is up. Returns false when the socket cannot be created.
	 */
	public boolean connect() {
		try {
			// An address the adapter rejects throws here and lands in the catch, so
			// setDeviceAddress must have run first.
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDeviceAddress);
			mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			mConnectionThread = new ConnThread(mSocket);
			mConnectionThread.start();
			// True only means the attempt started; whether the socket really connects is reported
			// later through the engine.
			return true;
		}
		catch(Exception e) {
			Log.e(TAG, "Bluetooth EXCEPTION: "+e);
			mSocket = null;
			return false;
		}
	}

	/**
	 * Closing the socket makes a blocked read in the reader thread throw (interrupting it does
	 * the same for a stream that ignores the close), so the join can return.
	 */
	public void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
				mConnectionThread.interrupt();
				// The reader thread always ends in its catch, so once join returns its final
				// notifyConnection(false) has already been delivered.
				mConnectionThread.join();
			} catch (Exception e) {

			}
			mSocket = null;
			mConnectionThread = null;
			mOutStream = null;
		}
	}

	public boolean write(byte[] bytes) {
		try {
			// Before the reader thread has connected, or after close, mOutStream is null and the
			// call returns false without sending anything.
			if (mOutStream != null && bytes != null) {
				Log.e(TAG_DATA, "Send: "+bytes.length);
				mOutStream.write(bytes);
				return true;
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Bluetooth write EXCEPTION: "+e);
		}
		return false;
	}

	/**
	 * Connects the socket, then hands what it reads to the engine one byte at a time until the
	 * socket throws, which also reports the line as disconnected.
	 */
	private class ConnThread extends Thread {
		private final BluetoothSocket socket;

		ConnThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		public void run() {
			int ret;
			try {
				socket.connect();
				InputStream stream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
				mEngine.notifyConnection(true);
				// At most 16 bytes per read; each one is handed on separately, so the engine sees
				// one continuous byte stream however the data is split.
				byte[] buffer = new byte[16];
				while (true) {
					ret = stream.read(buffer);
					// A negative count means the display ended the link; throwing sends it down
					// the same disconnect path as a read error.
					if (ret < 0)
						throw new java.io.IOException("end of stream");
					for (int i = 0; i < ret; i++) {
						mEngine.notifyDataReceived(buffer[i]);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Bluetooth ConnThread EXCEPTION: "+e);
				mEngine.notifyConnection(false);
			}
		}
	}

}
