/*
 * Offers the people filter as a dialog: an age range, gender, ordering and a country, stored in
 * default shared preferences. Gender and ordering are written as soon as a radio button changes;
 * age range and country are written only by Save, which then dismisses the dialog and has the host
 * PrincipalTabs reset its people list. No country filter is stored as "all" and shown as an empty,
 * greyed field with the all-countries check box ticked. The check box and the country field keep
 * each other in step through the picker listener and the check box click handler.
 */
package skaf.warrior;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class FilterPeopleDialog extends DialogFragment {

    SharedPreferences sharedPreferences;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        builder.setMessage(getActivity().getString(R.string.filters));


        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = SP.edit();
        // Created in code with ages 14 to 90 and placed into the layout's seekbar_placeholder
        // frame.
        final RangeSeekBar<Integer> rangeSeeekBar =  new RangeSeekBar<>(getActivity());
        rangeSeeekBar.setRangeValues(14, 90);

        // Defaults come from the stored birthday through Tools.rangeAgePred and apply only while
        // no age filter has been saved.
        int ages[] = Tools.rangeAgePred(SP.getString("birthdayUser", ""));

        rangeSeeekBar.setSelectedMinValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("prefMinAgeFilter", ages[0]));
        rangeSeeekBar.setSelectedMaxValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("prefMaxAgeFilter", ages[1]));
        rangeSeeekBar.setTextAboveThumbsColorResource(R.color.black);

        // Inflated without a parent since setView attaches it to the dialog.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.filters_people_dialog, null);

        FrameLayout layout = rootView.findViewById(R.id.seekbar_placeholder);
        layout.addView(rangeSeeekBar);

        RadioGroup radioGroup = rootView.findViewById(R.id.filterGender);

        RadioGroup radioOrderBy = rootView.findViewById(R.id.orderPeople);

        String peopleList = sharedPreferences.getString("people_list", "maleAndFemale");

        // Any value but "male" or "female", the default included, checks women_and_men, whatever
        // the case order.
        switch (peopleList){
            default:
                radioGroup.check(R.id.women_and_men);
                break;
            case "male":
                radioGroup.check(R.id.men);
                break;
            case "female":
                radioGroup.check(R.id.women);
                break;
        }

        String orderBy = sharedPreferences.getString("order_people", "by_last_conn");

        // An unknown ordering matches no case and leaves no button checked.
        switch (orderBy){

            case "by_reputation":
                radioOrderBy.check(R.id.byReputationPeople);
                break;
            case "by_last_conn":
                radioOrderBy.check(R.id.byLastConnPeople);
                break;

        }

        // Written and applied right away, so Cancel does not undo a gender or ordering change.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {

                if(id == R.id.women_and_men){
                    editor.putString("people_list", "maleAndFemale");
                    editor.apply();
                }
                else if(id == R.id.women)
                {
                    editor.putString("people_list", "female");
                    editor.apply();
                }
                else if(id == R.id.men)
                {
                    editor.putString("people_list", "male");
                    editor.apply();
                }

            }
        });

        radioOrderBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {

                if(id == R.id.byReputationPeople){
                    editor.putString("order_people", "by_reputation");
                    editor.apply();
                }
                else if(id == R.id.byLastConnPeople){
                    editor.putString("order_people", "by_last_conn");
                    editor.apply();
                }

            }
        });



        final EditText editText = rootView.findViewById(R.id.country);
        final CheckBox checkBox = rootView.findViewById(R.id.all_countries);

        String country;

        // With no country filter the field stays empty; the check box below shows that state
        // instead.
        if(sharedPreferences.getString("filterPeopleFrom", "all").equals("all")){
            country = "";
        }else {
            country = sharedPreferences.getString("filterPeopleFrom", "all");
        }

        editText.setText(country);

        // Tints the field with the base colour and locks the check box on, since with no country
        // chosen there is nothing to untick it for. mutate keeps the tint from reaching other
        // views that share the same background drawable.
        if(sharedPreferences.getString("filterPeopleFrom", "all").equals("all")){

            Drawable editTextBackground = editText.getBackground().mutate();
            editTextBackground.setColorFilter(getResources().getColor(R.color.base), PorterDuff.Mode.SRC_ATOP);
            editText.setTextColor(getResources().getColor(R.color.base));

            checkBox.setEnabled(false);
            checkBox.setChecked(true);

        }

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CountryPicker picker =
                        new CountryPicker.Builder().with(getContext())
                                .listener(new OnCountryPickerListener() {
                                    @Override
                                    public void onSelectCountry(Country country) {
                                        // Choosing a country turns the field black and frees the
                                        // check box, unticked, so Save will store the chosen name.
                                        Drawable editTextBackground = editText.getBackground().mutate();
                                        editTextBackground.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
                                        editText.setTextColor(getResources().getColor(R.color.black));

                                        checkBox.setEnabled(true);
                                        checkBox.setChecked(false);

                                        editText.setText(country.getName());

                                    }
                                }).build();

                picker.showDialog(getActivity());

            }
        });


        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Three cases, checked after the click has already toggled the box: unticked with
                // an empty field is forced back on, because no country would be left; ticked greys
                // the field; unticked with a country blacks it. For example, unticking while the
                // field reads a country name keeps it unticked and restores black text.
                if (view.getId() == R.id.all_countries) {

                    if(!checkBox.isChecked() && editText.getText().toString().isEmpty()){

                        checkBox.setChecked(true);

                    }
                    else if(checkBox.isChecked()) {

                        Drawable editTextBackground = editText.getBackground().mutate();
                        editTextBackground.setColorFilter(getResources().getColor(R.color.base), PorterDuff.Mode.SRC_ATOP);
                        editText.setTextColor(getResources().getColor(R.color.base));


                    }
                    else{

                        Drawable editTextBackground = editText.getBackground().mutate();
                        editTextBackground.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
                        editText.setTextColor(getResources().getColor(R.color.black));
                    }

                }

            }
        });


        builder.setView(rootView)
                // Add action buttons
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Age bounds come straight from the seek bar thumbs, within 14 to 90.
                        editor.putInt("prefMinAgeFilter", rangeSeeekBar.getSelectedMinValue());
                        editor.putInt("prefMaxAgeFilter", rangeSeeekBar.getSelectedMaxValue());
                        editor.putBoolean("only_blocked_people", false);
                        editor.apply();

                        // The check box decides, not the text: when ticked, "all" is stored even
                        // if a country name is still in the field.
                        if(!checkBox.isChecked()){
                            editor.putString("filterPeopleFrom", editText.getText().toString());
                            editor.apply();
                        }
                        else {
                            editor.putString("filterPeopleFrom", "all");
                            editor.apply();
                        }

                        FilterPeopleDialog.this.dismiss();

                        // The host activity must be a PrincipalTabs for this cast; its
                        // resetPeopleList runs after the new values are applied.
                        PrincipalTabs pt = (PrincipalTabs) getActivity();
                        pt.resetPeopleList();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel writes nothing here, dropping age and country edits but not the radio
                    // choices already applied.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        return builder.create();

    }

}
