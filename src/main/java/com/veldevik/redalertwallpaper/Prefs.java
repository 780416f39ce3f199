/*
 * Runs the wallpaper's settings screen: it binds the preferences to the redalertsettings file,
 * mirrors service-status flags into checkboxes, and gates features behind runtime permissions.
 * Permission requests and picker results come back through onRequestPermissionsResult and
 * onActivityResult, keyed by request codes: 9001 to 9005 for the five sound slots, and class
 * hashCodes for the feature checkboxes and the battery setup. Custom sounds are picked, resolved
 * to a file path, checked by onFileChosen and then stored. Battery setup runs a companion-device
 * scan, then connects the shared poller; helper classes reach the scan state through the static
 * accessors at the end.
 */
package com.veldevik.redalertwallpaper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.alert.AssociationRequestFactory;
import app.alert.BluetoothLeFilterFactory;
import app.alert.DebugLogCopier;
import app.alert.FileDialog;
import app.alert.FileDialogListener;
import app.alert.PermissionHelper;
import app.alert.StringResources;
import app.alert.VoiceCommandManager;
import app.alert.XmlResources;
import kotlin.Unit;
import app.daly.ble.DalyBmsPoller;
import app.daly.ble.PollerCompanion;

import java.io.FileInputStream;
import java.util.UUID;
import java.util.regex.Pattern;

