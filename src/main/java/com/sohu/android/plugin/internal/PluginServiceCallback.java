/*
 * Binder interface with a single call, onServiceConnected(ComponentName, IBinder), laid out the
 * way AIDL generates such code. Implementations extend Stub, whose onTransact unpacks the parcel
 * and invokes the method. For a binder in another process, asInterface returns a Proxy that packs
 * the call. When the binder lives in the same process, asInterface returns the local object
 * directly.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PluginServiceCallback extends IInterface {

	public abstract class Stub extends Binder implements PluginServiceCallback {
		/**
		 * Both sides must use this same token, because enforceInterface rejects a call written
		 * with any other.
		 */
		private static final String DESCRIPTOR = "com.sohu.android.plugin.internal.PluginServiceBinderCallback";

		static final int TRANSACTION_onServiceConnected = 1;

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface find this object in the same
			// process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static PluginServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof PluginServiceCallback))) {
				return ((PluginServiceCallback) iin);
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
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onServiceConnected: {
				data.enforceInterface(DESCRIPTOR);
				ComponentName _arg0;
				// Must mirror Proxy's layout: interface token, then an int that is 1 when a
				// ComponentName follows and 0 for null, then the binder.
				if ((0 != data.readInt())) {
					_arg0 = ComponentName.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				IBinder _arg1;
				_arg1 = data.readStrongBinder();
				this.onServiceConnected(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements PluginServiceCallback {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
					throws RemoteException {
				Parcel outParcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					outParcel
							.writeInterfaceToken(PluginServiceCallback.Stub.DESCRIPTOR);
					if ((name != null)) {
						outParcel.writeInt(1);
						name.writeToParcel(outParcel, 0);
					} else {
						outParcel.writeInt(0);
					}
					outParcel.writeStrongBinder(service);
					// Flags 0 make a blocking call that waits for the reply; readException
					// rethrows an exception raised remotely, and both parcels are recycled even on
					// failure.
					remote.transact(
							PluginServiceCallback.Stub.TRANSACTION_onServiceConnected,
							outParcel, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					outParcel.recycle();
				}
			}
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service)
			throws RemoteException;
}
