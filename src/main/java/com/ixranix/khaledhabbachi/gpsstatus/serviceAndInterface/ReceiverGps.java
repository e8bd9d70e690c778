package com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Refreshes the GPS assistance (A-GPS) data through the GPS provider's extra commands.
 */
public final class ReceiverGps {

    /**
     * deleteAidingData clears the stored assistance data (a cold start); injectXtra downloads the
     * XTRA orbit data and the time again.
     */
    public static void refreshAgps(Context context, boolean deleteAidingData, boolean injectXtra) {
        // sendExtraCommand requires the ACCESS_LOCATION_EXTRA_COMMANDS permission.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (deleteAidingData) {
            // The delete command is sent with null extras.
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
        }
        if (injectXtra) {
            // One empty bundle is reused for both injection commands.
            Bundle bundle = new Bundle();
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);
        }
    }
}
