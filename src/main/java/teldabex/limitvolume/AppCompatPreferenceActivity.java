/*
 * Gives a platform PreferenceActivity the AppCompat action bar by passing its lifecycle, layout
 * and title calls to one AppCompatDelegate, made on first use.
 */
package teldabex.limitvolume;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A {@link PreferenceActivity} that hands its window to an {@link AppCompatDelegate},
 * so that it has the AppCompat action bar.
 */
public class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate must come before super.onCreate, so views
        // inflated afterwards come through AppCompat.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after super.onPostCreate, once the platform has finished its own setup.
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Created with no callback and kept, so every call reaches the same delegate.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
