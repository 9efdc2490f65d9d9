/*
 * Checks that a result sent through a receiver rebuilt from a Parcel reaches the deliverResult
 * override of the instance that was written, with the same code and Bundle.
 */
package app.result;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableResultReceiverTest {

    @Test
    public void resultSentThroughParcelledCopyReachesOriginal() {
        // One-element arrays let the anonymous subclass record values, since captured locals must
        // be effectively final.
        final Bundle[] got = new Bundle[1];
        final int[] code = {0};
        ParcelableResultReceiver original = new ParcelableResultReceiver(Parcel.obtain()) {
            @Override
            protected void deliverResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                got[0] = resultData;
            }
        };
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise createFromParcel would read from past the
        // written data.
        parcel.setDataPosition(0);
        ParcelableResultReceiver copy = ParcelableResultReceiver.CREATOR.createFromParcel(parcel);

        Bundle data = new Bundle();
        data.putString("k", "v");
        // The result goes through the copy's receiver field, never through the original object, so
        // only the parcel link can deliver it.
        copy.receiver.onResult(7, data);

        assertEquals(7, code[0]);
        assertEquals("v", got[0].getString("k"));
    }
}
