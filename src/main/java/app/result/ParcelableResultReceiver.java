/*
 * Lets a result callback travel inside a Parcel as a binder. writeToParcel creates a local
 * ResultCallbackStub on first use and writes its binder. On the receiving side, CREATOR rebuilds
 * the object, and its constructor turns that binder back into a ResultCallback through
 * asInterface. A later onResult call on that callback reaches the stub, which passes the code and
 * bundle to deliverResult, through handler when one is set and directly otherwise.
 */
package app.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ParcelableResultReceiver implements Parcelable {

    ResultCallback receiver;
    final Handler handler = null;

    public static final Creator<ParcelableResultReceiver> CREATOR
            = new Creator<ParcelableResultReceiver>() {

        @Override
        public ParcelableResultReceiver createFromParcel(Parcel in) {
            return new ParcelableResultReceiver(in);
        }

        @Override
        public ParcelableResultReceiver[] newArray(int size) {
            return new ParcelableResultReceiver[size];
        }

    };

    ParcelableResultReceiver(Parcel in) {
        // Keeps the callback read from the parcel, so writing this object again sends the same
        // binder onward and results still reach the original stub.
        this.receiver = ResultCallback.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lock makes concurrent writes share one stub instead of each creating its own.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultCallbackStub();
            }
            dest.writeStrongBinder(this.receiver.asBinder());
        }
    }

    /**
     * The base version ignores the result.
     */
    protected void deliverResult(int resultCode, Bundle resultData) {
    }

    class ResultCallbackStub extends ResultCallback.Stub {

        @Override
        public void onResult(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new DeliverResultTask(resultCode, resultData));
            } else {
                deliverResult(resultCode, resultData);
            }
        }
    }

    class DeliverResultTask implements Runnable {
        final int resultCode;
        final Bundle resultData;

        DeliverResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            deliverResult(this.resultCode, this.resultData);
        }
    }

}
