/*
 * Reaches the settings screen as the main screen's menu does, by building the activity from the
 * intent its settings item started. It then goes from the header list into the General page and
 * flips the notify switch, checking both the widget and the stored boolean.
 */
package teldabex.limitvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() {
        LimitVolumeStart.stopService();
    }

    @Test
    public void settingsShowUpGeneralAndStoreTheNotifySwitch() throws Exception {
        LimitVolumeActivity main = LimitVolumeStart.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // clickMenuItem only records the startActivity; the recorded intent is taken here and the
        // activity is built from it by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        ActionBar actionBar = settings.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(app.getString(R.string.action_settings), actionBar.getTitle());
        ListView headers = settings.getListView();
        assertEquals(app.getString(R.string.pref_header_general),
                ((PreferenceActivity.Header) headers.getItemAtPosition(0)).getTitle(app.getResources()));

        // A click on the first header with no view; idling lets the fragment transaction it queues
        // take effect.
        headers.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pref_header_general), actionBar.getTitle());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        TwoStatePreference notify = (TwoStatePreference) fragment.findPreference("__NOTIFY__");
        assertTrue(notify.isChecked());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The switch is the list's first row; clicking it turns it off and writes false under the
        // same key.
        list.performItemClick(null, 0, 0);

        assertFalse(notify.isChecked());
        // The default of true here proves that false was written, not just left unset.
        assertFalse(PreferenceStore.getBoolean(app, "__NOTIFY__", true));
    }
}
