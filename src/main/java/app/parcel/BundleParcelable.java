package app.parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.Feature;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<BundleParcelable> CREATOR = new BundleParcelCreator();
    Bundle bundle;
    Feature[] items;
    private int version;

    BundleParcelable(Bundle bundle, Feature[] featureArr, int i) {
        this.bundle = bundle;
        this.items = featureArr;
        this.version = i;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1 to 3 written here must match the cases read in BundleParcelCreator. The
        // value t is handed back to finishObjectHeader after the fields are written.
        int t = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBundle(parcel, 1, this.bundle, false);
        SafeParcelWriter.writeTypedArray(parcel, 2, this.items, flags, false);
        SafeParcelWriter.writeInt(parcel, 3, this.version);
        SafeParcelWriter.finishObjectHeader(parcel, t);
    }

    public BundleParcelable() {}
}
