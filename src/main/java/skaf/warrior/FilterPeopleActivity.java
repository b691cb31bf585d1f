/*
 * Lets the user set the people filter (an age range, a gender, an ordering and a country), all
 * kept in default shared preferences. Gender and ordering are written as soon as their radio
 * buttons change, while the age range and country are written only when the Save menu item is
 * chosen. Save then reads every filter value back, sends it as a "savePref" RPC through
 * XmppServiceCommand, sets RESULT_OK and closes the activity. The stored country uses "all" for no
 * country filter, shown on screen as the localized all-countries label.
 */
package skaf.warrior;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import java.util.HashMap;
import java.util.Map;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class FilterPeopleActivity extends AppCompatActivity {

    /**
     * Built in code rather than from the layout, limited to ages 14 to 90, and read only when Save
     * is chosen.
     */
    private RangeSeekBar<Integer> rangeSeekBar;
    /**
     * One editor shared by the radio listeners and the Save handler; each write is followed by
     * apply.
     */
    private SharedPreferences.Editor editor;
    private EditText editText;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filters_people);
        Toolbar toolbr = findViewById(R.id.toolbar);
        setSupportActionBar(toolbr);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        String birthday = sharedPreferences.getString("birthdayUser", "");

        rangeSeekBar = new RangeSeekBar<>(this);
        rangeSeekBar.setRangeValues(14, 90);

        // The first two entries serve as default minimum and maximum age while no filter has been
        // saved yet.
        int ages[] = Tools.rangeAgePred(birthday);

        // A saved filter wins over the birthday-based defaults; those are used only while the key
        // is absent.
        rangeSeekBar.setSelectedMinValue(PreferenceManager.getDefaultSharedPreferences(this).getInt("prefMinAgeFilter", ages[0]));
        rangeSeekBar.setSelectedMaxValue(PreferenceManager.getDefaultSharedPreferences(this).getInt("prefMaxAgeFilter", ages[1]));
        rangeSeekBar.setTextAboveThumbsColorResource(R.color.black);


        FrameLayout layout = findViewById(R.id.seekbar_placeholder);
        layout.addView(rangeSeekBar);

        RadioGroup radioGroup = findViewById(R.id.filterGender);

        RadioGroup radioOrderBy = findViewById(R.id.orderPeople);

        String peopleList = sharedPreferences.getString("people_list", "maleAndFemale");

        // Case order does not matter in a switch: "male" and "female" pick their buttons and every
        // other value, including the default "maleAndFemale", checks women_and_men.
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

        // No default branch here, so an unrecognised ordering leaves neither button checked.
        switch (orderBy){

            case "by_reputation":
                radioOrderBy.check(R.id.byReputationPeople);
                break;
            case "by_last_conn":
                radioOrderBy.check(R.id.byLastConnPeople);
                break;

        }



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

        TextView aboutFilters = findViewById(R.id.aboutFilters);
        aboutFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Alert gets its text through the title and message extras.
                Intent intent = new Intent(FilterPeopleActivity.this, Alert.class ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                intent.putExtra("title", getString(R.string.aboutFilters));
                intent.putExtra("message", getString(R.string.aboutFiltersInfo));

                startActivity(intent);

            }
        });

        editText = findViewById(R.id.country);

        String country;

        // The sentinel "all" is displayed as the localized all-countries label and turned back
        // into "all" on Save.
        if(sharedPreferences.getString("filterPeopleFrom", "all").equals("all")){
            country = getString(R.string.allCountries);
        }else {
            country = sharedPreferences.getString("filterPeopleFrom", "all");
        }

        editText.setText(country);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CountryPicker picker =
                        new CountryPicker.Builder().with(FilterPeopleActivity.this)
                                .listener(new OnCountryPickerListener() {
                                    @Override
                                    public void onSelectCountry(Country country) {
                                        // Only the field changes here; the country reaches
                                        // preferences when Save is chosen.
                                        editText.setText(country.getName());


                                    }
                                }).build();

                // Adds an all-countries entry at the top of the picker list, borrowing the flag of
                // the entry at index 18, so the list needs at least 19 countries. Picking it puts
                // the localized label in the field, which Save stores as "all".
                Country c = new Country();
                c.setFlag(picker.getCountries().get(18).getFlag());
                c.setName(getString(R.string.allCountries));

                picker.getCountries().add(0, c);

                picker.showDialog(FilterPeopleActivity.this);


            }
        });




    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filters, menu);
        return true;
    }


    /**
     * Reads the stored values rather than the widgets, so it must run after the Save handler's
     * apply; apply updates the in-memory preferences at once, so the values read here are the new
     * ones. Ages are sent as decimal strings, for example 18 becomes "18".
     */
    private void save(){

        String birthday = sharedPreferences.getString("birthdayUser", "");

        int ages[] = Tools.rangeAgePred(birthday);

        String from = sharedPreferences.getString("filterPeopleFrom", "all");
        String gender = sharedPreferences.getString("people_list", "maleAndFemale");
        String orderBy = sharedPreferences.getString("order_people", "by_last_conn");
        String username = sharedPreferences.getString("usernameUser", "");

        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("orderBy", orderBy);
        messageMap.put("filterCountry", from);
        messageMap.put("username", username);
        messageMap.put("gender", gender);
        messageMap.put("minAge", sharedPreferences.getInt("prefMinAgeFilter", ages[0]) + "");
        messageMap.put("maxAge", sharedPreferences.getInt("prefMaxAgeFilter", ages[1]) + "");

        XmppServiceCommand.sendRPCMessage(this, messageMap, "savePref");




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        if (itemId == R.id.save) {
            editor.putInt("prefMinAgeFilter", rangeSeekBar.getSelectedMinValue());
            editor.putInt("prefMaxAgeFilter", rangeSeekBar.getSelectedMaxValue());
            // Saving also clears the only_blocked_people flag.
            editor.putBoolean("only_blocked_people", false);


            // A field showing the all-countries label, whether from the start or picked as the
            // first picker entry, is stored as "all"; any other text is stored as the country
            // name.
            if(!editText.getText().toString().equals(getString(R.string.allCountries))){
                editor.putString("filterPeopleFrom", editText.getText().toString());
            }
            else {
                editor.putString("filterPeopleFrom", "all");
            }

            editor.apply();
            // Reports RESULT_OK to an activity that started this one for a result.
            setResult(RESULT_OK);
            Toast.makeText(getApplicationContext(), R.string.changesSaved, Toast.LENGTH_SHORT).show();

            save();

            finish();

            return true;
        }

        // Leaving by the home button skips the age and country writes and the RPC, but gender and
        // ordering were already saved by their listeners.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }





}
