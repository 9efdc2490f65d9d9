/*
 * Binder interface with a single call, onResult(int, Bundle). Stub is the receiving side: it
 * registers the descriptor string and unpacks incoming transactions into onResult. Proxy is the
 * sending side: it packs the code and an optional bundle into a parcel and sends a one-way
 * transaction. asInterface chooses between the two for a given binder.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {

    void onResult(int resultCode, Bundle resultData);

    abstract class Stub extends Binder implements ResultCallback {

        /**
         * Transaction code shared by Proxy and onTransact, so both sides must use the same value.
         */
        private static final int TRANSACTION_onResult = 1;

        public Stub() {
            // Registers the descriptor so that queryLocalInterface on this binder returns the stub
            // itself.
            this.attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        /**
         * A null binder gives null. A binder in this process yields its own stub, so calls skip
         * parceling. Any other binder is wrapped in a Proxy that transacts.
         */
        public static ResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
                return (iin != null && iin instanceof ResultCallback) ? (ResultCallback) iin : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the descriptor query with the same string the proxy writes as its token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                }
                case TRANSACTION_onResult: {
                    // Rejects a parcel whose interface token is not this descriptor.
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    int resultCode = data.readInt();
                    Bundle resultData;
                    // A leading int says whether a bundle follows: 0 means null, and any other
                    // value means a bundle is read.
                    if (0 != data.readInt()) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }
                    this.onResult(resultCode, resultData);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ResultCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(int resultCode, Bundle resultData) {
                Parcel data = Parcel.obtain();
                try {
                    // written in the order onTransact reads it back
                    data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    data.writeInt(resultCode);
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way call: no reply parcel is passed, and transact returns without
                    // waiting for onResult to run. A RemoteException is printed, not rethrown.
                    this.remote.transact(TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
