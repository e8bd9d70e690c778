/*
 * Performs one geocoding lookup per intent, either from a place name to an address or from
 * latitude and longitude to an address, chosen by the fetch type extra. Each lookup asks for at
 * most one match. The outcome goes to the ResultReceiver carried in the intent: a failure code
 * with an error message, or a success code with the address lines joined by the system line
 * separator together with the Address itself. All extra keys and result codes come from
 * MainActivity.state.
 */
package com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass that looks up an address by name or by
 * coordinates on a separate handler thread and sends the result back
 * through a {@link ResultReceiver}.
 */
public final class GeocodeAddressIntentService extends IntentService {
    /**
     * Read again from each intent in onHandleIntent and used by deliverResult, so it must be set
     * before any result is sent.
     */
    protected ResultReceiver resultReceiver;

    /**
     * Creates the IntentService; the name is used for naming the worker thread.
     */
    public GeocodeAddressIntentService() {
        super("GeocodeAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Locale locale = Locale.getDefault();
        // In a right-to-left layout, the Arabic locale is used instead of the device default.
        if(MainActivity.state.getRightToLeft())locale=new Locale("ar");
        Geocoder geocoder = new Geocoder(this, locale);
        // Stays empty when no exception occurred; the check below uses this to tell "no match"
        // apart from a failed lookup.
        String errorMessage = "";

        List<Address> addresses = null;

        assert intent != null;
        // A missing extra gives 0, which matches neither type unless a state constant equals 0,
        // and then leads to "Unknown Type".
        int fetchType=intent.getIntExtra(MainActivity.state.getFetchTypeExtra(),0);
        if(fetchType==MainActivity.state.getFetchTypeLocation()) {
            String name = intent.getStringExtra(MainActivity.state.getNameExtra());
            try {
                addresses = geocoder.getFromLocationName(name,
                        1);
            } catch (IOException e) {
                errorMessage = "Service not available";
            }
        }else if(fetchType==MainActivity.state.getFetchTypeAddress()) {
            // Missing coordinates default to 0, so the lookup runs for latitude 0, longitude 0
            // instead of failing.
            double latitude = intent.getDoubleExtra(MainActivity.state.getLatitudeExtra(), 0);
            double longitude = intent.getDoubleExtra(MainActivity.state.getLongitudeExtra(), 0);
            try {
                addresses = geocoder.getFromLocation(latitude, longitude,
                        1);
            } catch (IOException ioException) {
                errorMessage = "Service Not Available";
            } catch (IllegalArgumentException illegalArgumentException) {
                errorMessage = "Invalid Latitude or Longitude Used";
            }
        }else{
            errorMessage="Unknown Type";
        }
        // The receiver is read after the lookup but before either deliverResult call that needs
        // it.
        resultReceiver = intent.getParcelableExtra(MainActivity.state.getReceiverAction());
        // Example: a name with no match returns an empty list and no exception, so errorMessage is
        // still empty and the failure carries "Not Found"; an IOException instead sends "Service
        // not available".
        if ( addresses == null || addresses.size()==0) {
            if (errorMessage.isEmpty()) {
                errorMessage = "Not Found";
            }
            deliverResult(MainActivity.state.getFailureResult(), errorMessage,null);
        } else {
            // Only one address can come back, because each lookup above requests a single result.
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();

            // getMaxAddressLineIndex() is the index of the last line, not the line count
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }

            // Example: the lines "12 Main St" and "Springfield" become one string with the
            // platform line separator between them.
            deliverResult(MainActivity.state.getSuccessResult(),TextUtils.join(System.getProperty("line.separator"),
                    addressFragments),address);

        }
    }
    /**
     * On failure address is null, so the bundle holds a null Address under the address key next to
     * the message.
     */
    private void deliverResult(int resultCode, String message,Address address) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(MainActivity.state.getResultAddressKey(),address);
        bundle.putString(MainActivity.state.getResultDataKey(), message);
        resultReceiver.send(resultCode, bundle);
    }
}
