/*
 * Rebuilds a BundleParcelable from a SafeParcelReader-framed parcel. Field 1 is a Bundle, field 2
 * a typed array of Feature, and field 3 an int. Unknown ids are skipped, and any field that is
 * absent stays null or 0.
 */
package app.parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.Feature;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Returns the position where this object's fields end; the loop below reads up to that point.
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    Feature[] featureArr = null;
    int i = 0;
    Bundle bundle = null;
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      // Fields may arrive in any order, and a repeated id overwrites the earlier value.
      switch (SafeParcelReader.getFieldId(readHeader)) {
        case 1:
          bundle = SafeParcelReader.createBundle(parcel, readHeader);
          break;
        case 2:
          featureArr = SafeParcelReader.createTypedArray(parcel, readHeader, Feature.CREATOR);
          break;
        case 3:
          i = SafeParcelReader.readInt(parcel, readHeader);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, readHeader);
          break;
      }
    }
    // Checks that the read position landed exactly at the object's end, so a field overrunning its
    // length is caught here.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    return new BundleParcelable(bundle, featureArr, i);
  }

  @Override
  public final Object[] newArray(int size) {
    return new BundleParcelable[size];
  }
}
