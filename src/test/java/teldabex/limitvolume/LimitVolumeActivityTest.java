/*
 * Robolectric tests of the main screen as a user drives it: preferences and AudioManager volumes
 * set before LimitVolumeStart.launch act as saved state, and then clicks, touch events and dialog
 * buttons drive the activity. Checks read back the stored preference strings, the stream volumes,
 * the latest toast and the running VolumeService's foreground notification. Flags are stored as
 * the strings yes and no, and limits as decimal text. Each test ends the static service so the
 * next one starts with none.
 */
package teldabex.limitvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, as a user drives it, with the service that it starts. */
@RunWith(RobolectricTestRunner.class)
public class LimitVolumeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's AudioManager; the stream volumes set on it before launch are what the app
     * finds and lowers.
     */
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @After
    public void stopService() {
        // VolumeService keeps a static instance, so it is ended after every test.
        LimitVolumeStart.stopService();
    }

    @Test
    public void mainScreenShowsSavedStateAndStartsService() throws Exception {
        PreferenceStore.putString(app, "__RINGER_VOLUME_FLAG__", "yes");
        PreferenceStore.putString(app, "__RINGER_VOLUME__", "3");
        PreferenceStore.putString(app, "__LOCKED__", "yes");

        LimitVolumeActivity activity = LimitVolumeStart.launch();

        assertNotNull(activity.getSupportActionBar());
        // Runs posted main-thread work so the toolbar menu is filled before its items are read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(activity.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle());
        assertEquals(activity.getString(R.string.action_iap), menu.findItem(R.id.action_iap).getTitle());
        assertTrue(((CheckBox) activity.findViewById(R.id.ringer_checkbox)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.media_checkbox)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.headphone_checkbox)).isChecked());
        // With 3 saved, the ringer bar shows 3 of 7; media and headphone have nothing saved and
        // sit at their maximum, 15 of 15.
        assertBar(activity, R.id.ringer_seek_bar, 3, 7);
        assertBar(activity, R.id.media_seek_bar, 15, 15);
        assertBar(activity, R.id.headphone_seek_bar, 15, 15);
        assertIcon(activity, R.drawable.ic_lock_white_24dp);
        assertTrue(activity.findViewById(R.id.adView).isShown());
        assertNotNull(VolumeService.getInstance());
    }

    @Test
    public void ringerBoxLimitsRingerInForeground() throws Exception {
        PreferenceStore.putString(app, "__RINGER_VOLUME__", "4");
        // The volume starts above the saved limit, 7 against 4, so checking the box has to lower
        // it.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
        LimitVolumeActivity activity = LimitVolumeStart.launch();

        activity.findViewById(R.id.ringer_checkbox).performClick();

        assertEquals("yes", PreferenceStore.getString(app, "__RINGER_VOLUME_FLAG__", "no"));
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(app.getString(R.string.ringer_volume_lowered), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(VolumeService.getInstance()).getLastForegroundNotification());

        // A second click unchecks the box, stores no and takes the service out of the foreground.
        activity.findViewById(R.id.ringer_checkbox).performClick();

        assertEquals("no", PreferenceStore.getString(app, "__RINGER_VOLUME_FLAG__", "yes"));
        assertTrue(shadowOf(VolumeService.getInstance()).isForegroundStopped());
    }

    @Test
    public void mediaBoxLimitsMusicOnSpeaker() throws Exception {
        PreferenceStore.putString(app, "__MEDIA_VOLUME__", "6");
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        LimitVolumeActivity activity = LimitVolumeStart.launch();

        activity.findViewById(R.id.media_checkbox).performClick();

        assertEquals("yes", PreferenceStore.getString(app, "__MEDIA_VOLUME_FLAG__", "no"));
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(app.getString(R.string.media_volume_lowered), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(VolumeService.getInstance()).getLastForegroundNotification());
    }

    @Test
    public void headphoneBoxLimitsMusicInHeadset() throws Exception {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        // With a wired headset on, the music stream falls under the headphone limit instead of the
        // media one.
        audioManager.setWiredHeadsetOn(true);
        LimitVolumeActivity activity = LimitVolumeStart.launch();

        activity.findViewById(R.id.headphone_checkbox).performClick();
        assertEquals("yes", PreferenceStore.getString(app, "__HEADPHONE_VOLUME_FLAG__", "no"));
        // Nothing is saved for headphones, so the limit is the bar's 15 and 12 is left alone.
        assertEquals(12, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Dragging to 8 moves the limit below the current 12, which lowers the volume.
        drag((SeekBar) activity.findViewById(R.id.headphone_seek_bar), 8);
        assertEquals(8, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(app.getString(R.string.headphone_volume_lowered), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(VolumeService.getInstance()).getLastForegroundNotification());
    }

    @Test
    public void seekBarsSaveTheirMaximumAndServiceAppliesIt() throws Exception {
        PreferenceStore.putString(app, "__RINGER_VOLUME_FLAG__", "yes");
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
        LimitVolumeActivity activity = LimitVolumeStart.launch();

        // With the ringer flag already yes, dragging the ringer bar to 2 both saves the limit and
        // pulls the ring volume down from 7.
        drag((SeekBar) activity.findViewById(R.id.ringer_seek_bar), 2);
        drag((SeekBar) activity.findViewById(R.id.media_seek_bar), 10);
        drag((SeekBar) activity.findViewById(R.id.headphone_seek_bar), 5);

        assertEquals("2", PreferenceStore.getString(app, "__RINGER_VOLUME__", ""));
        assertEquals("10", PreferenceStore.getString(app, "__MEDIA_VOLUME__", ""));
        assertEquals("5", PreferenceStore.getString(app, "__HEADPHONE_VOLUME__", ""));
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void pinLocksBoxesAndBarsUntilTheRightPin() throws Exception {
        LimitVolumeActivity activity = LimitVolumeStart.launch();

        // With no PIN stored, the dialog asks to set one; entering 1234 stores it and locks the
        // screen.
        enterPin(activity, "1234", R.string.set_pin);
        assertIcon(activity, R.drawable.ic_lock_white_24dp);
        assertEquals("1234", PreferenceStore.getString(app, "__PIN__", ""));

        CheckBox box = (CheckBox) activity.findViewById(R.id.media_checkbox);
        // While the screen is locked, the click and the drag are both refused: the box stays
        // unchecked and nothing is saved.
        box.performClick();
        drag((SeekBar) activity.findViewById(R.id.ringer_seek_bar), 1);
        assertFalse(box.isChecked());
        assertEquals("no", PreferenceStore.getString(app, "__MEDIA_VOLUME_FLAG__", "no"));
        // 7 is the ringer bar's starting position with nothing saved, so the drag to 1 did not
        // move it.
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.ringer_seek_bar)).getProgress());
        assertEquals("", PreferenceStore.getString(app, "__RINGER_VOLUME__", ""));

        // A PIN is stored now, so the dialog asks to enter it; a wrong one leaves the lock on.
        enterPin(activity, "9999", R.string.enter_pin);
        assertEquals("yes", PreferenceStore.getString(app, "__LOCKED__", ""));
        enterPin(activity, "1234", R.string.enter_pin);
        assertEquals("no", PreferenceStore.getString(app, "__LOCKED__", ""));
        assertIcon(activity, R.drawable.ic_lock_open_white_24dp);
    }

    @Test
    public void emptyPinDoesNotLock() throws Exception {
        LimitVolumeActivity activity = LimitVolumeStart.launch();

        enterPin(activity, "", R.string.set_pin);

        // No code stores none, so reading it back proves the lock flag was never written.
        assertEquals("none", PreferenceStore.getString(app, "__LOCKED__", "none"));
        assertIcon(activity, R.drawable.ic_lock_open_white_24dp);
    }

    @Test
    public void removeAdsStartsBuyIntentAndNoAdsPurchaseHidesBanner() throws Exception {
        LimitVolumeActivity activity = LimitVolumeStart.launch();

        shadowOf(activity).clickMenuItem(R.id.action_iap);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Robolectric records startIntentSenderForResult instead of running it, so the request
        // code and sender can be read back.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        assertNotNull(request.intentSender);

        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"no_ads\"}"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void badOrMissingPurchaseDataKeepsBanner() throws Exception {
        LimitVolumeActivity activity = LimitVolumeStart.launch();

        // Cancel, a missing extra, text that is not JSON and another product each leave the
        // banner, and none of them throws.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other\"}"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Opens the PIN dialog from the floating button, checks its title to tell setting from
     * entering, types the PIN and confirms.
     */
    private static void enterPin(Activity activity, String pin, int title) {
        activity.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(title), dialog.getTitleView().getText().toString());
        dialog.getInputEditText().setText(pin);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void drag(SeekBar bar, int progress) {
        // This is the x on the track for the wanted progress. With left and right padding 10,
        // width 220 and max 10, progress 5 gives 10 + 200 * 5 / 10 = 110. The product is formed in
        // int before the float division.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point set the progress as if from the user and run the
        // start and stop tracking callbacks, whichever ones the activity listens to.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private static void assertBar(Activity activity, int id, int progress, int max) {
        SeekBar bar = (SeekBar) activity.findViewById(id);
        assertEquals(max, bar.getMax());
        assertEquals(progress, bar.getProgress());
    }

    private static void assertIcon(Activity activity, int drawable) {
        // Robolectric's drawable shadow records the resource the drawable was loaded from, so the
        // icon is compared by resource id rather than by pixels.
        assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId());
    }
}
