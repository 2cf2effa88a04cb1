/*
 * Enforces user-set maximums on the ringer stream and on the music stream, with a separate music
 * limit while a wired headset is on. Limits and flags are loaded from PreferenceStore in onCreate
 * and later changed through the public setters, which the activity reaches via the static
 * instance. Each setter applies its limit at once; turning a flag on registers a settings
 * ContentObserver and moves the service to the foreground, and turning the last one off undoes
 * both. On every settings change the observer lowers any stream above its limit and checks again
 * five seconds later, showing a toast when "__NOTIFY__" allows.
 */
package teldabex.limitvolume;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

/**
 * This service allows the UI to fetch a reference to this object. Using this
 * reference, the UI can set the maximum volume levels of media, ringer, and
 * headphones, which the service enforces.
 */
public class VolumeService extends Service {

    /**
     * Limits are in stream volume steps, compared directly with AudioManager.getStreamVolume; the
     * ringer limit applies to STREAM_RING, while the media and headphone limits both apply to
     * STREAM_MUSIC, chosen by wired headset state.
     */
    private int ringerMaxVolume;
    private int mediaMaxVolume;
    private int headphoneMaxVolume;
    private boolean ringerLimited;
    private boolean mediaLimited;
    private boolean headphoneLimited;
    /**
     * Created in onCreate and used by the observer to schedule its delayed re-check.
     */
    private Handler handler;
    /**
     * The one registered observer; registerVolumeObserver unregisters an existing one before
     * creating another, so repeated enable calls do not stack observers.
     */
    private ContentObserver volumeObserver;

    /**
     * Fixed id shared by every foreground notification this service posts.
     */
    private static int notificationId = 2765482;

    /**
     * Guards startForegroundNotification so repeated enable calls post the notification only once.
     */
    private boolean isForeground = false;

    private static final String tag = VolumeService.class.getSimpleName();

    private AudioManager audioManager;
    //Set while the service is running, null otherwise
    private static VolumeService instance;
    private ContentObserver settingsObserver;
    private IBinder binder;

    /**
     * This is our implementation of an observer which is ultimately registered with the OS.
     * If any change to system settings is made, this class' onChange() method is called.
     */
    public class VolumeObserver extends ContentObserver {

        /**
         * The observer's own AudioManager, taken from the context passed in, separate from the
         * service's field.
         */
        private AudioManager audioManager;

