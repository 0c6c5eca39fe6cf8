/*
 * Preference screen for up to ten login accounts, app version, a privacy dialog and a PIN lock
 * switch. onCreate loads several preference XML files, then attaches validators to each account's
 * username and password; accepted changes set RESULT_CODE_RELOAD_FROM_SERVER for the calling
 * activity. Turning the PIN on opens CustomPinActivity for a result, after which a dialog asks for
 * a restart and finishes with RESULT_CODE_CLOSEAPP. Static helpers read and write each account's
 * credentials in the default shared preferences, under keys built from the account number.
 */
package dk.quanelio.rejsekort.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.RejsekortApplication;
import dk.quanelio.rejsekort.activities.dialogs.PrivacyDialog;

public class UserSettingsActivity extends PreferenceActivity {

    /**
     * The preference XML must define the group, username and password keys for accounts 1 up to
     * this value, because onCreate calls methods on each lookup without a null check.
     */
    public static int MAX_NUMBER_OF_ACCOUNTS = 10; // Only max 10 accounts may exist
    private static final String TAG = UserSettingsActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult to recognise the return from the PIN screen.
     */
    private static final int REQUEST_CODE_ENABLE_PIN = 1;

    // RESULT_CODES usable bu calling activity
    public static final int RESULT_CODE_RELOAD_FROM_SERVER = 10;
    /**
     * Set only when the user confirms the restart dialog, just before the activity finishes.
     */
    public static final int RESULT_CODE_CLOSEAPP = 11;

    public UserSettingsActivity() {
    }



