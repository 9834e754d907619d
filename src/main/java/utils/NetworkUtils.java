package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    // true when the active network is connected, and without a Context (a detached fragment):
    // the fragments' loads wait for the network with this, and a detached one's would wait forever
    public boolean netConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return context == null || info != null && info.isConnected();
    }

    // true when the active network is a connected Wi-Fi network
    public boolean WiFi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only Wi-Fi counts. A null context gives false here, unlike in netConnection.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network; both callers check for it.
        return cm.getActiveNetworkInfo();
    }
}
