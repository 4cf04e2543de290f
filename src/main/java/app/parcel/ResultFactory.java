package app.parcel;

import com.google.android.gms.common.api.Status;

/**
 * Turns a {@link Status} into a result object.
 */
public class ResultFactory {
    /**
     * Uses the specialised result type when {@code status.Z()} holds.
     */
    public static u6.b_2 toResult(Status status) {
        // Both branches wrap the same status; only the returned type differs.
        if (status.Z()) {
            return new u6.i_2(status);
        } else {
            return new u6.b_2(status);
        }
    }
}
