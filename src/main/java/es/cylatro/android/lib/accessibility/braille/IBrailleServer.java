/*
 * Defines the binder contract of the braille service together with its hand-written marshalling. A
 * client wraps the service's IBinder with Stub.asInterface. In the same process it gets the
 * service object itself; otherwise it gets a Proxy that writes the interface token and arguments
 * into a Parcel and calls transact with a fixed transaction code. On the service side,
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the reply. What Proxy writes and what onTransact reads must stay in
 * step, and both sides must use the same transaction codes.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to be implemented by braille service
 * clients register through calling {@link #connectDevice()}.
 */

public interface IBrailleServer extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IBrailleServer{
        /**
         * Every Proxy call writes this token and every onTransact case checks it with
         * enforceInterface. It is also the answer to INTERFACE_TRANSACTION, so both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "es.cylatro.android.lib.accessibility.braille.IBrailleServer";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering the stub under the descriptor lets queryLocalInterface return it to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBrailleServer interface,
         * generating a proxy if needed.
         */
        public static IBrailleServer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local binder yields the stub itself, so calls skip parceling; any other binder is
            // wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBrailleServer))) {
                return ((IBrailleServer) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query with no token check, as the Binder framework
                    // expects.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addMessage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    BrailleMessage MessageArg;
                    // A leading int flags presence: 0 means a null message, and any other value
                    // means BrailleMessage fields follow. This mirrors the 1 or 0 written by
                    // Proxy.addMessage.
                    if ( (0 != data.readInt()) ) {
                        MessageArg = BrailleMessage.CREATOR.createFromParcel(data);    // Use creator to obtain parceled object
                    }
                    else {
                        MessageArg = null;
                    }
                    this.addMessage(MessageArg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectDevice:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.connectDevice();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnectDevice:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnectDevice();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setClientCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBrailleCallback callBack;
                    // Reads the callback binder and then the timestamp, in the order
                    // Proxy.setClientCallback writes them.
                    callBack = IBrailleCallback.Stub.asInterface(data.readStrongBinder());

                    long lTime = data.readLong();
                    this.setClientCallback(callBack, lTime);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isBrailleEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = this.isBrailleEnabled();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and Proxy reads any nonzero value as
                    // true.
                    reply.writeInt((enabled ? 1 : 0));
                    return true;
                }
            }

            // Unknown codes fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy implementation of the interface. */
        private static class Proxy implements IBrailleServer {
            /** Remote object that ends up handling the calls. */
            private IBinder mRemote;

            /** Constructor with proper assignment. */
            Proxy(IBinder remote) {
                // Holds the remote binder. Every method marshals into freshly obtained parcels and
                // blocks in transact until the reply arrives.
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token the proxy writes into each request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void addMessage(BrailleMessage message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag read by onTransact before any message fields.
                    if ((message != null)) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a synchronous call that waits for the service's reply.
                    mRemote.transact(TRANSACTION_addMessage, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply; the stub writes
                    // no exception on success.
                    reply.readException();
                }
                finally {
                    // The parcels are recycled in finally, so they are returned even when transact
                    // or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void connectDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_connectDevice, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void disconnectDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disconnectDevice, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void setClientCallback(IBrailleCallback callBack, long lTimestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    data.writeLong(lTimestamp);
                    mRemote.transact(TRANSACTION_setClientCallback, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public boolean isBrailleEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isBrailleEnabled, data, reply, 0);
                    reply.readException();
                    // Reads the 1 or 0 written after writeNoException in onTransact.
                    return (0 != reply.readInt());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION, one per method. Proxy and Stub must
         * agree on each value, or calls dispatch to the wrong method.
         */
        static final int TRANSACTION_addMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_connectDevice = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_disconnectDevice = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setClientCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isBrailleEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
    }

    /**
     * Connects to the braille device.
     */
    void connectDevice() throws RemoteException;

    /**
     * Disconnects from the braille device
     *
     */
    void disconnectDevice() throws RemoteException;

    /**
     * This adds a message to the current list of messages to be processed by braille engine.
     *
     * @param message
     *            {@link BrailleMessage}, the instance to write to braille display
     */
    void addMessage(BrailleMessage message) throws RemoteException;

    /**
     * Register the callback to be invoked when any braille action is invoked
     * @param cb
     *         The callback to be invoked
     * @param timestamp  (Internal use only)
     *                    Registration time; requests older than the current registration are ignored.
     *                    Or 0 if the timestamp check should not be applied.
     */
    void setClientCallback(IBrailleCallback cb, long timestamp) throws RemoteException;

    /**
     * Returns true if the braille is enabled, false otherwise
     * @return Whether the braille is enabled or not
     */
    boolean isBrailleEnabled() throws RemoteException;
}
