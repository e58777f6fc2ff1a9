/*
 * Binder interface through which a braille service calls its clients back. Stub is the receiving
 * side: a client subclasses it, and onTransact checks each incoming Parcel's token, reads its
 * arguments and calls the matching method. Proxy is the sending side: each method writes the token
 * and its arguments in a fixed order and sends a one-way transaction, so the caller never waits
 * and never gets a reply. asInterface chooses between the two, so a caller in the same process
 * talks to the object directly without marshalling.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to be implemented by braille service clients, which the service
 * calls (oneway) with the keys and commands of the display and its connection state.
 */

public interface IBrailleCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IBrailleCallback {
        /**
         * Token written at the head of every Parcel and checked by enforceInterface; both sides
         * must use exactly this string, or every incoming call fails that check with an exception.
         */
        private static final String DESCRIPTOR = "es.cylatro.android.lib.accessibility.braille.IBrailleCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand it back directly when the binder is local.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBrailleCallback interface,
         * generating a proxy if needed.
         */
        public static IBrailleCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so the object itself is
            // returned and calls are plain Java calls with no Parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBrailleCallback))) {
                return ((IBrailleCallback) iin);
            }
            // Otherwise the binder is remote, and every call goes through a Proxy that marshals
            // it.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a query for the interface name; this is the only case that writes to
                // reply, since all the calls are one-way.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_simulateKey:
                {
                    // Checks the token the Proxy wrote first; the reads that follow must mirror
                    // the Proxy's write order argument by argument.
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any non-zero value
                    // reads back as true.
                    this.simulateKey(data.readInt(), (0 != data.readInt()));
                    return true;
                }
                case TRANSACTION_simulateChar:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The char was written as an int, so it is read as an int and narrowed back;
                    // 'a' travels as 97 and comes out as 'a' again.
                    this.simulateChar((char) data.readInt());
                    return true;
                }
                case TRANSACTION_invokeCommand:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readInt is cmd and the
                    // second is code, matching the order in Proxy.invokeCommand.
                    this.invokeCommand(data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_addTextToCurrentControl:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The text is read before the flag, the same order the Proxy writes them; a
                    // null text written by the Proxy reads back as null.
                    this.addTextToCurrentControl(data.readString(), (0 != data.readInt()));
                    return true;
                }
                case TRANSACTION_tap:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // First read is index, second is type, as written by Proxy.tap.
                    this.tap(data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_onBrailleConnected:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The calls without arguments carry only the token, which is still checked
                    // before the method runs.
                    this.onBrailleConnected();
                    return true;
                }
                case TRANSACTION_onBrailleDisconnected:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.onBrailleDisconnected();
                    return true;
                }
                case TRANSACTION_onBrailleRefreshContents:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.onBrailleRefreshContents();
                    return true;
                }
            }

            // Codes not listed fall to Binder's own handling, which covers the system transaction
            // codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy implementation of the interface. */
        private static class Proxy implements IBrailleCallback {
            /** Remote object that ends up handling the calls. */
            private IBinder mRemote;

            /** Constructor with proper assignment. */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the Proxy itself, so identity checks
                // compare the real remote object.
                return mRemote;
            }

            /**
             * Not part of IBrailleCallback; it only reports the token this Proxy writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void simulateKey(int key, boolean longPress) throws RemoteException {
                // Parcel.obtain takes a Parcel from a pool; the finally block gives it back with
                // recycle even when transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(key);
                    data.writeInt((longPress ? 1 : 0));
                    // FLAG_ONEWAY with a null reply: transact returns without waiting for the
                    // client to run the method, and nothing the client throws comes back here.
                    mRemote.transact(TRANSACTION_simulateKey, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void simulateChar(char c) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeInt widens the char to its UTF-16 code unit; the Stub narrows it back
                    // with a cast.
                    data.writeInt(c);
                    mRemote.transact(TRANSACTION_simulateChar, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void invokeCommand(int cmd, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(cmd);
                    data.writeInt(code);
                    // cmd is written before code, the order in which onTransact reads them.
                    mRemote.transact(TRANSACTION_invokeCommand, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void addTextToCurrentControl(String text, boolean forceSelectionReplace) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    // The text goes first and the flag second as 1 or 0, the order the Stub reads
                    // them in.
                    data.writeInt((forceSelectionReplace ? 1 : 0));
                    mRemote.transact(TRANSACTION_addTextToCurrentControl, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void tap(int index, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(index);
                    data.writeInt(type);
                    mRemote.transact(TRANSACTION_tap, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onBrailleConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is written, so the Stub's check is the whole
                    // payload.
                    mRemote.transact(TRANSACTION_onBrailleConnected, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onBrailleDisconnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onBrailleDisconnected, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onBrailleRefreshContents() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onBrailleRefreshContents, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }
        }

        /**
         * Codes are numbered by position from FIRST_CALL_TRANSACTION and shared by Proxy and Stub;
         * inserting a method in the middle shifts every later code, so both sides must change
         * together.
         */
        static final int TRANSACTION_simulateKey = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_simulateChar = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_invokeCommand = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_addTextToCurrentControl = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_tap = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onBrailleConnected = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onBrailleDisconnected = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onBrailleRefreshContents = IBinder.FIRST_CALL_TRANSACTION + 7;
    }

    /**
     * Simulates the press of a key; longPress for a long press.
     */
    void simulateKey(int key, boolean longPress) throws RemoteException;

    /**
     * Simulates the typing of a character.
     */
    void simulateChar(char c) throws RemoteException;

    /**
     * Invokes a braille command.
     */
    void invokeCommand(int cmd, int code) throws RemoteException;

    /**
     * Adds text to the control that has the focus.
     */
    void addTextToCurrentControl(String text, boolean forceSelectionReplace) throws RemoteException;

    /**
     * Reports a tap on a cell of the display.
     */
    void tap(int index, int type) throws RemoteException;

    /**
     * The braille display is connected.
     */
    void onBrailleConnected() throws RemoteException;

    /**
     * The braille display is disconnected.
     */
    void onBrailleDisconnected() throws RemoteException;

    /**
     * The contents of the display must be sent again.
     */
    void onBrailleRefreshContents() throws RemoteException;
}
