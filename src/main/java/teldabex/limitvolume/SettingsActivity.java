/*
 * Shows the app's settings as preference headers loaded from a resource, in one pane on phones and
 * two panes on extra-large screens. The only bound preference is "__NOTIFY__" in
 * GeneralPreferenceFragment; its listener copies every new boolean into PreferenceStore, where
 * VolumeService reads it before showing a toast. Binding reads the current value from the default
 * shared preferences, defaulting to true, and passes it through the same listener at once, so the
 * store matches the screen before the user changes anything.
 */
package teldabex.limitvolume;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import java.util.List;

/**
 * A {@link AppCompatPreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    private final static String tag = SettingsActivity.class.getSimpleName();

    /**
     * A preference value change listener that stores the preference's new
     * boolean value under the preference's key.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // The cast holds only for preferences with boolean values, such as a check box; a
            // preference with another value type would throw here.
            boolean booleanValue = (boolean) newValue;

            Log.d(tag, "StringValue : " + booleanValue + " and key : " + preference.getKey());

            //Save the new value
            PreferenceStore.putBoolean(preference.getContext(), preference.getKey(), booleanValue);

            // Returning true lets the framework also save the new value in its own shared
            // preferences.
            return true;
        }
    };

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits out of screenLayout; XLARGE is the largest size constant, so the
        // comparison matches only extra-large screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Attaches the change listener to a preference and calls it right away
     * with the preference's current value.
     *
     * @see #preferenceChangeListener
     */
    private static void bindPreferenceListener(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        Context context = preference.getContext();

        // The true default matches the default VolumeService uses when reading "__NOTIFY__".
        boolean preferenceBool = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preference.getKey(), true);

        // Trigger the listener immediately with the preference's
        // current value.
        preferenceChangeListener.onPreferenceChange(preference, preferenceBool);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    /**
     * Set up the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on extra-large screens; smaller screens show headers and
        // settings one at a time.
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be opened by name through this activity's intent;
        // any other name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setHasOptionsMenu is needed for this fragment's onOptionsItemSelected to receive the
            // Up button.
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // Store changes of the notification preference
            bindPreferenceListener(findPreference("__NOTIFY__"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up inside the fragment pops back to the header list instead of leaving the
                // activity.
                getFragmentManager().popBackStack();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
