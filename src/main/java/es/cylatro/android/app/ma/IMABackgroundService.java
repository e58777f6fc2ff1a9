/*
 * Binder interface with one call, showPhoneUI, which returns a boolean. Stub is the receiving
 * side. asInterface hands callers the local object in the same process, or a Proxy that sends the
 * call as a transaction. Proxy writes the interface token, transacts, then reads an exception
 * marker and an int. onTransact checks the token, runs showPhoneUI and writes the marker and 1 or
 * 0, so both sides must keep this order.
 */
package es.cylatro.android.app.ma;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMABackgroundService extends IInterface {
	public static abstract class Stub extends Binder implements IMABackgroundService {
		/**
		 * enforceInterface rejects a call whose token does not match this descriptor.
		 */
		private static final String DESCRIPTOR = "es.cylatro.android.app.ma.IMABackgroundService";
		static final int TRANSACTION_showPhoneUI = IBinder.FIRST_CALL_TRANSACTION + 0;
		
		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an IMABackgroundService interface, generating a
		 * proxy if needed.
		 */
		public static IMABackgroundService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// The constructor attached this stub under DESCRIPTOR, so a same-process binder
			// returns it here and calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof IMABackgroundService)) {
				return (IMABackgroundService) iin;
			}
			return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case TRANSACTION_showPhoneUI: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.showPhoneUI();
				reply.writeNoException();
				reply.writeInt((_result) ? 1 : 0);
				return true;
			}
			// Answers descriptor queries with DESCRIPTOR.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IMABackgroundService {
			private IBinder mRemote;
			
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
			public boolean showPhoneUI() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_showPhoneUI, _data, _reply, 0);
					// Rethrows an exception written by the remote side before the result is read.
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
	
	public boolean showPhoneUI() throws RemoteException;
}