public class Prefs extends PreferenceActivity
                   implements SharedPreferences.OnSharedPreferenceChangeListener, FileDialogListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Counts consecutive clicks on prefTripleTap; a click on any other preference resets it to 0
     * in onPreferenceTreeClick.
     */
    private int tapCount = 0;
    /**
     * True from the moment startDalyCompanionScan begins an association until
     * setCompanionScanActive clears it or onDestroy runs; helper classes read it through
     * isCompanionScanActive.
     */
    private boolean companionScanActive = false;
    /**
     * Holds the "Searching" progress dialog of a running companion scan, or null when none is
     * showing; onDestroy dismisses it and clears the field.
     */
    private ProgressDialog scanDialog = null;
    /**
     * Bound to the main looper, so the posted timeout task runs on the UI thread, where the scan
     * dialog can be touched.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once per activity so that the same instance can be posted with postDelayed and later
     * withdrawn with removeCallbacks.
     */
    private final Runnable scanTimeoutTask = new BluetoothTimeoutTask(this);

    /**
     * Returns true when RedAlert reports running, when the current live wallpaper belongs to this
     * package (case-insensitive compare), or when no WallpaperManager is available. Otherwise it
     * shows a non-cancelable dialog and returns false, and onStart then stops before its version
     * check.
     */
    private boolean ensureWallpaperSet(){
        if (RedAlert.isRunning()) {
            return true;
        }
        WallpaperManager manager = WallpaperManager.getInstance(getApplicationContext());
        if (manager != null) {
            WallpaperInfo wi = manager.getWallpaperInfo();
            if (wi != null && wi.getPackageName().equalsIgnoreCase(getApplicationContext().getPackageName())) {
                return true;
            } else {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Set As Wallpaper")
                    .setMessage(StringResources.setwallpaper_text)
                    .setPositiveButton("Yes", new WallpaperChooserListener(this))
                    .setNegativeButton("No", new PrefsExitListener(this))
                    .setCancelable(false)
                    .show();
                return false;
            }
        }
        return true;
    }

    /**
     * Commits synchronously under the preference's own key, writing through the editor directly,
     * so it still stores the value while onStart has persistence switched off.
     */
    private void saveCheckBoxPreference(CheckBoxPreference preference) {
        SharedPreferences mPreferences = preference.getSharedPreferences();

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(preference.getKey(), preference.isChecked());
        editor.commit();
    }

    /**
     * Unchecking always saves. Checking saves only if the permissions are already held; otherwise
     * it resets the box and requests them with permissionId as the request code. Example: checking
     * prefAlertOnCall without permission clears the box, and a grant under
     * CallManager.class.hashCode() is matched in onRequestPermissionsResult, which re-checks and
     * saves it.
     */
    private void handleCheckBoxPreference(CheckBoxPreference preference, String[] permissions, int permissionId) {
        if (preference.isChecked()) {
            if (!PermissionHelper.hasPermissions(permissions, getBaseContext())) {
                if (permissionId != 0) {
                    // 0 means the checkbox is left as it is
                    preference.setChecked(false); /* reset the checkbox until we confirm that we were granted the right permissions */
                }

                // With permissionId 0 the box stays checked but unsaved, and
                // onRequestPermissionsResult returns early for code 0, so no follow-up happens.
                PermissionHelper.requestWithRationale(permissions, this, permissionId);
            } else {
                this.saveCheckBoxPreference(preference);
            }
        } else {
            this.saveCheckBoxPreference(preference);
        }
    }

    /**
     * Completion callback given to the poller's connect(); it dismisses the progress dialog first
     * on both outcomes. It returns null to satisfy the Unit return type of the Kotlin function it
     * implements.
     */
    private Unit onDalyConnected(ProgressDialog progressDialog, String address, String name, Boolean connected, Float soc, Float secondReading, Float remainingCapacity, Float amps) {
        progressDialog.dismiss();
        if (connected) {
            // On success, other associations apart from this address are removed, and the name and
            // address are stored with apply(), which writes asynchronously, unlike the commit()
            // calls elsewhere.
            DalyBmsPoller.companion.getOrCreateInstance(this).removeOtherAssociations(address);

            SharedPreferences.Editor editor = this.getPreferenceManager().getSharedPreferences().edit();
            editor.putString("prefDalySelectedDeviceName", name);
            editor.putString("prefDalySelectedDeviceAddress", address);
            editor.apply();

            // The summary is set here directly, because writing the device keys does not reach the
            // prefBatterySource branch of onSharedPreferenceChanged.
            Preference preference = findPreference("prefSetupBatterySource");
            preference.setSummary(
                "Daly is a battery management used for lithium batteries, often found in solar or RVs.\nSelected Bluetooth Device: " +
                name);

            Toast.makeText(this, "Done! " + name + " reported " + soc + "% battery level", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Failed to connect :( Already connected in another app?", Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Reads the ScanResult the user picked in the companion dialog from EXTRA_DEVICE. A missing
     * device or an empty address ends the method silently, with no dialog and no toast.
     */
    private void handleDalyDeviceSelected(Intent result) {
        Log.d("RedAlertWallpaper:Prefs", "DalyBatterySetup onActivityResult");
        ScanResult device = (ScanResult) result.getParcelableExtra(
                CompanionDeviceManager.EXTRA_DEVICE);
        // guard against a missing or incomplete device
        if (device != null && device.getDevice() != null && !device.getDevice().getAddress().isEmpty()) {
            // This dialog stays up until onDalyConnected dismisses it, or until the busy check
            // below bails out.
            ProgressDialog progressDialog = ProgressDialog.show(this, "", "Connecting. Please wait...", true);
            String devName = device.getDevice().getName();
            String devAddress = device.getDevice().getAddress();

            PollerCompanion companion = DalyBmsPoller.companion;

            DalyBmsPoller existingInstance = companion.getOrCreateInstance(this);
            // The poller is a shared instance; being busy with a different address aborts, while
            // being busy with the same address still goes on to connect.
            if (existingInstance.isBusy() && existingInstance.getDevice() != null &&
                    !existingInstance.getDevice().getAddress().equals(devAddress)) {
                progressDialog.dismiss();
                Toast.makeText(this, "Bluetooth is currently busy, please try again in a few seconds", Toast.LENGTH_LONG).show();
                return;
            }

            // connect completes asynchronously; the lambda captures the dialog, address and name
            // so that the callback can finish the UI and store the selection.
            companion.getOrCreateInstance(this).connect((status, soc, secondReading, remainingCapacity, amps) -> {
                return onDalyConnected(progressDialog, devAddress, devName, status, soc, secondReading, remainingCapacity, amps);
            }, devAddress);
        }
    }

    /**
     * Needs both the companion-device system feature and an enabled Bluetooth adapter, and shows a
     * toast when either is missing. A device is offered only if it matches both the service UUID
     * filter and the name pattern. onActivityResult handles the device the user picks under the
     * poller class's hashCode.
     */
    private void startDalyCompanionScan() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
            Toast.makeText(this, "Your phone doesn't support this feature (companion devices) :( ", Toast.LENGTH_LONG).show();
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means the device has no Bluetooth adapter; both null and disabled lead to
        // the "turn on Bluetooth" toast.
        if (bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled()) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(
                    new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
            ).build();

            BluetoothLeDeviceFilter deviceFilter = BluetoothLeFilterFactory.newBluetoothLeFilterBuilder()
                    .setScanFilter(filter)
                    .setNamePattern(Pattern.compile("^DL-.+"))
                    .build();

            // The argument provided in setSingleDevice() determines whether a single
            // device name or a list of device names is presented to the user as
            // pairing options.
            AssociationRequest pairingRequest = AssociationRequestFactory.newAssociationRequestBuilder()
                    .addDeviceFilter(deviceFilter)
                    .setSingleDevice(false)
                    .build();

            final String LOG_TAG = "RedAlertWallpaper:Prefs";
            Log.d(LOG_TAG, "Starting companion device query");

            // The flag, the timeout and the dialog are all in place before associate() is called,
            // so the association callback and the timeout task find them through the static
            // accessors.
            this.companionScanActive = true;
            // The delay is in milliseconds; onDestroy withdraws this same runnable if the activity
            // ends first.
            uiHandler.postDelayed(scanTimeoutTask, 16000);
            scanDialog = ProgressDialog.show(this, "", "Searching. Please wait...", true);

            // When the app tries to pair with the Bluetooth device, show the
            // appropriate pairing request dialog to the user.
            ((CompanionDeviceManager) this.getSystemService(Context.COMPANION_DEVICE_SERVICE)).associate(pairingRequest, new DeviceAssociationCallback(this), null);
        } else {
            Toast.makeText(this, "Please turn on Bluetooth", Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Called both by FileDialog and by onActivityResult after the picker's Uri has been resolved
	 * to a path. A file is rejected when MediaPlayer cannot prepare it, when it has a video track,
	 * or when a .ogg/.OGG file carries the loop marker in its first 1024 bytes. Only files that
	 * pass are committed under whichPreference.
	 */
	@Override
	public void onFileChosen(String chosenFile, String whichPreference) {
        if ((whichPreference != null) && (chosenFile != null)) {  // if we have a file selected
            boolean corrupted = false;
            boolean looped = false;

            try {
                // check sound file
                MediaPlayer player = new MediaPlayer();
                try {
                    // Any failure here, such as an unreadable path or unsupported format, throws,
                    // and the outer catch marks the file corrupted.
                    player.setDataSource(chosenFile);
                    player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    player.prepare();
                    corrupted = player.getVideoHeight() > 0; // files with video are rejected
                } finally {
                    // Released in finally so that the player is freed even when setDataSource or
                    // prepare throws.
                    player.release();
                }


                if (chosenFile.endsWith(".ogg") || chosenFile.endsWith(".OGG")) {
                    // Only the suffixes .ogg and .OGG are checked, so a mixed-case suffix skips
                    // the marker search.
                    FileInputStream oggStream = new FileInputStream(chosenFile);
                    byte[] buffer = new byte[1024];
                    // At most 1024 bytes are examined; a marker beyond them is not found, and a
                    // shorter file leaves the rest of the buffer zero.
                    oggStream.read(buffer, 0, 1024);
                    oggStream.close();

                    if (RedAlertUtils.indexOfBytes(buffer, oggLoopMarker) >= 0) {
                        // don't allow selecting corrupted file
                        looped = true;
                        corrupted = true;
                    }
                }
            } catch (Exception e) {
                // Any exception, from MediaPlayer or the file stream, leads to the generic "Failed
                // to load sound file" toast.
                corrupted = true;
            }

            if (corrupted) {
                // looped is only ever set together with corrupted, so it selects the more specific
                // message.
                if (looped) {
                    Toast.makeText(this,
                            "Invalid Alert Sound - OGG file has forced looping", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this,
                            "Failed to load sound file", Toast.LENGTH_LONG).show();
                }
            } else {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(whichPreference, chosenFile);
                // commit() fires onSharedPreferenceChanged with the sound key, which matches none
                // of its branches.
                edit.commit();
                Log.d("RedAlertWallpaper:Prefs", "Selected sound file: " + chosenFile);
            }
        }
	}

	@Override
	public void onChoiceCancelled(String requestCode) {
        // Cancelling leaves the stored path for that slot unchanged.
        Log.d("RedAlertWallpaper:Prefs", "Selected sound abort");
	}

   
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // The battery-device selection uses the poller class's hashCode as its request code; a
        // cancel or missing data returns here.
        if (reqCode == DalyBmsPoller.class.hashCode()) {
            if (resultCode != RESULT_OK || data == null) {
                Log.d("RedAlertWallpaper:Prefs", "DalyBatterySetup onActivityResult cancel/fail");
                return;
            }
            handleDalyDeviceSelected(data);
        }

        String preferenceName = null;
	    // Maps the request codes set in onPreferenceTreeClick back to preference keys; for
	    // example, 9003 becomes prefCustomSoundPathYellow.
	    switch(reqCode) {
	    case 9001:
	    	preferenceName = "prefCustomSoundPathGreen";
	    	break;
	    case 9002:
	    	preferenceName = "prefCustomSoundPathBlue";
	    	break;
	    case 9003:
	    	preferenceName = "prefCustomSoundPathYellow";
	    	break;
	    case 9004:
	    	preferenceName = "prefCustomSoundPathRed";
	    	break;
	    case 9005:
	    	preferenceName = "prefCustomSoundPathGray";
	    	break;
	    }
	    
	    // Results with no matching slot, a cancel or no data go to the superclass instead.
	    if ((preferenceName != null) && (resultCode == RESULT_OK) && (data != null)) {
			String chosensound = null;
			// Asks only for the DATA column, which holds the file path that MediaPlayer and
			// FileInputStream later open.
			String[] projection = { MediaStore.Audio.Media.DATA };
    		try {
				Cursor cursor = this.getContentResolver().query(data.getData(), 
    						projection, null, null, null);
    			// An empty cursor, or a missing column (caught as IllegalArgumentException),
    			// leaves chosensound null.
    			if (cursor.moveToFirst()) {
    				try {
    					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
    					chosensound = cursor.getString(columnIndex);
    				} catch(IllegalArgumentException e) {
    				}
    			}
    			cursor.close();
    		} catch (SecurityException e) {
    			Log.w("RedAlertWallpaper:Prefs", "Missing permission to access " + data.getData().toString());
    		} catch (Exception e) {
    			Log.w("RedAlertWallpaper:Prefs", "Exception while accessing chosen sound " + e.getMessage());
    		}

    		// A path that cannot be resolved shows a toast and returns without passing the result
    		// to the superclass.
    		if (chosensound == null) {
    			Log.e("RedAlertWallpaper:Prefs", "Failed to resoluve Uri for sound file " + data.getData().toString());
                Toast.makeText(this,
                        "Failed to load sound file", Toast.LENGTH_LONG).show();
    			return;
    		} else {
    			Log.d("RedAlertWallpaper:Prefs", "Selected Sound: " + data.getData().toString() +
                         " - Path: " + chosensound);
    			// Hands the path to the same validation used for FileDialog picks, so both routes
    			// store sounds by the same rules.
    			onFileChosen(chosensound, preferenceName);
    		}
	    } else {
	        super.onActivityResult(reqCode, resultCode, data);
	    }
    }
    
    
    @Override
    protected void onCreate(Bundle paramBundle)
    {
        // The preferences file name is set before addPreferencesFromResource, so the inflated
        // preferences read and write redalertsettings instead of the default file.
        super.onCreate(paramBundle);
        PreferenceManager manager = getPreferenceManager();
        
        // ensure we're using the right sharedpreferences file
        manager.setSharedPreferencesName("redalertsettings");        
        
        addPreferencesFromResource(XmlResources.preferences);      

        // Registered here and unregistered in onDestroy; while it is registered, values written by
        // other code refresh the matching checkboxes.
        manager.getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);

    	Preference chk_login = findPreference("detailLogIn");
	    if (chk_login != null) {
	    	// When LoginAttemptManager is not supported, the item stays visible but is disabled,
	    	// with an explanatory summary.
	    	if (!LoginAttemptManager.isSupported()) {
                chk_login.setSummary("This feature needs an Android version >= 2.2 (Froyo)");
                chk_login.setEnabled(false);
            }
	    }

    	findPreference("detailThirdParty");

	    // The status checkboxes show flags that other code writes under
	    // NotificationListenerServiceRunning and OverlayServiceRunning; a missing flag reads as
	    // false.
	    Preference preference = findPreference("prefShowServiceStatus");
        if (preference != null) {
            CheckBoxPreference chkPreference = (CheckBoxPreference) preference;
            SharedPreferences mPreferences = getPreferenceManager().getSharedPreferences();
            chkPreference.setChecked(mPreferences.getBoolean("NotificationListenerServiceRunning", false));
        }

        preference = findPreference("prefShowOverlayStatus");
        if (preference != null) {
            CheckBoxPreference chkPreference = (CheckBoxPreference) preference;
            SharedPreferences mPreferences = getPreferenceManager().getSharedPreferences();
            chkPreference.setChecked(mPreferences.getBoolean("OverlayServiceRunning", false));
        }

        // API 26 is also required by the setup click and the permission follow-up before a
        // companion scan starts.
        preference = findPreference("prefBatterySource");
        if (preference != null) {
            // only enable if Android version supports it
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                preference.setEnabled(false);
            }
        }

        // Both always-on-display options stay enabled only when the device supports doze always-on
        // and WRITE_SECURE_SETTINGS is granted; they are checked only if both preferences exist.
        boolean supportsDozeAlwaysOn = RedAlertUtils.hasDozeAlwaysOn(this.getContentResolver());
        Preference prefAodOnYellow = findPreference("prefAODOnYellowAlert");
        Preference prefAodOnRed = findPreference("prefAODOnRedAlert");
        if (prefAodOnYellow != null && prefAodOnRed != null) {
            if (!supportsDozeAlwaysOn ||
                    !PermissionHelper.hasPermissions(new String[]{Manifest.permission.WRITE_SECURE_SETTINGS}, getBaseContext())) {
                prefAodOnYellow.setEnabled(false);
                prefAodOnRed.setEnabled(false);
            }
        }

        // The listener fires only on later changes, so this call sets the initial summary and
        // enabled state of prefSetupBatterySource.
        this.onSharedPreferenceChanged(this.getPreferenceManager().getSharedPreferences(), "prefBatterySource");
    }

    /**
     * onFileChosen searches for this byte sequence in the first 1024 bytes of a chosen OGG file
     * and rejects the file when it is found.
     */
    private static final byte[] oggLoopMarker = new byte[] { 'A', 'N', 'D', 'R', 'O', 'I', 'D', '_', 'L', 'O', 'O', 'P' };
    /**
     * The single permission needed before the media picker is opened; the request reuses the
     * slot's request code so that the result can reopen the picker.
     */
    public static final String[] storagePermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};


    @Override
    protected void onDestroy() {
    	// Pairs with the registration in onCreate, so the listener no longer refers to this
    	// activity after it is destroyed.
    	this.getPreferenceManager()
            .getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // A companion device search still running ends here, so neither its timeout nor its
        // callback reaches a destroyed activity.
        uiHandler.removeCallbacks(scanTimeoutTask);
        companionScanActive = false;
        if (scanDialog != null) {
            scanDialog.dismiss();
            scanDialog = null;
        }
        super.onDestroy();
    }

    
    /**
     * Dispatches by preference key. Branches that return true consume the click. The sound-slot
     * and battery-setup branches, and anything unmatched, continue to the tap counter and then to
     * the superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen paramPreferenceScreen, Preference paramPreference)
    {
		int requestCode = 0;

    	if ((paramPreference != null) && (paramPreference.getKey() != null)
    				&& paramPreference.getKey().equals("prefAlarmEnableLogin")) {
            // The admin request happens elsewhere; returning true keeps the superclass from
            // handling this click.
            LoginAttemptManager.requestAdmin(this);
    		return true;
    	}

    	if ((paramPreference != null) && (paramPreference.getKey() != null)
				        && paramPreference.getKey().startsWith("prefCustomSoundPath") ) {
    		//invoke the sound picker
    		
    		try {
        		// An unrecognised key leaves requestCode at 0, which matches no slot in
        		// onActivityResult.
        		if (paramPreference.getKey().equals("prefCustomSoundPathGreen"))
        			requestCode = 9001;
        		else if (paramPreference.getKey().equals("prefCustomSoundPathBlue"))
        			requestCode = 9002;
        		else if (paramPreference.getKey().equals("prefCustomSoundPathYellow"))
        			requestCode = 9003;
        		else if (paramPreference.getKey().equals("prefCustomSoundPathRed"))
        			requestCode = 9004;
        		else if (paramPreference.getKey().equals("prefCustomSoundPathGray"))
        			requestCode = 9005;
        		else
        			Log.e("RedAlertWallpaper:Prefs", "Unkown item key for sound");

                String[] permissions = storagePermissions;
                // Without permission, the request carries the slot's code, so
                // onRequestPermissionsResult can launch the picker itself on a grant.
                if (PermissionHelper.hasPermissions(permissions, getBaseContext())) {
                    Intent chooserIntent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(chooserIntent, requestCode);
                } else {
                    PermissionHelper.requestWithRationale(permissions, this, requestCode);
                }
    		} catch (ActivityNotFoundException e) {
    			// no sound picker available, fall back to FileDialog
    			Log.w("RedAlertWallpaper:Prefs", "Sound select dialog not supported, using FileDialog");
    			// Used when no activity handles ACTION_PICK; the preference key is passed as the
    			// tag that FileDialog later returns as whichPreference to onFileChosen.
    			String appFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
    			String fileExploreDir = Environment.getRootDirectory().getAbsolutePath();
    			FileDialog folderDlg = new FileDialog(false, appFolder, fileExploreDir, null, this,
    					paramPreference.getKey());
    			folderDlg.show(this);
    		}
    		
    	} else if ((paramPreference != null) && (paramPreference.getKey() != null)
                && paramPreference.getKey().equals("prefShowServiceStatus")) {
            // The checkbox is reset to the stored flag before settings open, so the click itself
            // cannot toggle the shown status.
            CheckBoxPreference chkPreference = (CheckBoxPreference) paramPreference;
            SharedPreferences mPreferences = this.getPreferenceManager().getSharedPreferences();
            chkPreference.setChecked(mPreferences.getBoolean("NotificationListenerServiceRunning", false));

            Intent settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(settingsIntent);
            return true;
        } else if ((paramPreference != null) && (paramPreference.getKey() != null)
                && paramPreference.getKey().equals("prefShowOverlayStatus")) {
            CheckBoxPreference chkPreference = (CheckBoxPreference) paramPreference;
            SharedPreferences mPreferences = this.getPreferenceManager().getSharedPreferences();
            chkPreference.setChecked(mPreferences.getBoolean("OverlayServiceRunning", false));

            Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(settingsIntent);
            return true;
        } else if ((paramPreference != null) && (paramPreference.getKey() != null)
                && paramPreference.getKey().equals("prefSetupBatterySource")) {
            SharedPreferences mPreferences = this.getPreferenceManager().getSharedPreferences();
            // Source "1" selects the external battery; with the default "0", or below API 26, a
            // click does nothing beyond the superclass.
            String batterySource = mPreferences.getString("prefBatterySource", "0");
            if (batterySource.equals("1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // android 8.0+ only
                if (PermissionHelper.isMarshmallowOrLater() &&
                        !PermissionHelper.hasPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT}, this)) {
                    // we will continue when/if permission is granted
                    PermissionHelper.requestWithRationale(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT},
                            this, DalyBmsPoller.class.hashCode());
                } else {
                    startDalyCompanionScan();
                }
            }
        } else if (PermissionHelper.isMarshmallowOrLater()) {
            // Below Marshmallow these checkboxes skip the permission flow and fall through to the
            // superclass, which persists them as usual.
            if ((paramPreference != null) && (paramPreference.getKey() != null)
                    && paramPreference.getKey().equals("prefAlertOnCall")) {
                this.handleCheckBoxPreference((CheckBoxPreference) paramPreference, CallManager.getRequiredPermissions(), CallManager.class.hashCode());
                return true;
            } else if ((paramPreference != null) && (paramPreference.getKey() != null)
                    && paramPreference.getKey().equals("prefAlertOnMessage")) {
                this.handleCheckBoxPreference((CheckBoxPreference) paramPreference, MessageManager.getPermissions(), MessageManager.class.hashCode());
                return true;
            } else if ((paramPreference != null) && (paramPreference.getKey() != null)
                    && paramPreference.getKey().equals("prefViberEnable")) {
                this.handleCheckBoxPreference((CheckBoxPreference) paramPreference, ViberAlertManager.getRequiredPermissions(), ViberAlertManager.class.hashCode());
                return true;
            } else if ((paramPreference != null) && (paramPreference.getKey() != null)
                    && paramPreference.getKey().equals("prefWhatsappEnable")) {
                this.handleCheckBoxPreference((CheckBoxPreference) paramPreference, WhatsappAlertManager.getRequiredPermissions(), WhatsappAlertManager.class.hashCode());
                return true;
            } else if ((paramPreference != null) && (paramPreference.getKey() != null)
                    && paramPreference.getKey().equals("prefEnableVoiceCommands")) {
                this.handleCheckBoxPreference((CheckBoxPreference) paramPreference, VoiceCommandManager.getRequiredPermissions(), VoiceCommandManager.class.hashCode());
                return true;
            } else if ((paramPreference != null) && (paramPreference.getKey() != null)
                    && paramPreference.getKey().equals("prefEnableAlarmClock")) {

                // handled only on Android 12+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    this.handleCheckBoxPreference((CheckBoxPreference) paramPreference, TimedAlertsManager.getRequiredPermissions(), TimedAlertsManager.class.hashCode());
                    return true;
                }
            }
        }

        // tapCount must exceed maxTaps: five taps reach 5 with no copy, and the sixth and every
        // later consecutive tap copy the log, since the count is not reset after copying.
        int maxTaps = 5;
        if ((paramPreference != null) && (paramPreference.getKey() != null)
                && (paramPreference.getKey().equals("prefTripleTap"))) {
    		tapCount++;
	        if (tapCount > maxTaps) {
                DebugLogCopier ld = new DebugLogCopier();
	        	ld.copyLogToClipboard(this);
	        }
    	} else {
            tapCount = 0;
        }

		// Handles what the branches above left, including clicks on nested preference screens.
		return super.onPreferenceTreeClick(paramPreferenceScreen, paramPreference);
	}

    /**
     * Routes results by request code: 0 gets no follow-up, the poller class's hashCode starts the
     * companion scan, 9001 to 9005 reopen the picker, and other class hashCodes check and save the
     * matching checkbox. Any denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        boolean allGranted = true;
        // Stops at the first denied result; an empty grantResults array leaves allGranted true.
        for (int grantRes : grantResults) {
            if (grantRes != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        Log.d("RedAlertWallpaper:Prefs", "Permission result! All granted: " + allGranted);

        if (requestCode == 0) {
            // request code 0 needs no follow-up
            return;
        }

        if (requestCode == DalyBmsPoller.class.hashCode()) {
            if (allGranted) {
                // Repeats the API 26 check made in onPreferenceTreeClick before the request was
                // sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // android 8 required
                    this.startDalyCompanionScan();
                }
            } else {
                Toast.makeText(this, "You cannot setup your Daly device because Bluetooth permissions were denied.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        switch (requestCode) {
            case 9001:
            case 9002:
            case 9003:
            case 9004:
            case 9005:
                if (allGranted) {
                    Intent chooserIntent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    // Reuses the slot's request code, so onActivityResult maps the picked sound to
                    // the right preference.
                    startActivityForResult(chooserIntent, requestCode);
                } else {
                    Toast.makeText(this,
                            "You cannot chose a custom sound because the \"Read External Storage\" permission was denied.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                if (allGranted) {
                    CheckBoxPreference pref = null;
                    // Each feature's request code is its manager class's hashCode, as passed by
                    // onPreferenceTreeClick to handleCheckBoxPreference.
                    if (requestCode == CallManager.class.hashCode()) {
                        pref = (CheckBoxPreference) this.findPreference("prefAlertOnCall");
                    } else if (requestCode == MessageManager.class.hashCode()) {
                        pref = (CheckBoxPreference) this.findPreference("prefAlertOnMessage");
                    } else if (requestCode == ViberAlertManager.class.hashCode()) {
                        pref = (CheckBoxPreference) this.findPreference("prefViberEnable");
                    } else if (requestCode == WhatsappAlertManager.class.hashCode()) {
                        pref = (CheckBoxPreference) this.findPreference("prefWhatsappEnable");
                    } else if (requestCode == VoiceCommandManager.class.hashCode()) {
                        pref = (CheckBoxPreference) this.findPreference("prefEnableVoiceCommands");
                    } else if (requestCode == TimedAlertsManager.class.hashCode()) {
                        pref = (CheckBoxPreference) this.findPreference("prefEnableAlarmClock");
                    } else {
                        Log.w("RedAlertWallpaper:Prefs", "Unexpected permission result code: " + requestCode);
                    }

                    // pref stays null for an unknown code or a preference missing from the screen,
                    // and then nothing is saved.
                    if (pref != null) {
                        pref.setChecked(true);
                        this.saveCheckBoxPreference(pref);
                    }
                } else {
                    Toast.makeText(this, "This feature cannot be activated because permissions required for it were denied.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keeps checkboxes in step with values written by other code, and keeps the battery-setup
		// item in step with the chosen source.
		if ((key != null) && key.equals("prefAlarmEnableLogin")) {
            CheckBoxPreference chkPreference = (CheckBoxPreference) findPreference("prefAlarmEnableLogin");
            if (chkPreference != null) {
            	// Persistence is off around setChecked so that the checkbox does not write the
            	// value back and fire this listener again; a missing key keeps the current state.
            	chkPreference.setPersistent(false);
            	chkPreference.setChecked(sharedPreferences.getBoolean("prefAlarmEnableLogin", chkPreference.isChecked()));
            	chkPreference.setPersistent(true);
            }
		} else if ((key != null) && key.equals("NotificationListenerServiceRunning")) {
            CheckBoxPreference chkPreference = (CheckBoxPreference) findPreference("prefShowServiceStatus");
            if (chkPreference != null) {
                chkPreference.setChecked(sharedPreferences.getBoolean("NotificationListenerServiceRunning", false));
            }
        } else if ((key != null) && key.equals("OverlayServiceRunning")) {
            CheckBoxPreference chkPreference = (CheckBoxPreference) findPreference("prefShowOverlayStatus");
            if (chkPreference != null) {
                chkPreference.setChecked(sharedPreferences.getBoolean("OverlayServiceRunning", false));
            }
        } else if ((key != null) && key.equals("prefBatterySource")) {
            Preference preference = findPreference("prefSetupBatterySource");
            // With source "1", the item is enabled and its summary shows the stored device name,
            // or "none"; with any other source, it is disabled.
            if (sharedPreferences.getString("prefBatterySource", "0").equals("1")) {
                preference.setSummary(
                        "Daly is a battery management used for lithium batteries, often found in solar or RVs.\nSelected Bluetooth Device: " +
                        sharedPreferences.getString("prefDalySelectedDeviceName", "none")
                );
                preference.setEnabled(true);
            } else {
                preference.setSummary(
                        "Internal phone battery. No setup necessary");
                preference.setEnabled(false);
            }
        }
	}

    @Override
    protected void onStart() {
        // Runs each time the activity becomes visible, so the permission-gated checkboxes show the
        // stored values even after an earlier denial.
        super.onStart();

        if (PermissionHelper.isMarshmallowOrLater()) {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference("prefAlertOnCall");
            if (preference != null) {
                // With persistence off, setChecked only changes what is shown; only
                // saveCheckBoxPreference writes these keys.
                preference.setPersistent(false);
                preference.setChecked(preference.getSharedPreferences().getBoolean(preference.getKey(), false));
            }

            preference = (CheckBoxPreference) findPreference("prefAlertOnMessage");
            if (preference != null) {
                preference.setPersistent(false);
                preference.setChecked(preference.getSharedPreferences().getBoolean(preference.getKey(), false));
            }
        }

        // If the wallpaper dialog was shown, the version check waits until a later onStart.
        if (!this.ensureWallpaperSet()) {
            return;
        }

        int currentVersion = 0;
        try {
            // If the lookup fails, currentVersion stays 0 and the check below does nothing.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        int lastVersion = preferences.getInt("lastVersion", 0);
        // Example: on a first install lastVersion is 0 and the current version is stored with no
        // dialog; a later update finds lastVersion above 0 but lower than the current one, and
        // shows the dialog once.
        if (lastVersion < currentVersion) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("lastVersion", currentVersion);
            edit.commit();

            if (lastVersion > 0) {  // show whatsnew on updates only, not on first install
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("What's new?")
                        .setMessage(StringResources.whatsnew_text)
                        .setNeutralButton("Close", null)
                        .show();
            }
        }
    }

    // accessors for the helper classes of this activity
    static boolean isCompanionScanActive(Prefs me) { return me.companionScanActive; }

    /**
     * Returns the same instance that onDestroy removes from uiHandler, so code that reposts or
     * withdraws it acts on the pending timeout.
     */
    static Runnable getScanTimeoutTask(Prefs me) { return me.scanTimeoutTask; }

    /**
     * Returns null when no search dialog is showing.
     */
    static ProgressDialog getScanDialog(Prefs me) { return me.scanDialog; }

    /**
     * Exposes the main-thread handler on which the scan timeout is posted.
     */
    static Handler getUiHandler(Prefs me) {
        return me.uiHandler;
    }

    /**
     * Lets helper classes end a scan; onDestroy resets this same field directly.
     */
    static void setCompanionScanActive(Prefs me, boolean scanActive) {
        me.companionScanActive = scanActive;
    }

    /**
     * Helpers that dismiss the dialog can store null here, so onDestroy does not dismiss it again.
     */
    static void setScanDialog(Prefs me, ProgressDialog dialog) {
        me.scanDialog = dialog;
    }
}
