// The device's part: a device with Play services installed (Robolectric has none).
package com.elsario;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServicesOnDevice {
  @Implementation
  protected int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
