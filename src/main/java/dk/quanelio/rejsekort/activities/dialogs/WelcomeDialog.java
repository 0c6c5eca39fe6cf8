/*
 * Runs a welcome flow as a chain of dialogs, one step per instance: each button creates and shows
 * a fresh WelcomeDialog for the next step instead of changing the current one. onCreateDialog
 * shows the layout section and builder buttons for mStep. The login and login-help steps need
 * button handlers that can keep the dialog open, so show() and state restoration post a call to
 * setupButtonListeners once the AlertDialog exists. That method calls RejsekortService
 * asynchronously and reports the outcome in textViewError. A successful login stores the
 * credentials, turns off the welcome preference, reloads three months of history and moves on to
 * the pin step; the pin step either starts CustomPinActivity or clears the PIN preference and
 * shows done, which leads to the privacy dialog.
 */
package dk.quanelio.rejsekort.activities.dialogs;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.quanelio.rejsekort.Prefs;
import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.activities.CustomPinActivity;
import dk.quanelio.rejsekort.activities.RejsekortActivity;
import dk.quanelio.rejsekort.activities.UserSettingsActivity;
import dk.quanelio.rejsekort.database.RejsekortStorage;
import dk.quanelio.rejsekort.services.RejsekortService;

import org.raldelio.mpp.mobile.serverlib.HistoryPeriod;
import org.raldelio.mpp.mobile.serverlib.LoginException;
import org.raldelio.mpp.mobile.serverlib.ServerDownException;
import org.raldelio.mpp.mobile.serverlib.TermsAndConditionsException;
import org.raldelio.mpp.mobile.serverlib.UnknownEmailAddressException;

/**
 * Each instance renders exactly one Step, so mStep must be set through setStep before show, or
 * come back from saved state after recreation.
 */
public class WelcomeDialog extends DialogFragment {

    /**
     * Bundle keys that onSaveInstanceState writes and onCreateDialog reads back to restore the
     * step and the text typed so far.
     */
    public static final String PASSWORD = "PASSWORD";
    public static final String USERNAME = "USERNAME";
    public static final String EMAIL = "EMAIL";
    public static final String POSTALCODE = "POSTALCODE";
    public static final String STEP = "STEP";
    /**
     * Passed to startActivityForResult on the hosting activity, not this fragment, so the PIN
     * activity's result goes to the activity.
     */
    public static final int REQUEST_CODE_ENABLE_PIN = 111;

    /**
     * onCreateDialog has layout and button setup for intro, login, pin, loginhelp and done.
     */
    public enum Step {intro, login, pin, done, loginhelp, privacy}

    private CheckBox checkBoxShowPassword;
    private CheckBox checkBoxShowOnStartup;

    private TextView textViewError;

    private EditText editTextPassword;
    private EditText editTextUsername;
    private EditText editTextEmail;
    private EditText editTextPostalcode;

    /**
     * Progress view shown while a server call runs; showCheckingLogin and hideCheckingLogin toggle
     * it.
     */
    private View layoutCheckingLogin;

