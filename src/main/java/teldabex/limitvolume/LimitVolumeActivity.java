/*
 * Shows the screen where the user turns ringer, media and headphone volume limits on or off and
 * sets each limit on a seek bar. Every change is first saved in PreferenceStore as a string and
 * then pushed to the running VolumeService, which is fetched through its static instance and
 * started if absent; the service reads the same keys when it starts. A PIN entered through a
 * dialog sets the shared locked flag, and while it is set every checkbox and seek bar handler
 * undoes the user's change instead of saving it. The activity also binds to the in-app billing
 * service to sell an ad-removal product and hides the ad view once a purchase result names it.
 */
package teldabex.limitvolume;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import teldabex.limitvolume.billing.BillingManager;
import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class LimitVolumeActivity extends AppCompatActivity {
    private static final String tag = LimitVolumeActivity.class.getSimpleName();

    private AdView adView;
    /**
     * Loaded from the "__ADS__" boolean in onCreate, defaulting to true, and set to false when a
     * no_ads purchase result arrives.
     */
    private boolean adsEnabled = false;
    private FloatingActionButton lockFab;
    /**
     * True while the PIN lock is on; loaded from "__LOCKED__" in onCreate and toggled only by the
     * PIN dialog. Every control handler checks it to decide whether to revert the user's change.
     */
    private boolean locked;
    /**
     * Set by billingConnection when the bind from onCreate completes and cleared on disconnect;
     * onDestroy checks it to decide whether to unbind.
     */
    IInAppBillingService billingService;
    private CheckBox ringerCheckBox;
    private SeekBar ringerSeekBar;
    private CheckBox mediaCheckBox;
    private CheckBox headphoneCheckBox;
    private SeekBar mediaSeekBar;
    private SeekBar headphoneSeekBar;
    private Menu menu;

    /**
     * Asks the user to confirm the ad-removal purchase; only the positive button goes on to
     * launchPurchase, while the negative button or dismissing does nothing.
     */
    private void showPurchaseDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.iap_title)
                .content(R.string.iap_content)
                .positiveText(R.string.agree)
                .negativeText(R.string.disagree)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        launchPurchase();
                    }
                });
        builder.show();
    }

    /**
     * Requests a buy intent for the "no_ads" in-app product with billing API version 3 and starts
     * the returned sender. The result comes back to onActivityResult under request code 1001, so
     * the two codes must stay matched. Remote and send failures are only logged, so the user sees
     * no error.
     */
    private void launchPurchase()
    {
        try {
            Bundle bundle = billingService.getBuyIntent(3, getPackageName(), "no_ads", "inapp", "");
            // The billing bundle carries the purchase flow under the "BUY_INTENT" key.
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            IntentSender intentSender = pendingIntent.getIntentSender();
            // The three trailing zeros are the flags mask, flag values and extra flags, so no
            // intent flags are changed.
            startIntentSenderForResult(
                    intentSender,
                    1001,
                    new Intent(),
                    0,
                    0,
                    0);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(tag, "Purchasing IAP failed!");
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            Log.d(tag, "SendingIntentException encountered!");
        }
    }

    private BillingManager.PurchaseListener purchaseListener = new BillingManager.PurchaseListener() {
    };

    /**
     * Uses the application context so the service is not tied to this activity; calling
     * startService on a running service does not create a second instance.
     */
    private void startVolumeService() {
        //Start the volume service
        Intent serviceIntent = new Intent(getApplicationContext(), VolumeService.class);
        startService(serviceIntent);
    }

    /**
     * Returns the running service through its static instance, starting it first when none exists.
     * It then waits up to 5 ms on this object before reading the instance again; the result can
     * still be null, which is why every caller checks it.
     */
    private VolumeService getVolumeService() {
        if (VolumeService.getInstance() == null) {
            startVolumeService();
        }

        try {
            synchronized (this) {
                wait(5);
            }
        } catch (InterruptedException e) {
        }

        return VolumeService.getInstance();
    }

    /**
     * Saves and applies the media limit only when a drag ends, not on every progress step, so the
     * service is updated once per gesture.
     */
    private SeekBar.OnSeekBarChangeListener mediaSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Progress at the moment the current drag began, used to restore the bar while the lock is
        // on.
        int startProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                Log.d(tag, "New Progress: " + progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // While locked the drag is undone by restoring the recorded start position; for
            // example dragging from 10 to 14 while locked puts the bar back at 10 and nothing is
            // saved.
            if (locked) {
                seekBar.setProgress(startProgress);
            } else {

                Log.d(tag, "Done at : " + seekBar.getProgress());
                // Stored as a string because onCreate here and VolumeService.onCreate read it with
                // getString and Integer.parseInt.
                PreferenceStore.putString(getApplicationContext(), "__MEDIA_VOLUME__", "" + seekBar.getProgress());
                // If the lookup still yields null, the saved value takes effect when the service
                // next starts and reads it.
                VolumeService volumeService = getVolumeService();
                if (volumeService != null)
                    volumeService.setMediaMaxVolume(seekBar.getProgress());
            }
        }
    };

    /**
     * Same flow as the media listener, but for the "__HEADPHONE_VOLUME__" key and the service's
     * headphone setter.
     */
    private SeekBar.OnSeekBarChangeListener headphoneSeekListener = new SeekBar.OnSeekBarChangeListener() {
        int startProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                Log.d(tag, "New Progress: " + progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (locked) {
                seekBar.setProgress(startProgress);
            } else {
                Log.d(tag, "Done at : " + seekBar.getProgress());
                PreferenceStore.putString(getApplicationContext(), "__HEADPHONE_VOLUME__", "" + seekBar.getProgress());
                VolumeService volumeService = getVolumeService();
                if (volumeService != null)
                    volumeService.setHeadphoneMaxVolume(seekBar.getProgress());
            }
        }
    };

    /**
     * Same flow for the ringer limit; its bar tops out at 7 rather than 15.
     */
    private SeekBar.OnSeekBarChangeListener ringerSeekListener = new SeekBar.OnSeekBarChangeListener() {
        int startProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                Log.d(tag, "New Progress: " + progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (locked) {
                seekBar.setProgress(startProgress);
            } else {
                Log.d(tag, "Done at : " + seekBar.getProgress());
                PreferenceStore.putString(getApplicationContext(), "__RINGER_VOLUME__", "" + seekBar.getProgress());
                VolumeService volumeService = getVolumeService();
                if (volumeService != null)
                    volumeService.setRingerMaxVolume(seekBar.getProgress());
            }
        }
    };

    /**
     * Runs after the checkbox has already toggled itself, so when locked it flips the box back to
     * undo the click. Otherwise it saves the new state and passes it to the service, which starts
     * or stops enforcement and its foreground notification.
     */
    public void headphoneCheckBoxClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (locked) {
            checkBox.setChecked(!checkBox.isChecked());
        } else {
            if (getVolumeService() == null)
                startVolumeService();

            if (checkBox.isChecked()) {
                // Flags are stored as "yes" or "no" strings; readers compare against "yes", so any
                // other value counts as off.
                PreferenceStore.putString(getApplicationContext(), "__HEADPHONE_VOLUME_FLAG__", "yes");
            } else {
                PreferenceStore.putString(getApplicationContext(), "__HEADPHONE_VOLUME_FLAG__", "no");
            }

            VolumeService volumeService = getVolumeService();
            if (volumeService != null)
                volumeService.setHeadphoneLimited(checkBox.isChecked());
        }
    }

    /**
     * One dialog both sets and checks the PIN: the title asks to set a PIN when unlocked and to
     * enter it when locked. Input is numeric and masked, and the text is read from the dialog's
     * edit field when the positive button is pressed, which is why the input callback does
     * nothing.
     */
    public void showPinDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(locked ? R.string.enter_pin : R.string.set_pin)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        EditText pinAttempt = materialDialog.getInputEditText();

                        if (pinAttempt != null) {

                            String entered = pinAttempt.getText().toString();

                            // A PIN never stored reads as an empty string.
                            String onDevice = PreferenceStore.getString(getApplicationContext(), "__PIN__", "");

                            boolean samePin = onDevice.equals(entered);

                            // Unlocked: any non-empty entry locks and becomes the new PIN. Locked:
                            // only the stored PIN unlocks, and a wrong entry returns with no
                            // change. Example: stored 1234 while locked, entering 1234 sets locked
                            // to false and shows the open icon.
                            if (!locked || samePin) {

                                //Don't allow an empty PIN to be changed
                                if (!entered.equals("")) {
                                    // The flag is saved so the lock survives a restart; the PIN
                                    // itself is stored only when locking, so unlocking leaves the
                                    // old PIN on the device.
                                    locked = !locked;
                                    PreferenceStore.putString(getApplicationContext(), "__LOCKED__", locked ? "yes" : "no");
                                } else {
                                    return;
                                }

                            } else {
                                return;
                            }

                            if (locked) {
                                lockFab.setImageResource(R.drawable.ic_lock_white_24dp);
                                PreferenceStore.putString(getApplicationContext(), "__PIN__", entered);
                            } else {
                                lockFab.setImageResource(R.drawable.ic_lock_open_white_24dp);
                            }
                        }
                    }
                });
        builder.show();
    }

    /**
     * Same flow as headphoneCheckBoxClick, for the "__MEDIA_VOLUME_FLAG__" key and the media
     * setter.
     */
    public void mediaCheckBoxClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (locked) {
            checkBox.setChecked(!checkBox.isChecked());
        } else {
            if (getVolumeService() == null)
                startVolumeService();

            if (checkBox.isChecked()) {
                PreferenceStore.putString(getApplicationContext(), "__MEDIA_VOLUME_FLAG__", "yes");
            } else {
                PreferenceStore.putString(getApplicationContext(), "__MEDIA_VOLUME_FLAG__", "no");
            }

            VolumeService volumeService = getVolumeService();
            if (volumeService != null)
                volumeService.setMediaLimited(checkBox.isChecked());
        }
    }

    /**
     * Same flow as headphoneCheckBoxClick, for the "__RINGER_VOLUME_FLAG__" key and the ringer
     * setter.
     */
    public void ringerCheckBoxClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (locked) {
            checkBox.setChecked(!checkBox.isChecked());
        } else {
            if (getVolumeService() == null)
                startVolumeService(); //Start the volume service

            if (checkBox.isChecked()) {
                PreferenceStore.putString(getApplicationContext(), "__RINGER_VOLUME_FLAG__", "yes");
            } else {
                PreferenceStore.putString(getApplicationContext(), "__RINGER_VOLUME_FLAG__", "no");
            }

            VolumeService volumeService = getVolumeService();
            if (volumeService != null)
                volumeService.setRingerLimited(checkBox.isChecked());
        }
    }

    /**
     * Turns the raw binder into the billing interface once the bind completes; on disconnect it
     * clears the reference so a stale one is not used.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };


    /**
     * Handles only the purchase flow started under code 1001. The purchase data is parsed as JSON,
     * and if its productId is "no_ads", ads are turned off and the ad view hidden. A missing
     * intent or missing extra surfaces as a NullPointerException, which the outer catch logs.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == 1001) {
            try {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                try {
                    JSONObject purchaseJSON = new JSONObject(purchaseData);

                    String productId = purchaseJSON.getString("productId");

                    if (productId.equals("no_ads")) {
                        adsEnabled = false;
                        // INVISIBLE hides the ad but keeps its space in the layout.
                        adView.setVisibility(View.INVISIBLE);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(tag, "Bad JSON from the IAP purchase!");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.d(tag, "Exception thrown!");
            }
        }
    }

    private BillingManager.PurchaseResultListener purchaseResultListener = new BillingManager.PurchaseResultListener() {
    };

    /**
     * Rebuilds the screen from saved state: it reads limits and flags from PreferenceStore,
     * restores the seek bars, lock icon and checkboxes, binds billing and finally starts the
     * service so enforcement matches the saved flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before the layout, so failures in the rest of setup are
        // reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_limit_volume);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adsEnabled = PreferenceStore.getBoolean(this, "__ADS__", true);
        adView = (AdView) findViewById(R.id.adView);

        lockFab = (FloatingActionButton) findViewById(R.id.fab);
        lockFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPinDialog();
            }
        });

        // Saved limits default to 15 for media and headphones and 7 for the ringer, matching the
        // bar maximums set below; the seek listeners always write them as digits.
        int savedHeadphoneMax = Integer.parseInt(PreferenceStore.getString(getApplicationContext(), "__HEADPHONE_VOLUME__", "15"));
        int savedMediaMax = Integer.parseInt(PreferenceStore.getString(getApplicationContext(), "__MEDIA_VOLUME__", "15"));
        int savedRingerMax = Integer.parseInt(PreferenceStore.getString(getApplicationContext(), "__RINGER_VOLUME__", "7"));

        ringerSeekBar = (SeekBar) findViewById(R.id.ringer_seek_bar);
        // Setting progress from code reports fromUser as false and does not call
        // onStopTrackingTouch, so restoring the bars logs and saves nothing.
        ringerSeekBar.setOnSeekBarChangeListener(ringerSeekListener);
        ringerSeekBar.setMax(7);
        ringerSeekBar.setProgress(savedRingerMax);

        mediaSeekBar = (SeekBar) findViewById(R.id.media_seek_bar);
        mediaSeekBar.setOnSeekBarChangeListener(mediaSeekListener);
        mediaSeekBar.setMax(15);
        mediaSeekBar.setProgress(savedMediaMax);

        headphoneSeekBar = (SeekBar) findViewById(R.id.headphone_seek_bar);
        headphoneSeekBar.setOnSeekBarChangeListener(headphoneSeekListener);
        headphoneSeekBar.setMax(15);
        headphoneSeekBar.setProgress(savedHeadphoneMax);

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.admob_app_id));

        // Anything other than "yes" counts as unlocked, so a fresh install starts unlocked; only
        // the locked state changes the icon here.
        locked = PreferenceStore.getString(getApplicationContext(), "__LOCKED__", "no").equals("yes");

        if (locked) {
            lockFab.setImageResource(R.drawable.ic_lock_white_24dp);
        }

        boolean limitMusic = PreferenceStore.getString(getApplicationContext(), "__MEDIA_VOLUME_FLAG__", "no").equals("yes");
        boolean limitRinger = PreferenceStore.getString(getApplicationContext(), "__RINGER_VOLUME_FLAG__", "no").equals("yes");
        boolean limitHeadphone = PreferenceStore.getString(getApplicationContext(), "__HEADPHONE_VOLUME_FLAG__", "no").equals("yes");

        ringerCheckBox = (CheckBox) findViewById(R.id.ringer_checkbox);
        ringerCheckBox.setChecked(limitRinger);
        mediaCheckBox = (CheckBox) findViewById(R.id.media_checkbox);
        mediaCheckBox.setChecked(limitMusic);
        headphoneCheckBox = (CheckBox) findViewById(R.id.headphone_checkbox);
        headphoneCheckBox.setChecked(limitHeadphone);

        // Binds explicitly to the billing service in the com.android.vending package;
        // BIND_AUTO_CREATE creates it if needed, and billingConnection receives the binder
        // asynchronously.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // Started last, after the screen is restored; the service loads the same preference keys
        // on its own.
        startVolumeService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_limit_volume, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only after billingConnection has connected and set billingService.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings opens SettingsActivity and consumes the event; the purchase item shows the
        // dialog and then falls through to the default handling.
        if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        } else if (id == R.id.action_iap) {
            showPurchaseDialog();
        }

        return super.onOptionsItemSelected(item);
    }
}
