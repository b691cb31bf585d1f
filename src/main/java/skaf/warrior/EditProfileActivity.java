package skaf.warrior;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Editing of the own profile: name, status, gender, birthday, country and city. The Save menu
 * item stores them in the preferences PrincipalTabs fills and sends them with the "saveProfile"
 * RPC. Right after sign-up ("isFirstEdit") saving goes on to the main tabs.
 */
public class EditProfileActivity extends AppCompatActivity {

    private EditText name, status, gender, birthday, country, city;
    private SharedPreferences sharedPreferences;
    private boolean isFirstEdit;
    /**
     * Shown genders and the values the server keeps for them, at the same index.
     */
    private String[] genders, genderValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isFirstEdit = getIntent().getBooleanExtra("isFirstEdit", false);
        // After sign-up there is no screen to go back to, so Home is offered only on later edits.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isFirstEdit);

        genders = getResources().getStringArray(R.array.genderEntries);
        genderValues = getResources().getStringArray(R.array.genderValues);

        name = findViewById(R.id.editName);
        status = findViewById(R.id.editStatus);
        gender = findViewById(R.id.gender);
        birthday = findViewById(R.id.birthday);
        country = findViewById(R.id.country);
        city = findViewById(R.id.editCity);

        name.setText(sharedPreferences.getString("nameUser", ""));
        status.setText(sharedPreferences.getString("statusUser", ""));
        int posGender = Arrays.asList(genderValues).indexOf(sharedPreferences.getString("genderUser", ""));
        gender.setText(posGender < 0 ? "" : genders[posGender]);
        birthday.setText(sharedPreferences.getString("birthdayUser", ""));
        country.setText(sharedPreferences.getString("countryUser", ""));
        city.setText(sharedPreferences.getString("cityUser", ""));

        // The pickers write their choice straight into R.id.gender and R.id.birthday.
        gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putStringArray("listGenders", genders);
                GenderPickerFragment picker = new GenderPickerFragment();
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "genderPicker");
            }
        });

        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("date", birthday.getText().toString());
                DatePickerFragment picker = new DatePickerFragment();
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "datePicker");
            }
        });

        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPicker picker =
                        new CountryPicker.Builder().with(EditProfileActivity.this)
                                .listener(new OnCountryPickerListener() {
                                    @Override
                                    public void onSelectCountry(Country selected) {
                                        country.setText(selected.getName());
                                    }
                                }).build();
                picker.showDialog(EditProfileActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    /**
     * Name, status, country and city travel Base64-encoded, as get_info_account answers them;
     * gender and birthday ("year/month/day/") as they are.
     */
    private void save() {
        int posGender = Arrays.asList(genders).indexOf(gender.getText().toString());
        String genderValue = posGender < 0 ? "" : genderValues[posGender];

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("nameUser", name.getText().toString());
        editor.putString("statusUser", status.getText().toString());
        editor.putString("genderUser", genderValue);
        editor.putString("birthdayUser", birthday.getText().toString());
        editor.putString("countryUser", country.getText().toString());
        editor.putString("cityUser", city.getText().toString());
        editor.apply();

        Map<String, Object> params = new HashMap<>();
        params.put("username", sharedPreferences.getString("usernameUser", ""));
        params.put("name", Tools.encodeBase64(name.getText().toString()));
        params.put("status", Tools.encodeBase64(status.getText().toString()));
        params.put("gender", genderValue);
        params.put("birthday", birthday.getText().toString());
        params.put("country", Tools.encodeBase64(country.getText().toString()));
        params.put("city", Tools.encodeBase64(city.getText().toString()));
        XmppServiceCommand.sendRPCMessage(this, params, "saveProfile");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.save) {
            save();
            Toast.makeText(getApplicationContext(), R.string.changesSaved, Toast.LENGTH_SHORT).show();
            // RESULT_OK tells the own profile to show the new values.
            setResult(RESULT_OK);
            if (isFirstEdit) startActivity(new Intent(this, PrincipalTabs.class));
            finish();
            return true;
        }

        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
