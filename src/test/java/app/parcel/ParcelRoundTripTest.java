/*
 * Robolectric tests that write parcelables into a Parcel and read them back through their CREATOR.
 * They check that a bundle, a feature list and the response fields survive the round trip. They
 * also check that ResultFactory turns a Status carrying a PendingIntent into a
 * ResolvableApiException, and a Status without one into something else.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * Rewinding to position 0 is needed so that createFromParcel reads from the start of the
     * written data rather than from its end.
     */
    private static Parcel written(android.os.Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void bundleFeaturesAndVersionSurviveAParcel() {
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        Feature[] features = {new Feature("maps", 3L)};
        BundleParcelable back = BundleParcelable.CREATOR.createFromParcel(
                written(new BundleParcelable(bundle, features, 7)));
        assertEquals("v", back.bundle.getString("k"));
        assertEquals("maps", back.items[0].getName());
        assertEquals(3L, back.items[0].getVersion());
    }

    @Test
    public void responseFieldsKeepTheirIds() {
        ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
        ResponseParcel back = ResponseParcel.CREATOR.createFromParcel(
                written(new ResponseParcel(2, null, result, true, false)));
        assertEquals(2, back.status);
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, back.consentOptions.getErrorCode());
        assertTrue(back.resolving);
        assertEquals(false, back.showing);
    }

    @Test
    public void statusWithResolutionGivesResolvableException() {
        // A resolution needs a PendingIntent; FLAG_IMMUTABLE is set because newer platforms demand
        // an explicit mutability flag.
        Status resolvable = new Status(6, "resolve", android.app.PendingIntent.getActivity(
                org.robolectric.RuntimeEnvironment.getApplication(), 0, new android.content.Intent(),
                android.app.PendingIntent.FLAG_IMMUTABLE));
        assertTrue(ResultFactory.toResult(resolvable) instanceof ResolvableApiException);
        // A Status built without a PendingIntent must not become resolvable.
        assertEquals(false, ResultFactory.toResult(new Status(8)) instanceof ResolvableApiException);
    }
}
