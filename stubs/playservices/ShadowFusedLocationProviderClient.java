// Stand-in for Play services' fused location on the phone stand-in (Robolectric), where Play
// services are absent: a shadow of play-services-location 20.0.0's FusedLocationProviderClient that
// hands on the fixes of the phone's GPS provider (LocationManager) to the callback.
package playservices;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    private Context context;
    /** The GPS listener of each callback's request. */
    private static final Map<LocationCallback, LocationListener> requests = new ConcurrentHashMap<>();

    @Implementation
    protected void __constructor__(Activity activity) {
        context = activity;
    }

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    /**
     * Each GPS fix goes to the callback on the looper, until the request's number of updates. A
     * callback that asks again replaces its request, as in Play services.
     */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            int left = request.getNumUpdates();

            @Override
            public void onLocationChanged(Location location) {
                if (--left <= 0) {
                    manager.removeUpdates(this);
                    requests.remove(callback, this);
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        requests.put(callback, listener);
        // Only GPS fixes reach the callback here, and the request's priority is ignored. Play
        // services choose and fuse several sources by that priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener, looper);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = requests.remove(callback);
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
