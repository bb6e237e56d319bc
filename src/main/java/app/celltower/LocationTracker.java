/*
 * Location callback that derives the current speed in km/h from successive fixes and hands it to
 * the owning screen. It shares lastLocation and lastLocationTime with that screen. It then reports
 * the nearest station for every fix and stops the refresh button's spin on the UI thread.
 */
package app.celltower;

import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.solrodex.train.optscroll;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LocationTracker extends com.google.android.gms.location.LocationCallback {
    public final optscroll owner;

    public LocationTracker(optscroll owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        final Location location = locationResult.getLastLocation();
        // The first fix is only stored, with its time; a speed needs a previous location.
        if (owner.lastLocation != null) {
            long timeDiff = System.currentTimeMillis() - owner.lastLocationTime;

            // Fixes within 8000 ms of the stored time report -1.0 and keep the stored location and
            // time. The next real speed therefore spans the whole gap, and timeDiff is always
            // above 8000 when it divides below.
            if (timeDiff <= (1 * 1000) * 8) {
                owner.updateSpeed(-1.0);

            } else {
                double dist = location.distanceTo(owner.lastLocation);
                owner.lastLocationTime = System.currentTimeMillis();
                System.out.println("dist: " + dist + " time: " + timeDiff);
                // metres per millisecond to km/h
                double add = dist * 3600.0 / timeDiff;
                // A km/h value is rounded to one decimal, half up. For example, 200 m over 10000
                // ms gives 200 * 3600 / 10000 = 72.0, and 72.04 becomes 72.0.
                double v = new BigDecimal(add).setScale(
                        1,
                        RoundingMode.HALF_UP).doubleValue();

                owner.updateSpeed(v);
                owner.lastLocation = location;
            }
        } else {
            owner.lastLocation = location;
            owner.lastLocationTime = System.currentTimeMillis();
        }

        // This runs for every result, including the first stored fix and the ones reported as
        // -1.0.
        owner.showLocationStatus(owner.findNearestStation(location.getLatitude(), location.getLongitude()));
        // This stops the spin started by SpinStart once any location result has arrived.
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.fab.clearAnimation();
            }
        });
    }
}
