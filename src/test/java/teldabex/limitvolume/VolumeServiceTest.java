/*
 * Tests VolumeService on its own: through its setters, through the limits and flags it reads from
 * preferences when created, through a change notice on system settings, and through the boot
 * broadcast. Each test checks the stream volume that AudioManager ends up with. Services built
 * here run only onCreate, and the static instance is cleared after each test.
 */
package teldabex.limitvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The limits that VolumeService enforces, from boot to its end. */
@RunWith(RobolectricTestRunner.class)
public class VolumeServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @After
    public void stopService() {
        LimitVolumeStart.stopService();
    }

    private VolumeService startService() {
        return Robolectric.buildService(VolumeService.class).create().get();
    }

    @Test
    public void mediaLimitHoldsOnSpeakerAndHeadphoneLimitInHeadset() {
        VolumeService service = startService();
        service.setMediaMaxVolume(5);
        service.setHeadphoneMaxVolume(9);
        service.setMediaLimited(true);
        service.setHeadphoneLimited(true);

        audioManager.setWiredHeadsetOn(true);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        // Calling a setter re-checks the volume: with the headset on, music at 12 goes down to the
        // headphone limit of 9, not the media limit of 5.
        service.setMediaMaxVolume(5);
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        audioManager.setWiredHeadsetOn(false);
        // With the headset off, the same re-check applies the media limit, taking 9 down to 5.
        service.setHeadphoneMaxVolume(9);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void toastOnlyWhileNotifyIsOn() {
        VolumeService service = startService();
        service.setRingerMaxVolume(3);
        // Notify is off before the volume rises, so turning the limit on lowers 6 to 3 with no
        // toast at all.
        PreferenceStore.putBoolean(app, "__NOTIFY__", false);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        service.setRingerLimited(true);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertNull(ShadowToast.getLatestToast());

        PreferenceStore.putBoolean(app, "__NOTIFY__", true);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        // Setting the same maximum again re-checks the volume; 6 drops to 3 again and, with notify
        // on, the toast appears.
        service.setRingerMaxVolume(3);
        assertEquals(app.getString(R.string.ringer_volume_lowered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeChangeIsPutBackAndCheckedAgainAfterFiveSeconds() {
        PreferenceStore.putString(app, "__RINGER_VOLUME_FLAG__", "yes");
        PreferenceStore.putString(app, "__RINGER_VOLUME__", "2");
        startService();

        audioManager.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        // Sends the settings change notice that a volume change would; idling runs the service's
        // observer, which puts the ring volume back to 2.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_RING));

        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // No notice is sent this time: only moving the main looper 5 seconds on brings 5 back to
        // 2, so a delayed check catches changes that send no notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void bootStartsServiceWithSavedLimitsInForeground() throws Exception {
        PreferenceStore.putString(app, "__RINGER_VOLUME_FLAG__", "yes");
        PreferenceStore.putString(app, "__RINGER_VOLUME__", "2");
        PreferenceStore.putString(app, "__MEDIA_VOLUME_FLAG__", "yes");
        PreferenceStore.putString(app, "__MEDIA_VOLUME__", "4");
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        audioManager.setWiredHeadsetOn(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the boot broadcast; its receiver's startService is only recorded, and
        // the next call creates the service.
        shadowOf(Looper.getMainLooper()).idle();
        LimitVolumeStart.startRequestedServices();

        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        // With the headset on, music falls under the headphone limit, which is off, so 10 stays
        // despite the media limit of 4.
        assertEquals(10, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification notification = shadowOf(VolumeService.getInstance()).getLastForegroundNotification();
        // The foreground notification opens the main activity when tapped.
        assertEquals(LimitVolumeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void destroyStopsWatchingVolumeChanges() {
        VolumeService service = startService();
        service.setRingerLimited(true);
        service.setMediaLimited(true);

        service.onDestroy();

        // onDestroy unregisters every observer on system settings and clears the static instance.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        assertNull(VolumeService.getInstance());
    }
}