    private Prefs prefs;
    /**
     * Has no default and is switched on directly in onCreateDialog and setupButtonListeners, so it
     * has to be assigned before the dialog is built.
     */
    private Step mStep;
    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = new Prefs(getContext());
        prefs.getUseAnalytics();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.dialog_welcome, null);

        // The typeface and the CHANGING transition are only applied from API 16; the transition
        // animates the login layout's size when the progress view or error text appears or
        // disappears.
        if (Build.VERSION.SDK_INT >= 16) {
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            TextView textViewIntro = root.findViewById(R.id.textViewIntro);
            textViewIntro.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            LinearLayout layoutLogin = root.findViewById(R.id.layoutLogin);
            layoutLogin.setLayoutTransition(layoutTransition);
        }

        layoutCheckingLogin = root.findViewById(R.id.layoutCheckingLogin);

        editTextUsername = root.findViewById(R.id.editTextUsername);
        editTextPassword = root.findViewById(R.id.editTextPassword);
        editTextEmail = root.findViewById(R.id.editTextEmail);
        editTextPostalcode = root.findViewById(R.id.editTextPostalcode);
        textViewError = root.findViewById(R.id.textViewError);

        checkBoxShowPassword = root.findViewById(R.id.checkBoxShowPassword);
        checkBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // TYPE_CLASS_TEXT is combined with each variation because a variation flag alone
                // does not name an input class.
                editTextPassword.setInputType(isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
        });
        checkBoxShowOnStartup = root.findViewById(R.id.checkBoxShowAgain);
        checkBoxShowOnStartup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Writes the preference on every toggle, so no save step is needed when the dialog
                // closes.
                prefs.setShowWelcomme(isChecked);
            }
        });
        // Runs after the listener is attached, so if the state changes the listener fires and only
        // writes back the value just read.
        checkBoxShowOnStartup.setChecked(prefs.getShowWelcomme());
        // Prefills the stored credentials for index 1, the same index the login step writes on
        // success.
        editTextUsername.setText(UserSettingsActivity.getUsername(getActivity(), 1));
        editTextPassword.setText(UserSettingsActivity.getPassword(getActivity(), 1));
        // When a password is already stored, the show-password checkbox is hidden so the saved
        // password cannot be revealed.
        if (editTextPassword.getText() != null && editTextPassword.getText().length() > 0) {
            checkBoxShowPassword.setVisibility(View.GONE);
        }

        builder.setView(root);
        builder.setTitle(R.string.welcome_header);

        // Restored values replace the prefill above, and a missing step falls back to intro.
        if (savedInstanceState != null) {
            String step = savedInstanceState.getString(STEP);
            mStep = Step.valueOf(step == null ? Step.intro.toString() : step);
            editTextPassword.setText(savedInstanceState.getString(PASSWORD));
            editTextUsername.setText(savedInstanceState.getString(USERNAME));
            editTextEmail.setText(savedInstanceState.getString(EMAIL));
            editTextPostalcode.setText(savedInstanceState.getString(POSTALCODE));

            // show() is not called again after recreation, so the custom button handlers are
            // reattached here. Posting defers the call until the dialog has been created and
            // shown, when its buttons are available.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    setupButtonListeners((AlertDialog) getDialog());
                }
            });
        }

        switch (mStep) {
            case intro:
                root.findViewById(R.id.textViewIntro).setVisibility(View.VISIBLE);
                root.findViewById(R.id.layoutLogin).setVisibility(View.GONE);
                root.findViewById(R.id.layoutLoginHelp).setVisibility(View.GONE);
                root.findViewById(R.id.layoutDone).setVisibility(View.GONE);
                // Only show the checkbox while no cards are stored yet
                if (isAdded() && RejsekortStorage.getInstance(getActivity()).getCards(false).isEmpty()) {
                    checkBoxShowOnStartup.setVisibility(View.VISIBLE);
                } else {
                    checkBoxShowOnStartup.setVisibility(View.GONE);
                }
                // Skips login and goes straight to the privacy dialog; AlertDialog dismisses
                // itself after builder button clicks.
                builder.setNegativeButton(R.string.do_not_logon, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showPrivacy();
                    }
                });
                builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The current dialog closes on its own after this click while a new
                        // instance takes over at the login step.
                        new WelcomeDialog().setStep(Step.login).show(getFragmentManager(), "Welcomedialog-login");
                    }
                });
                break;
            case login:
                root.findViewById(R.id.textViewIntro).setVisibility(View.GONE);
                root.findViewById(R.id.layoutLogin).setVisibility(View.VISIBLE);
                root.findViewById(R.id.layoutLoginHelp).setVisibility(View.GONE);
                root.findViewById(R.id.layoutDone).setVisibility(View.GONE);
                checkBoxShowOnStartup.setVisibility(View.GONE);
                builder.setNegativeButton(R.string.previous, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new WelcomeDialog().setStep(Step.intro).show(getFragmentManager(), "Welcomedialog-intro");
                    }
                });
                // A null listener still creates the button. setupButtonListeners later replaces
                // its click handler, so the dialog stays open while the login is checked and when
                // it fails.
                builder.setPositiveButton(android.R.string.ok, null);
                root.findViewById(R.id.usernamehelp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This link is not a dialog button, so the dialog has to be dismissed
                        // explicitly before the help step is shown.
                        getDialog().dismiss();
                        new WelcomeDialog().setStep(Step.loginhelp).show(getFragmentManager(), "Welcomedialog-loginhelp");
                    }
                });
                break;
            case pin:
                root.findViewById(R.id.textViewIntro).setVisibility(View.GONE);
                root.findViewById(R.id.layoutLogin).setVisibility(View.GONE);
                root.findViewById(R.id.layoutLoginHelp).setVisibility(View.GONE);
                root.findViewById(R.id.layoutDone).setVisibility(View.GONE);
                root.findViewById(R.id.layoutPin).setVisibility(View.VISIBLE);
                checkBoxShowOnStartup.setVisibility(View.GONE);

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // Declining writes false for the PIN key in the default shared
                        // preferences, not through Prefs, then continues to the done step.
                        prefs.edit().putBoolean("pref_key_security_pin", false).apply();
                        new WelcomeDialog().setStep(Step.done).show(getFragmentManager(), "Welcomedialog-intro");
                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent pinIntent = new Intent(getContext(), CustomPinActivity.class);
                        pinIntent.putExtra("type", 0);
                        // Started from the activity so the result for REQUEST_CODE_ENABLE_PIN
                        // arrives there; this dialog shows no further step itself on this path.
                        getActivity().startActivityForResult(pinIntent, REQUEST_CODE_ENABLE_PIN);
                    }
                });
                break;
            case loginhelp:
                root.findViewById(R.id.textViewIntro).setVisibility(View.GONE);
                root.findViewById(R.id.layoutLogin).setVisibility(View.GONE);
                root.findViewById(R.id.layoutLoginHelp).setVisibility(View.VISIBLE);
                root.findViewById(R.id.layoutDone).setVisibility(View.GONE);
                checkBoxShowOnStartup.setVisibility(View.GONE);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        new WelcomeDialog().setStep(Step.login).show(getFragmentManager(), "Welcomedialog-login");
                    }
                });
                // The empty listener only makes the button exist; setupButtonListeners replaces it
                // with the forgot-username request.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                break;
            case done:
                root.findViewById(R.id.textViewIntro).setVisibility(View.GONE);
                root.findViewById(R.id.layoutLogin).setVisibility(View.GONE);
                root.findViewById(R.id.layoutLoginHelp).setVisibility(View.GONE);
                root.findViewById(R.id.layoutDone).setVisibility(View.VISIBLE);
                checkBoxShowOnStartup.setVisibility(View.GONE);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The privacy dialog is the last screen of the flow, reached both from
                        // here and from intro's skip button.
                        showPrivacy();
                    }
                });
                break;
        }

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets show be called from async callbacks such as onFinish even
        // after the activity has saved its state.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
        // The post runs after the dialog has been created. If getDialog is still null,
        // setupButtonListeners just returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setupButtonListeners((AlertDialog) getDialog());
            }
        });
    }

    /**
     * Only loginhelp and login get custom handlers. Setting a listener directly on the button
     * bypasses AlertDialog's automatic dismiss, so error messages can be shown in the still-open
     * dialog. Intro, pin and done rely on the builder listeners from onCreateDialog.
     */
    public void setupButtonListeners(final AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        switch (mStep) {
            case intro:
                break;
            case loginhelp:
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled first so repeated taps cannot start duplicate requests;
                        // onFinish enables it again.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        if (!isAdded()) return;
                        showCheckingLogin();
                        // Sends the typed email and postal code; the listener receives null on
                        // success or the exception that occurred.
                        RejsekortService.Companion.forgotUsername(editTextEmail.getText().toString(),
                                editTextPostalcode.getText().toString(),
                                new RejsekortService.FinishedListener() {
                            @Override
                            public void onFinish(Exception exception) {
                                // The progress view and button are reset before the isAdded check
                                // because they are views held in fields, not lookups through the
                                // fragment.
                                hideCheckingLogin();
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                if (isAdded()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("EmailOutcome", (exception == null ? "Ok" : exception.getMessage()));
                                    if (exception == null) {
                                        // Success!
                                        textViewError.setVisibility(View.VISIBLE);
                                        textViewError.setText(getString(R.string.username_help_email_sent));
                                        // On success the send button is hidden and the cancel
                                        // button is relabelled OK, but that button still reopens
                                        // the login step.
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(android.R.string.ok);
                                    } else {
                                        // An unknown email address gets its own message; any other
                                        // exception has its message inserted into a generic
                                        // help-error text.
                                        if (exception instanceof UnknownEmailAddressException) {
                                            textViewError.setText(getString(R.string.username_email_unknown));
                                        } else {
                                            // Any other error
                                            textViewError.setText(getString(R.string.username_help_error, exception.getMessage()));
                                        }
                                        textViewError.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                });
                break;
            case login:
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        if (!isAdded()) return;
                        showCheckingLogin();
                        // Checks the typed username and password; the listener gets null when the
                        // login is valid.
                        RejsekortService.Companion.checkLogin(editTextUsername.getText().toString(),
                                editTextPassword.getText().toString(),
                                new RejsekortService.FinishedListener() {
                            @Override
                            public void onFinish(Exception exception) {
                                hideCheckingLogin();
                                // Returns when the fragment is detached, since getActivity and
                                // getString below need an attached fragment.
                                if (!isAdded()) return;
                                if (exception == null) {
                                    Toast.makeText(getActivity(), R.string.login_valid, Toast.LENGTH_LONG).show();
                                    // Credentials are stored only after the server accepted them,
                                    // in the same index-1 slot read when the dialog opens.
                                    UserSettingsActivity.setUsername(getActivity(), 1, editTextUsername.getText().toString());
                                    UserSettingsActivity.setPassword(getActivity(), 1, editTextPassword.getText().toString());
                                    prefs.setShowWelcomme(false);
                                    // The cast requires the host activity to be a
                                    // RejsekortActivity.
                                    RejsekortActivity rejsekortActivity = ((RejsekortActivity) getActivity());
                                    rejsekortActivity.reloadFromServer(HistoryPeriod.ThreeMonths);
                                    dialog.dismiss();
                                    // This dialog is dismissed explicitly because the custom
                                    // handler bypassed auto-dismiss. The pin step is then shown.
                                    new WelcomeDialog().setStep(Step.pin).show(getFragmentManager(), "Welcomedialog-done");
                                } else {
                                    // Ouch, we failed
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    Log.i("WelcomeDialog", "Check login exception", exception);
                                    // Every failure branch returns focus to the username field and
                                    // shows a message matched to the exception type. The terms
                                    // case includes the account name, and unknown errors are also
                                    // logged at error level.
                                    if (exception instanceof LoginException) {
                                        // Invalid login credentials
                                        editTextUsername.requestFocus();
                                        textViewError.setText(R.string.login_invalid);
                                        textViewError.setVisibility(View.VISIBLE);
                                    } else if (exception instanceof ServerDownException) {
                                        editTextUsername.requestFocus();
                                        textViewError.setText(R.string.error_rejsekort_down);
                                        textViewError.setVisibility(View.VISIBLE);
                                    } else if (exception instanceof TermsAndConditionsException) {
                                        editTextUsername.requestFocus();
                                        textViewError.setText(getString(R.string.error_terms_and_conditions, ((TermsAndConditionsException) exception).getAccountName()));
                                        textViewError.setVisibility(View.VISIBLE);
                                    } else {
                                        editTextUsername.requestFocus();
                                        textViewError.setText(getString(R.string.check_login_error, exception.getMessage()));
                                        textViewError.setVisibility(View.VISIBLE);
                                        Log.e("WelcomeDialog", "Unknown error on login", exception);
                                    }
                                }
                            }
                        });
                    }
                });
                break;
            // Pin and done use only the builder listeners set in onCreateDialog.
            case pin:
                break;
            case done:
                break;
        }
    }

    protected void showCheckingLogin() {
        // Any earlier error is cleared, so a new attempt does not show a stale message next to the
        // progress view.
        textViewError.setVisibility(View.GONE);
        layoutCheckingLogin.setVisibility(View.VISIBLE);
    }

    protected void hideCheckingLogin() {
        layoutCheckingLogin.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the step and all four fields, including the password, so onCreateDialog can
        // rebuild the same screen after recreation.
        savedInstanceState.putString(STEP, mStep.toString());
        savedInstanceState.putString(EMAIL, editTextEmail.getText().toString());
        savedInstanceState.putString(POSTALCODE, editTextPostalcode.getText().toString());
        savedInstanceState.putString(USERNAME, editTextUsername.getText().toString());
        savedInstanceState.putString(PASSWORD, editTextPassword.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Returns this so it can be chained straight into show, which is how every step transition in
     * this class uses it.
     */
    public WelcomeDialog setStep(Step step) {
        mStep = step;
        return this;
    }

    private void showPrivacy() {
        // Depends on getActivity, so it is called only from the button handlers of a dialog that
        // is still showing.
        new PrivacyDialog(getActivity()).show();
    }
}
