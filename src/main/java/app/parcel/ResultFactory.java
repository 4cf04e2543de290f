package app.parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;

import com.google.android.gms.common.api.Status;

/**
 * Turns a {@link Status} into a result object.
 */
public class ResultFactory {
    /**
     * Uses the specialised result type when {@code status.hasResolution()} holds.
     */
    public static ApiException toResult(Status status) {
        // Both branches wrap the same status; only the returned type differs.
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        } else {
            return new ApiException(status);
        }
    }
}
