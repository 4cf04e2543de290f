package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int validateObjectHeader = w6.b_2.w(parcel);
    t6.d_2[] featureArr = null;
    int i = 0;
    Bundle bundle = null;
    // Ids 1 to 3 mirror BundleParcelable.writeToParcel. Unknown ids are skipped, and missing ones
    // leave bundle and items null and version 0.
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = w6.b_2.p(parcel);
      switch (w6.b_2.h(readHeader)) {
        case 1:
          bundle = w6.b_2.a(parcel, readHeader);
          break;
        case 2:
          featureArr = w6.b_2.e(parcel, readHeader, t6.d_2.CREATOR);
          break;
        case 3:
          i = w6.b_2.r(parcel, readHeader);
          break;
        default:
          w6.b_2.v(parcel, readHeader);
          break;
      }
    }
    w6.b_2.g(parcel, validateObjectHeader);
    return new BundleParcelable(bundle, featureArr, i);
  }

  @Override
  public final Object[] newArray(int size) {
    return new BundleParcelable[size];
  }
}