        public VolumeObserver(Context c, Handler handler) {
            super(handler);
            this.audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * Returning false means changes caused by this observer itself are not delivered back to
         * it.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        /**
         * Fires for any change under Settings.System and checks both streams whichever setting
         * changed. Example: media limit 10 without a headset, user raises the volume to 13; the
         * first pass sets it back to 10 and the delayed pass reads 10 and leaves it.
         */
        @Override
        public void onChange(boolean selfChange) {
            int currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int currentRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            Log.d(tag, "Media volume now " + currentMediaVolume);
            Log.d(tag, "Ringer volume now " + currentRingVolume);

            //Ensure that we do not exceed our thresholds
            enforceMediaVolume(currentMediaVolume);
            enforceRingerVolume(currentRingVolume);

            //Check the values again after a delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int currentRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

                    //Ensure that we do not exceed our thresholds
                    enforceMediaVolume(currentMediaVolume);
                    enforceRingerVolume(currentRingVolume);
                }
            }, 5000);
        }
    }

    /**
     * The UI can access this method to check whether the VolumeService is running.
     */
    public static VolumeService getInstance() {
        return instance;
    }

    /**
     * Runs the service in the foreground with a notification, unless it
     * already does.
     */
    private void startForegroundNotification() {

        if (!isForeground) {
            //Start foreground process
            Intent notificationIntent = new Intent(this, LimitVolumeActivity.class);

            // Tapping the notification opens LimitVolumeActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_ic_volume_up_black_48dp)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.notification_message))
                    .setContentIntent(pendingIntent)
                    .build();

            // Shows the notification and keeps the service running in the foreground until
            // stopForegroundNotification.
            startForeground(notificationId, notification);

            isForeground = true;
        }
    }

    /**
     * Takes the service out of the foreground and removes its notification.
     */
    private void stopForegroundNotification() {
        isForeground = false;
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Lowers the ring stream only when limiting is on and the volume is strictly above the limit.
     * Example: limit 4, ring at 6, it is set to 4 with the system volume UI and a toast if
     * allowed; ring at 4 is left alone.
     */
    private void enforceRingerVolume(int ringerVolume) {

        if (ringerLimited) {
            //Check that we have not exceeded the threshold
            if (ringerVolume > ringerMaxVolume) {
                //Reset to the threshold set by the user
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringerMaxVolume, AudioManager.FLAG_SHOW_UI);
                String toastMessage = getResources().getString(R.string.ringer_volume_lowered);
                // Read on every correction, so a change made in SettingsActivity takes effect
                // without restarting the service.
                boolean notifyUser = PreferenceStore.getBoolean(getApplicationContext(), "__NOTIFY__", true);
                Log.d(tag, "notifyUser : " + notifyUser);

                //Show toast if option is enabled by user
                if (notifyUser)
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called from onCreate and from each setter that turns a limit on; the observer watches
     * Settings.System and everything below it.
     */
    private void registerVolumeObserver() {
        //Replace the observer registered before, if any
        if (volumeObserver != null)
            unregisterVolumeObserver();
        //Get hold of our volume observer for later use
        volumeObserver = new VolumeObserver(getApplicationContext(), new Handler());
        //Register our new settings observer with the CR
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    /**
     * Picks one limit by headset state: without a wired headset the media limit applies, with one
     * the headphone limit applies. Example: media limit 8, headphone limit 5, volume 7 with a
     * headset: the first branch fails on headset state and the second lowers it to 5; without the
     * headset, 7 is under 8 and stays.
     */
    private void enforceMediaVolume(int mediaVolume) {
        Log.d(tag, "Headset on? " + audioManager.isWiredHeadsetOn() + " isLimitingHeadphone? " + headphoneLimited + " maxHeadphone " + headphoneMaxVolume);

        //Check that we have not exceeded the media threshold
        if (mediaLimited && mediaVolume > mediaMaxVolume && !audioManager.isWiredHeadsetOn()) {
            //Reset to the threshold set by the user
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaMaxVolume, AudioManager.FLAG_SHOW_UI);
            String toastMessage = getResources().getString(R.string.media_volume_lowered);
            boolean notifyUser = PreferenceStore.getBoolean(getApplicationContext(), "__NOTIFY__", true);

            //Show toast if option is enabled by user
            if (notifyUser)
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
        }
        //Otherwise check to see that the headphone limit is not being broken
        else if (headphoneLimited && mediaVolume > headphoneMaxVolume && audioManager.isWiredHeadsetOn()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, headphoneMaxVolume, AudioManager.FLAG_SHOW_UI);
            String toastMessage = getResources().getString(R.string.headphone_volume_lowered);
            boolean notifyUser = PreferenceStore.getBoolean(getApplicationContext(), "__NOTIFY__", true);

            //Show toast if option is enabled by user
            if (notifyUser)
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void unregisterVolumeObserver() {
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
    }

    /**
     * Checks the current ring volume right away, so lowering the limit below the current volume
     * takes effect immediately.
     */
    public void setRingerMaxVolume(int ringerMaxVolume) {
        this.ringerMaxVolume = ringerMaxVolume;
        int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        enforceRingerVolume(ringVolume);
    }

    /**
     * Stores the flag, enforces it on the current volume, then manages the observer and foreground
     * state. Turning it off stops both only when media and headphone limits are also off, since
     * one observer and one notification serve all three limits.
     */
    public void setRingerLimited(boolean ringerLimited) {
        this.ringerLimited = ringerLimited;

        int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        enforceRingerVolume(ringVolume);

        if (ringerLimited) {
            registerVolumeObserver();
            startForegroundNotification();
        } else if (!mediaLimited && !headphoneLimited) {
            unregisterVolumeObserver();
            stopForegroundNotification();
        }
    }

    /**
     * Checks the current music volume right away, so a lower media limit applies immediately when
     * no headset is on.
     */
    public void setMediaMaxVolume(int mediaMaxVolume) {
        this.mediaMaxVolume = mediaMaxVolume;
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        enforceMediaVolume(currentVolume);
    }

    /**
     * Same pattern as setRingerLimited, with the media flag and the music stream; the shutdown
     * needs ringer and headphone limits off too.
     */
    public void setMediaLimited(boolean mediaLimited) {
        this.mediaLimited = mediaLimited;

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        enforceMediaVolume(currentVolume);

        if (mediaLimited) {
            registerVolumeObserver();
            startForegroundNotification();
        } else if (!ringerLimited && !headphoneLimited) {
            unregisterVolumeObserver();
            stopForegroundNotification();
        }
    }

    /**
     * Checks the music stream, since the headphone limit shares it; the new limit applies
     * immediately only while a wired headset is on.
     */
    public void setHeadphoneMaxVolume(int headphoneMaxVolume) {
        this.headphoneMaxVolume = headphoneMaxVolume;
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        enforceMediaVolume(currentVolume);
    }

    /**
     * Same pattern as setRingerLimited, with the headphone flag; the shutdown needs ringer and
     * media limits off too.
     */
    public void setHeadphoneLimited(boolean headphoneLimited) {
        this.headphoneLimited = headphoneLimited;

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        enforceMediaVolume(currentVolume);

        if (headphoneLimited) {
            registerVolumeObserver();
            startForegroundNotification();
        } else if (!ringerLimited && !mediaLimited) {
            unregisterVolumeObserver();
            stopForegroundNotification();
        }
    }

    /**
     * Returns the binder of this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The activity reaches the service through getInstance rather than by binding.
        return binder;
    }

    /**
     * When the service is created, it loads the saved limits, creates a handler for
     * runnables and, if any volume is limited, registers a ContentObserver with the OS
     * to be notified of any system settings change and starts in the foreground.
     */
    @Override
    public void onCreate() {
        Log.d(tag, "VolumeService started");

        //Find out which volume options are limited
        mediaLimited = PreferenceStore.getString(getApplicationContext(), "__MEDIA_VOLUME_FLAG__", "no").equals("yes");
        ringerLimited = PreferenceStore.getString(getApplicationContext(), "__RINGER_VOLUME_FLAG__", "no").equals("yes");
        headphoneLimited = PreferenceStore.getString(getApplicationContext(), "__HEADPHONE_VOLUME_FLAG__", "no").equals("yes");

        //Find out the maximum volumes set by the user
        mediaMaxVolume = Integer.parseInt(PreferenceStore.getString(getApplicationContext(), "__MEDIA_VOLUME__", "15"));
        ringerMaxVolume = Integer.parseInt(PreferenceStore.getString(getApplicationContext(), "__RINGER_VOLUME__", "7"));
        headphoneMaxVolume = Integer.parseInt(PreferenceStore.getString(getApplicationContext(), "__HEADPHONE_VOLUME__", "15"));

        //If any volume is limited, set up the observer
        if (mediaLimited || ringerLimited || headphoneLimited) {
            registerVolumeObserver();
        }

        // Fetched before any of the checks below read stream volumes.
        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        //Get hold of a reference to ourself
        instance = this;

        //Setup the handler for later use with delayed runnables
        handler = new Handler();

        // onCreate does its own first check instead of calling the enforce methods; the media and
        // headphone checks are separate ifs, but their opposite headset conditions let at most one
        // of them apply.
        int currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int currentRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        Log.d(tag, "Media volume now " + currentMediaVolume);
        Log.d(tag, "Ringer volume now " + currentRingVolume);
        // Read once and used for all three checks below.
        boolean notifyUser = PreferenceStore.getBoolean(getApplicationContext(), "__NOTIFY__", true);

        //If media is limited, check volume and limit
        if (mediaLimited && currentMediaVolume > mediaMaxVolume && !audioManager.isWiredHeadsetOn()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaMaxVolume, AudioManager.FLAG_SHOW_UI);
            String message = getResources().getString(R.string.media_volume_lowered);
            if (notifyUser)
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        //If ringer is limited, check ringer volume
        if (ringerLimited && currentRingVolume > ringerMaxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringerMaxVolume, AudioManager.FLAG_SHOW_UI);
            String message = getResources().getString(R.string.ringer_volume_lowered);
            if (notifyUser)
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        //If headphones are limited, check their volume
        if (headphoneLimited && currentMediaVolume > headphoneMaxVolume && audioManager.isWiredHeadsetOn()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, headphoneMaxVolume, AudioManager.FLAG_SHOW_UI);
            String message = getResources().getString(R.string.headphone_volume_lowered);
            if (notifyUser)
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        // Goes to the foreground only when at least one limit is on, matching what the setters do.
        if (headphoneLimited || mediaLimited || ringerLimited)
            startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the observer so settings changes stop reaching a destroyed service.
        if (volumeObserver != null)
            getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);

        Log.d(tag, "VolumeService destroyed");
        // Clearing the instance makes the activity's lookup see no service and start a new one
        // when needed.
        instance = null;
    }
}
