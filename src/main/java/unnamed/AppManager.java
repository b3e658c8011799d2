/*
 * Tracks opened activities in a static weak-keyed set, so an entry drops out once its activity is
 * garbage-collected. It also reports connectivity from the ConnectivityManager's active network.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the open screens and tells whether the network is up.
 */
public class AppManager {
    private static final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network counts as offline, and so does a network that is not yet
        // connected.
        return info != null && info.isConnected();
    }
}
