/*
 * Lets the user edit the active card's name, low-balance threshold and three warning flags, and
 * saves after every change. onResume fills the controls from the activity's active card and only
 * then sets allDataLoaded. Each text edit or checkbox click calls persist, which does nothing
 * until that flag is set. persist parses the threshold, writes all five values through
 * RejsekortStorage, then has the activity reload its cards and reselect the active one. onPause
 * clears the flag, so on each resume the controls are reloaded before any change is saved again.
 */
package dk.quanelio.rejsekort.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.activities.BaseRejsekortActivity;
import dk.quanelio.rejsekort.database.RejsekortStorage;

public class EditCardFragment extends RejsekortFragment{
    private static final String TAG = "EditCardFragment";
    EditText cardNameTextView;
    EditText lowBalanceTextView;

    CheckBox warnLowBalance, warnReload, warnUpdates;
    /**
     * Gate for persist. It stays false until loadDataIntoControls has filled every control from an
     * active card, and onPause sets it back to false.
     */
    boolean allDataLoaded = false;


    public EditCardFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_editcard, container, false);

        cardNameTextView = (EditText) rootView.findViewById(R.id.textViewCardName);
        lowBalanceTextView = (EditText) rootView.findViewById(R.id.textViewLowBalance);
        warnLowBalance = (CheckBox) rootView.findViewById(R.id.checkBoxWarnLowBalance);
        warnReload = (CheckBox) rootView.findViewById(R.id.checkBoxWarnReload);
        warnUpdates = (CheckBox) rootView.findViewById(R.id.checkBoxWarnUpdates);

        // TextWatchers also fire for setText calls, so loading the name and threshold reaches
        // persist. The allDataLoaded gate keeps that load from being written straight back.
        cardNameTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                persist();

            }
        });
        lowBalanceTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                persist();

            }
        });
        warnLowBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persist();
            }
        });
        warnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persist();
            }
        });
        warnUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persist();
            }
        });


        return rootView;
    }
    @Override
    public void onResume() {

        loadDataIntoControls(getView());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because the flag is cleared here, the setText calls in the next onResume load the
        // controls without triggering a save.
        allDataLoaded = false;
    }

    private void loadDataIntoControls(View view) {
        BaseRejsekortActivity activity = getRejsekortActivity();
        cardNameTextView .setText(activity.getActiveCardName());
        // With no active card or no stored threshold the field is cleared, and any later save
        // would store it as 0.
        if (activity.getActiveCard()==null || activity.getActiveCard().getLowBalanceWarningVal() == null)
            lowBalanceTextView.setText("");
        else
            lowBalanceTextView.setText(Integer.toString(activity.getActiveCard().getLowBalanceWarningVal()));
        // Without an active card the flags stay as they are and nothing is loaded to save.
        if (activity.getActiveCard() == null)
            return;

        // The flags are strings. Only "Y" in any letter case ticks a box, so null or any other
        // value shows unchecked.
        warnLowBalance.setChecked("Y".equalsIgnoreCase(activity.getActiveCard().getWarnLowBalance()));
        warnReload.setChecked("Y".equalsIgnoreCase(activity.getActiveCard().getWarnReload()));
        warnUpdates.setChecked("Y".equalsIgnoreCase(activity.getActiveCard().getWarnUpdates()));
        allDataLoaded = true;
    }


    private void persist() {
        if (getActivity() == null || !allDataLoaded)
            return;

        RejsekortStorage storage = RejsekortStorage.getInstance(getActivity());
        Integer lowBalanceVal;
        try {
            // Empty or non-numeric text such as "" or "12a" saves as 0 instead of aborting the
            // save.
            lowBalanceVal = Integer.valueOf(lowBalanceTextView.getText().toString());
        } catch (NumberFormatException e) {
            lowBalanceVal = 0;
        }



        storage.updateCardNameAndStuff(getRejsekortActivity().getActiveCard(),
                cardNameTextView.getText().toString(),
                lowBalanceVal,
                warnLowBalance.isChecked(),
                warnReload.isChecked(),
                warnUpdates.isChecked());

        // Reloading and reselecting afterwards means later getActiveCard calls return the card
        // with the values just written.
        getRejsekortActivity().reloadCardsFromDb();
        getRejsekortActivity().setActiveCardFromPrefs();

    }

}
