/*
 * Starts VolumeService whenever a registered broadcast arrives, so the saved volume limits are
 * loaded and enforced again without any user action.
 */
package teldabex.limitvolume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //Start the volume service
        Intent serviceIntent = new Intent(context, VolumeService.class);
        context.startService(serviceIntent);
    }
}
