package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcelable extends w6.a_2 {
    public static final Parcelable.Creator<BundleParcelable> CREATOR = new BundleParcelCreator();
    Bundle bundle;
    t6.d_2[] items;
    private int version;

    BundleParcelable(Bundle bundle, t6.d_2[] featureArr, int i) {
        this.bundle = bundle;
        this.items = featureArr;
        this.version = i;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1 to 3 written here must match the cases read in BundleParcelCreator. The
        // value t is handed back to b after the fields are written.
        int t = w6.c_2.a(parcel);
        w6.c_2.e(parcel, 1, this.bundle, false);
        w6.c_2.r(parcel, 2, this.items, flags, false);
        w6.c_2.l(parcel, 3, this.version);
        w6.c_2.b(parcel, t);
    }

    public BundleParcelable() {}
}
