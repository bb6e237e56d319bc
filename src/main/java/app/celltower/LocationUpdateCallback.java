/*
 * Location callback that turns successive fixes into a ground speed, then finds and shows the
 * nearest station. The first fix only seeds the screen's lastLocation and lastFixTime. A later fix
 * yields a speed only when more than 8 seconds have passed; otherwise it reports -1.0 and keeps
 * the stored fix. Every fix, with or without a speed, drives the nearest-station lookup and clears
 * the fab animation on the UI thread.
 */
package app.celltower;

import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.solrodex.train.oldoptscroll;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LocationUpdateCallback extends com.google.android.gms.location.LocationCallback {

  public final oldoptscroll activity;

  public LocationUpdateCallback(oldoptscroll activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onLocationResult(LocationResult result) {
    Location l = result.getLastLocation();
    if (activity.lastLocation != null) {

      final long curTime = System.currentTimeMillis();

      long time = curTime - activity.lastFixTime;

      // Only compute a speed when more than 8 seconds passed since the last fix
      if (time > 8000) {
        double dist = l.distanceTo(activity.lastLocation);
        activity.lastFixTime = System.currentTimeMillis();
        System.out.println("dist: " + dist + " time: " + time);
        // Metres over milliseconds times 3600 gives km/h: 100 m over 10000 ms is 100 * 3600 /
        // 10000 = 36.0, then rounded half-up to one decimal.
        double d = dist * 3600 / time;
        double speedG = new BigDecimal(d).setScale(1, RoundingMode.HALF_UP).doubleValue();
        activity.updateSpeed(speedG);
        activity.lastLocation = l;
      } else {
        activity.updateSpeed(-1.0);
      }
    } else {
      activity.lastLocation = l;
      activity.lastFixTime = System.currentTimeMillis();
    }

    String[] sta = activity.findNearestStation(l.getLatitude(), l.getLongitude());
    activity.showNearest(sta);

    activity.runOnUiThread(new Runnable() {
      public void run() {
        activity.fab.clearAnimation();
      }
    });
  }

}
