/*
 * Robolectric checks of a fresh launch of MainActivity. The main fragment must come up with its
 * five small panels shown, the compass in its child slot and the progress bar visible. A full
 * pause, stop and destroy must leave no task waiting on the main looper.
 */
package com.ixranix.khaledhabbachi.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.ixranix.khaledhabbachi.gpsstatus.fragment.CompassFragment;
import com.ixranix.khaledhabbachi.gpsstatus.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsMainFragmentWithItsPanelsAndTheCompass() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        Fragment main = activity.getFragmentManager().findFragmentById(R.id.id_Fragment);
        assertTrue(main instanceof MainFragment);
        for (int id : new int[]{R.id.compasspetit, R.id.gpsstatuspetit, R.id.gpsspeedpetit, R.id.map, R.id.btnweather}) {
            assertTrue(main.getView().findViewById(id).isShown());
        }
        assertTrue(main.getChildFragmentManager().findFragmentById(R.id.fr1) instanceof CompassFragment);
        // The bar is still visible because no fix has been fed yet; LocationTest expects it gone
        // once a fix arrives.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.layout_progressBar).getVisibility());
    }

    @Test
    public void nothingStaysQueuedOnceTheActivityIsDestroyed() {
        Device.prepare(true);
        ActivityController<MainActivity> controller = Device.launch();
        controller.pause().stop().destroy();
        Device.idle();
        // Robolectric reports Duration.ZERO when the main looper has no scheduled task, so any
        // delayed runnable the activity leaves behind fails this.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
