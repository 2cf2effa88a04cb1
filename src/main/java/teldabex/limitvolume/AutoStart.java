/*
 * Receives any broadcast it is registered for and starts VolumeService, so the saved volume limits
 * are enforced without opening the activity.
 */
package teldabex.limitvolume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, VolumeService.class);
        context.startService(serviceIntent);
    }
}
