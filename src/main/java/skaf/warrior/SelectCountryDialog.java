package skaf.warrior;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

/**
 * Edits the "filterPeopleFrom" preference, where "all" means no country filter and any other value
 * is a country name.
 */
public class SelectCountryDialog extends DialogFragment {

    /**
     * These views are set in onCreateDialog and read later by the click listeners.
     */
    EditText editText;
    CheckBox checkBox;
    SharedPreferences sharedPreferences;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builder AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        //Shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Create the dialog
        builder.setMessage(getActivity().getString(R.string.selectCountry));

        // Add the layout to the dialog
        LinearLayout contentView = (LinearLayout)inflater.inflate(R.layout.select_country_dialog,null);

        editText = (EditText)contentView.findViewById(R.id.country);
        checkBox = (CheckBox)contentView.findViewById(R.id.all_countries);

        // The "all" sentinel is shown as an empty field rather than as text.
        String country = !sharedPreferences.getString("filterPeopleFrom", "all").equals("all") ?
                sharedPreferences.getString("filterPeopleFrom", "all") : "";

        // Show the current country if it was selected
        editText.setText(country);

        // If the all countries is checked then disable the edittext
        if(sharedPreferences.getString("filterPeopleFrom", "all").equals("all")) {
            // mutate() keeps the color filter from reaching other views that share this background
            // drawable.
            editText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.base), PorterDuff.Mode.SRC_ATOP);
            editText.setTextColor(getResources().getColor(R.color.base));
            // A disabled field gets no clicks, so the country picker cannot open while "all" is
            // checked.
            editText.setEnabled(false);

            checkBox.setChecked(true);
        }

        // Action when country is clicked
        editText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Create the action to perform after the country is selected
                CountryPicker picker = new CountryPicker.Builder().with(getContext())
                        .listener(new OnCountryPickerListener() {
                            // The country name as shown by the picker is what gets stored as the
                            // filter value.
                            @Override public void onSelectCountry(Country country) {
                                // show the country name
                                editText.setText(country.getName());
                            }
                        }).build();
                // Show the country picker
                picker.showDialog(getActivity());
            }
        });

        // Action when all countries is clicked
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId()==R.id.all_countries){
                    // If it is selected then disable the edittext
                    if (checkBox.isChecked()) {
                        editText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.base), PorterDuff.Mode.SRC_ATOP);
                        editText.setTextColor(getResources().getColor(R.color.base));
                        editText.setEnabled(false);
                    } else { // if not enable
                        // Unchecking restores the black styling and lets the field open the picker
                        // again.
                        editText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
                        editText.setTextColor(getResources().getColor(R.color.black));
                        editText.setEnabled(true);
                    }
                }
            }
        });

        // Add action buttons
        builder.setView(contentView);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // If all countries is not checked then save the country selected
                if (!checkBox.isChecked()) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The text is saved as it stands, so unchecking "all" without picking a
                    // country stores an empty string.
                    editor.putString("filterPeopleFrom", editText.getText().toString());
                    editor.apply();
                } else { // if it is all
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("filterPeopleFrom", "all");
                    editor.apply();
                }
                // Dismiss the dialog and reset the people list
                SelectCountryDialog.this.dismiss();
                ((PrincipalTabs)getActivity()).resetPeopleList();
            }
        });
        // Cancel leaves the preference unchanged.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Return the dialog
        return builder.create();
    }
}
