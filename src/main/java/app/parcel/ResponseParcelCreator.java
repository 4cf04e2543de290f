/*
 * Reads a framed parcel into a ResponseParcel. It takes an int status (field 1), an IBinder (field
 * 2), a ConnectionResult (field 3) and two booleans (fields 4 and 5). Each field is read through
 * SafeParcelReader by its id, and newArray supplies typed arrays of ResponseParcel.
 */
package app.parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.ConnectionResult;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResponseParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Returns the end position of this object's fields, which the loop and ensureAtEnd both use.
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    int status = 0;
    IBinder iBinder = null;
    ConnectionResult consentOptions = null;
    boolean resolving = false;
    boolean showing = false;
    // Reads tagged fields up to the end position returned by validateObjectHeader. Fields may arrive in any order,
    // unknown ids are skipped, and absent fields keep the defaults set above.
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(readHeader)) {
        case 1:
          status = SafeParcelReader.readInt(parcel, readHeader);
          break;
        case 2:
          iBinder = SafeParcelReader.readIBinder(parcel, readHeader);
          break;
        case 3:
          consentOptions = SafeParcelReader.createParcelable(parcel, readHeader, ConnectionResult.CREATOR);
          break;
        case 4:
          resolving = SafeParcelReader.readBoolean(parcel, readHeader);
          break;
        case 5:
          showing = SafeParcelReader.readBoolean(parcel, readHeader);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, readHeader);
          break;
      }
    }
    // Checks that reading stopped exactly at the object's end, so a field that overran its stated
    // length is caught here.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    // The values are passed in field-id order 1 to 5. Fields that were absent arrive as 0, null or
    // false.
    return new ResponseParcel(status, iBinder, consentOptions, resolving, showing);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ResponseParcel[size];
  }
}
