package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ResponseParcel from field ids 1 to 5: status, binder, consent options, resolving,
 * showing.
 */
public final class ResponseParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int validateObjectHeader = w6.b_2.w(parcel);
    int status = 0;
    IBinder iBinder = null;
    t6.b_2 consentOptions = null;
    boolean resolving = false;
    boolean showing = false;
    // Reads tagged fields up to the end position returned by w. Fields may arrive in any order,
    // unknown ids are skipped, and absent fields keep the defaults set above.
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = w6.b_2.p(parcel);
      switch (w6.b_2.h(readHeader)) {
        case 1:
          status = w6.b_2.r(parcel, readHeader);
          break;
        case 2:
          iBinder = w6.b_2.q(parcel, readHeader);
          break;
        case 3:
          consentOptions = w6.b_2.b(parcel, readHeader, t6.b_2.CREATOR);
          break;
        case 4:
          resolving = w6.b_2.i(parcel, readHeader);
          break;
        case 5:
          showing = w6.b_2.i(parcel, readHeader);
          break;
        default:
          w6.b_2.v(parcel, readHeader);
          break;
      }
    }
    w6.b_2.g(parcel, validateObjectHeader);
    return new ResponseParcel(status, iBinder, consentOptions, resolving, showing);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ResponseParcel[size];
  }
}
