/*
 * Binder contract through which the speech service reports that a queued item has been spoken.
 * Stub is the receiving side: it answers descriptor queries and turns each onSpeechItemComplete
 * transaction into a call on the implementation. Proxy is the sending side: it packs the id into a
 * one-way parcel. asInterface picks one of the two for a given binder.
 */
package es.cylatro.android.lib.accessibility.speech;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to be implemented by speech service clients that want to know
 * when a text they queued with an id has been spoken (oneway).
 */

public interface ISpeechCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ISpeechCallback {
        /**
         * Both sides write or check this token, so enforceInterface rejects a parcel that carries
         * a different descriptor.
         */
        private static final String DESCRIPTOR = "es.cylatro.android.lib.accessibility.speech.ISpeechCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object for queryLocalInterface, so asInterface in the same process
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISpeechCallback interface,
         * generating a proxy if needed.
         */
        public static ISpeechCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                // A null binder gives a null callback, which matches a speak call made without a
                // callback.
                return null;
            }
            // An in-process binder yields the stub itself and its calls skip parceling; a remote
            // binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISpeechCallback))) {
                return ((ISpeechCallback) iin);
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
                case TRANSACTION_onSpeechItemComplete:
                {
                    // The token is checked before the id is read; the id is read in the order
                    // Proxy wrote it, and no reply is written because the call is one-way.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSpeechItemComplete(data.readString());
                    return true;
                }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy implementation of the interface. */
        private static class Proxy implements ISpeechCallback {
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
            public void onSpeechItemComplete(String id) throws RemoteException {
                // Only a data parcel is needed, since a one-way call has no reply: transact
                // returns without waiting, and failures on the remote side are not reported back.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    mRemote.transact(TRANSACTION_onSpeechItemComplete, data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    // The parcel is returned to the pool even when transact throws.
                    data.recycle();
                }
            }
        }

        /**
         * The first code available to user calls; both sides must use the same number.
         */
        static final int TRANSACTION_onSpeechItemComplete = IBinder.FIRST_CALL_TRANSACTION;
    }

    /**
     * Called once the text queued with this id has been spoken (or skipped while muted).
     */
    void onSpeechItemComplete(String id) throws RemoteException;
}
