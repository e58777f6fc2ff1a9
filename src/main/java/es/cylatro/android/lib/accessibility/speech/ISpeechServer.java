/*
 * Binder contract of the speech service: stop speech by priority, queue text with optional
 * properties and a completion callback, choose the voice, and read or set the mute state. Stub
 * unpacks each transaction code into a call on the implementation and writes the reply. Proxy
 * marshals the same arguments in the same order and blocks until the reply arrives. Any change to
 * argument order or transaction numbers must be made on both sides together.
 */
package es.cylatro.android.lib.accessibility.speech;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to be implemented by the speech service;
 * clients bind to it with this interface's name as the action.
 */

public interface ISpeechServer extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ISpeechServer {
        /**
         * Token written by Proxy and checked by Stub before any arguments are read.
         */
        private static final String DESCRIPTOR = "es.cylatro.android.lib.accessibility.speech.ISpeechServer";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISpeechServer interface,
         * generating a proxy if needed.
         */
        public static ISpeechServer asInterface(IBinder obj) {
            // A null binder yields null instead of a proxy.
            if ((obj == null)) {
                return null;
            }
            // Same-process callers get the implementation itself and skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISpeechServer))) {
                return ((ISpeechServer) iin);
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
                    // Answers the standard descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_stop:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop(data.readInt());
                    // Called after the implementation returns, so the caller's readException sees
                    // success.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_speak:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in exactly the order Proxy.speak writes them: priority,
                    // text, presence flag with properties, callback binder.
                    int priority = data.readInt();
                    String text = data.readString();
                    SpeechItemProperties props;
                    // A flag of 0 means the caller passed null properties, and no parcel data
                    // follows.
                    if ( (0 != data.readInt()) ) {
                        props = SpeechItemProperties.CREATOR.createFromParcel(data);
                    }
                    else {
                        props = null;
                    }
                    // A null binder becomes a null callback through asInterface.
                    ISpeechCallback callBack = ISpeechCallback.Stub.asInterface(data.readStrongBinder());
                    this.speak(priority, text, props, callBack);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVoiceName:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.setVoiceName(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isMuted:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean muted = this.isMuted();
                    reply.writeNoException();
                    // The exception header comes before the value, matching the reads in
                    // Proxy.isMuted; the boolean travels as 1 or 0.
                    reply.writeInt((muted ? 1 : 0));
                    return true;
                }
                case TRANSACTION_setMute:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int is read as true.
                    this.setMute(0 != data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy implementation of the interface. */
        private static class Proxy implements ISpeechServer {
            /** Remote object that ends up handling the calls. */
            private IBinder mRemote;

            /** Constructor with proper assignment. */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void stop(int priority) throws RemoteException {
                // Two-way call: transact blocks until the service replies, and readException
                // rethrows an exception the service reported.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(priority);
                    mRemote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                }
                finally {
                    // Both parcels are returned to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void speak(int priority, String text, SpeechItemProperties props, ISpeechCallback callBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(priority);
                    data.writeString(text);
                    // A leading 1 or 0 tells the stub whether a properties parcel follows, so null
                    // properties cost only the flag.
                    if ((props != null)) {
                        data.writeInt(1);
                        props.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // A null callback is sent as a null binder, so the service gets no completion
                    // callback.
                    data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_speak, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void setVoiceName(String voiceName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(voiceName);
                    mRemote.transact(TRANSACTION_setVoiceName, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public boolean isMuted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isMuted, data, reply, 0);
                    reply.readException();
                    // The value is read only after readException, in the order the stub wrote
                    // them.
                    return (0 != reply.readInt());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void setMute(boolean mute) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is encoded as 1 or 0, and the stub treats any nonzero value as
                    // true.
                    data.writeInt((mute ? 1 : 0));
                    mRemote.transact(TRANSACTION_setMute, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes are assigned in declaration order starting at the first user code, so both sides
         * must share this table.
         */
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setVoiceName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isMuted = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setMute = IBinder.FIRST_CALL_TRANSACTION + 4;
    }

    /**
     * Stops the speech of the given priority or lower.
     */
    void stop(int priority) throws RemoteException;

    /**
     * Queues a text to be spoken.
     *
     * @param callback
     *            invoked with props.textId once the text is spoken, or null
     */
    void speak(int priority, String text, SpeechItemProperties props, ISpeechCallback callback) throws RemoteException;

    /**
     * Selects the voice: "system" for the system TTS, otherwise a Vocalizer voice name.
     */
    void setVoiceName(String voiceName) throws RemoteException;

    boolean isMuted() throws RemoteException;

    void setMute(boolean mute) throws RemoteException;
}
