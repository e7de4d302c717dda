/*
 * Carries requests to start a plugin service across a Binder, optionally with a
 * PluginServiceCallback. Callers turn an IBinder into the interface with Stub.asInterface. The
 * receiving side extends Stub and implements the two methods, which onTransact calls after
 * unpacking the Parcel. Proxy and Stub must agree on the transaction codes and on the Parcel
 * layout: the interface token, a 0/1 flag, the Intent when the flag is 1, and then, for the
 * callback variant, a strong binder.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PluginServiceBinder extends IInterface {

	public abstract class Stub extends Binder implements PluginServiceBinder {
		private static final String DESCRIPTOR = "com.sohu.android.plugin.internal.PluginServiceBinder";

		/**
		 * These are the codes the Proxy sends and onTransact switches on. Changing them on one
		 * side only makes calls fall through to Binder's default handling.
		 */
		static final int TRANSACTION_startServiceWithCallback = 1;

		static final int TRANSACTION_startService = 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static PluginServiceBinder asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process the binder is the Stub itself, so its methods are called
			// directly with no parceling; otherwise a Proxy marshals each call.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof PluginServiceBinder))) {
				return ((PluginServiceBinder) iin);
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
			// Answers the framework's query for the interface descriptor.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startServiceWithCallback: {
				// Throws unless the caller wrote this same descriptor with writeInterfaceToken.
				data.enforceInterface(DESCRIPTOR);
				Intent _arg0;
				// A 0 flag means the caller passed a null Intent, which reaches the implementation
				// as null.
				if ((0 != data.readInt())) {
					_arg0 = Intent.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				PluginServiceCallback _arg1;
				// A null binder from the caller becomes a null callback.
				_arg1 = PluginServiceCallback.Stub.asInterface(data
						.readStrongBinder());
				this.startServiceWithCallback(_arg0, _arg1);
				// Lets the Proxy's readException see that the call succeeded.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startService: {
				data.enforceInterface(DESCRIPTOR);
				Intent _arg0;
				if ((0 != data.readInt())) {
					_arg0 = Intent.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.startService(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements PluginServiceBinder {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void startServiceWithCallback(Intent intent,
					PluginServiceCallback callback) throws RemoteException {
				Parcel outParcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					outParcel.writeInterfaceToken(PluginServiceBinder.Stub.DESCRIPTOR);

					if ((intent != null)) {
						outParcel.writeInt(1);
						intent.writeToParcel(outParcel, 0);
					} else {
						outParcel.writeInt(0);
					}
					outParcel.writeStrongBinder(((callback != null) ? (callback
							.asBinder()) : (null)));
					// Flags 0 make this a two-way call: the thread blocks until onTransact
					// returns, and readException rethrows any exception the other side wrote into
					// the reply.
					remote.transact(
							PluginServiceBinder.Stub.TRANSACTION_startServiceWithCallback,
							outParcel, reply, 0);
					reply.readException();
				} finally {
					// Both parcels come from a pool, so they are recycled even when transact
					// throws.
					reply.recycle();
					outParcel.recycle();
				}
			}

			public void startService(Intent intent) throws RemoteException {
				Parcel outParcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					outParcel.writeInterfaceToken(PluginServiceBinder.Stub.DESCRIPTOR);

					if ((intent != null)) {
						outParcel.writeInt(1);
						intent.writeToParcel(outParcel, 0);
					} else {
						outParcel.writeInt(0);
					}
					remote.transact(
							PluginServiceBinder.Stub.TRANSACTION_startService,
							outParcel, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					outParcel.recycle();
				}
			}
		}
	}

	public void startServiceWithCallback(Intent intent,
			PluginServiceCallback callback) throws RemoteException;

	public void startService(Intent intent) throws RemoteException;
}