    /**
     * For account 3 the key is pref_key_rejsekortlogin3_username; returns null if nothing was ever
     * stored.
     */
    public static String getUsername(Context context, int accountNo) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "pref_key_rejsekortlogin" + accountNo + "_username", null
        ) ;
    }

    /**
     * apply writes to disk in the background, but later reads through getUsername see the new
     * value at once.
     */
    public static void setUsername(Context context, int accountNo, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                "pref_key_rejsekortlogin" + accountNo + "_username", value
        ).apply();
    }

    /**
     * Same key pattern as usernames with a _password suffix; null if never stored.
     */
    public static String getPassword(Context context, int accountNo) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "pref_key_rejsekortlogin" + accountNo + "_password", null
        ) ;
    }

    public static void setPassword(Context context, int accountNo, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                "pref_key_rejsekortlogin" + accountNo + "_password", value
        ).apply();
    }

    @Override @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        // Resources are added in sequence, so this order sets the order of sections on screen.
        addPreferencesFromResource(R.xml.preferences);

        String version;

        version = getAppVersion();

        addPreferencesFromResource(R.xml.preferences_traffic);
        addPreferencesFromResource(R.xml.preferences_sync_and_version);
        addPreferencesFromResource(R.xml.preferences_full_version);

        Preference preferenceVersion = findPreference("pref_key_version");
        // Shows e.g. "7.7.13 build 233" for versionName 7.7.13 and versionCode 233, or "unknown"
        // if the lookup fails.
        preferenceVersion.setSummary(version);


        // Iterate over all possible accounts that we show
        int numberOfAccounts = MAX_NUMBER_OF_ACCOUNTS;
        Log.i(TAG, "Number of accounts available: " + numberOfAccounts);

        for (int accountNo=1; accountNo<=numberOfAccounts; accountNo++) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_key_rejsekortlogin" + accountNo + "_group");

            // Retitles the group with the shared title string followed by the number, e.g. the
            // title and " 3" for account 3.
            Preference preferenceGroup = findPreference("pref_key_rejsekortlogin" + accountNo + "_group");
            preferenceGroup.setTitle(getString(R.string.pref_title_rejsekortlogin_group) + " " + accountNo);

            Preference preferencePassword = findPreference("pref_key_rejsekortlogin" + accountNo + "_password");
            // The account number comes from the key: "pref_key_rejsekortlogin3_password" splits on
            // "_" to "rejsekortlogin3", and dropping its 14-letter prefix leaves "3". A null or
            // empty password is allowed only for accounts above 1; otherwise it must be 7 to 15
            // characters. Returning false rejects and does not store the value.
            preferencePassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Validate here
                    int accountNoEdited = Integer.decode(preference.getKey().split("_")[2].substring(14));
                    String newPassword = (String) newValue;

                    // Both accepting branches set RESULT_CODE_RELOAD_FROM_SERVER for the caller;
                    // the rejecting branch leaves the result as it was and the old value stays
                    // stored.
                    if ((newPassword == null || newPassword.length() == 0) && (accountNoEdited > 1)) { // Special case : clear password for accounts > 1. Allowed !
                        setResult(RESULT_CODE_RELOAD_FROM_SERVER);
                        return true;
                    } else  if ((newPassword == null) || (newPassword.length() < 7 || newPassword.length() > 15)) {
                        Toast msg = Toast.makeText(UserSettingsActivity.this, R.string.pref_password_invalid, Toast.LENGTH_LONG);
                        msg.show();
                        return false;
                    } else {
                        setResult(RESULT_CODE_RELOAD_FROM_SERVER);
                        return true;
                    }
                }
            });

            Preference preferenceUsername = findPreference("pref_key_rejsekortlogin" + accountNo  + "_username");
            preferenceUsername.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Validate here
                    int accountNoEdited = Integer.decode(preference.getKey().split("_")[2].substring(14));
                    // Same key parsing as the password listener: pref_key_rejsekortlogin2_username
                    // yields 2.
                    Log.d(TAG, "AccountNo edited was " + accountNoEdited);
                    String newUsername = (String) newValue;

                    // Same rule as passwords: blank is accepted only above account 1, otherwise 7
                    // to 15 characters; e.g. a 6-character name for account 1 shows the invalid
                    // toast and is not saved.
                    if ((newUsername == null || newUsername.length() == 0) && (accountNoEdited > 1)) { // Special case : clear username for accounts > 1. Allowed !
                        setResult(RESULT_CODE_RELOAD_FROM_SERVER);
                        return true;
                    } else  if (newUsername == null || (newUsername.length() < 7 || newUsername.length() > 15)) {
                        Toast msg = Toast.makeText(UserSettingsActivity.this, R.string.pref_username_invalid, Toast.LENGTH_LONG);
                        msg.show();
                         return false;
                    } else {
                        setResult(RESULT_CODE_RELOAD_FROM_SERVER);
                        return true;
                    }
                }
            });

             // Inside the account loop, so the same click listener is set again on each pass and
             // the last one set is the one used.
             Preference preferencePrivacy = findPreference("pref_key_privacy_dialog");
             preferencePrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                 public boolean onPreferenceClick(Preference preference) {
                     showPrivacy();
                     return true;
                 }
             });
        }

        // Runs after all preference files are loaded, so the PIN switch can be found.
        checkForPin();
    }





    private void showPrivacy() {
        ((RejsekortApplication)getApplication()).getRejsekortActivity();
        // The dialog is built on this activity, so it appears over the settings screen.
        new PrivacyDialog(this).show();
    }

    /**
     * Enables and disables pin protection
     *
     */
    private void checkForPin(){
        // Handler for authentication on/off switch
        Preference preferencePin = findPreference("pref_key_security_pin");

        // Returning true stores the new switch value at once in both branches, before the PIN
        // screen has reported back.
        preferencePin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A false or non-Boolean value goes to the disable branch, which turns the PIN off
                // in the application directly.
                if(newValue instanceof Boolean && (Boolean) newValue) {
                    Intent intent = new Intent(UserSettingsActivity.this, CustomPinActivity.class);
                    // type 0 is the value this screen passes when the PIN is being turned on.
                    intent.putExtra("type", 0);
                    startActivityForResult(intent, REQUEST_CODE_ENABLE_PIN);
                } else {
                    RejsekortApplication application = (RejsekortApplication) UserSettingsActivity.this.getApplication();
                    application.disablePin();
                }
                return true;
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code from the PIN screen, a cancel included, leads to the restart dialog.
        if (requestCode == REQUEST_CODE_ENABLE_PIN) {
            Log.i(TAG, "Result code from enable pin was: " + resultCode);
            restartAppDialog();
        }
    }

    public void restartAppDialog() {
        // Below Jelly Bean no dialog is shown, so RESULT_CODE_CLOSEAPP is never set there and the
        // screen stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.restart_required));
            alertDialog.setMessage(getString(R.string.restart_required_message));
            alertDialog.setButton(
                    AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            dialog.dismiss();
                            // The result is set before finishing so the caller receives it;
                            // finishAndRemoveTask also removes the task from the recent apps list.
                            setResult(RESULT_CODE_CLOSEAPP);
                            finishAndRemoveTask();
                        }
                    }
            );
            alertDialog.show();
        }
    }




    public String getAppVersion() {
        String version = "unknown";

        try {
            // Package info is fetched twice, once for versionName and once for versionCode, and
            // the two are joined with " build ".
            version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName +
                    " build " + getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // If the package lookup throws NameNotFoundException, the exception is ignored and
        // "unknown" is returned.
        return version;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }
}
