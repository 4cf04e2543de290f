/*
 * Carries an int status, a binder, a ConnectionResult and two flags through a Parcel in the
 * safe-parcel format. writeToParcel frames the numbered fields inside an object header, and
 * CREATOR is what Parcel uses to rebuild an instance.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResponseParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResponseParcel> CREATOR = new ResponseParcelCreator();
    final int status;
    final IBinder binder;
    final ConnectionResult consentOptions;
    final boolean resolving;
    final boolean showing;

    ResponseParcel(int status, IBinder binder, ConnectionResult consentOptions, boolean resolving, boolean showing) {
        this.status = status;
        this.binder = binder;
        this.consentOptions = consentOptions;
        this.resolving = resolving;
        this.showing = showing;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1 to 5 match the cases read in ResponseParcelCreator.
        int t = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.status);
        // With writeNull false, a null binder or ConnectionResult writes no field at all, so the
        // reader must handle a missing id.
        SafeParcelWriter.writeIBinder(parcel, 2, this.binder, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.consentOptions, flags, false);
        SafeParcelWriter.writeBoolean(parcel, 4, this.resolving);
        SafeParcelWriter.writeBoolean(parcel, 5, this.showing);
        // Must come after every field: it writes the total size into the header started by
        // beginObjectHeader.
        SafeParcelWriter.finishObjectHeader(parcel, t);
    }
}
