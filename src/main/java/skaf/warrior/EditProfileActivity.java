package skaf.warrior;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Editing of the own profile: name, status, gender, birthday, country, city, photo and video. The
 * Save menu item stores them in the preferences PrincipalTabs fills and sends them with the
 * "saveProfile" RPC; a new photo or video is uploaded to S3 and then named to the server
 * ("update_profile_image", "update_profile_image_thumb", "update_profile_video"). Right after
 * sign-up ("isFirstEdit") saving goes on to the main tabs.
 */
public class EditProfileActivity extends AppCompatActivity {

    private EditText name, status, gender, birthday, country, city;
    private SharedPreferences sharedPreferences;
    private boolean isFirstEdit;
    /**
     * Shown genders and the values the server keeps for them, at the same index.
     */
    private String[] genders, genderValues;
    private static final int REQUEST_PHOTO = 2, REQUEST_VIDEO = 3;
    private HandlerIntentsFile handlerIntentsFile;
    private ImageView picture;
    /**
     * Where the camera writes a photo taken for the profile.
     */
    private File takenPhoto;
    /**
     * Photo and video chosen on this screen, uploaded on Save; removedPicture once the photo was
     * removed.
     */
    private File newPicture, newVideo;
    private boolean removedPicture;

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

        handlerIntentsFile = new HandlerIntentsFile(getPackageManager(), this);
        picture = findViewById(R.id.profilePicture);
        Tools.setPictureInBackground(sharedPreferences.getString("pictureUser", ""), this, picture, false);

        // The profile photo chooser has no camera entry of its own, so one is added here, and
        // ClearProfilePhoto answers "removedPicture".
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takenPhoto = Tools.createTempImg(EditProfileActivity.this);
                List<Intent> knownIntents = new ArrayList<>();
                knownIntents.add(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takenPhoto)));
                knownIntents.add(new Intent(EditProfileActivity.this, ClearProfilePhoto.class));
                startActivityForResult(handlerIntentsFile.makeAndGetChooserIntent(R.string.profilePhoto, knownIntents), REQUEST_PHOTO);
            }
        });

        findViewById(R.id.profileVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(handlerIntentsFile.makeAndGetChooserIntent(R.string.profileVideo), REQUEST_VIDEO);
            }
        });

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

    /**
     * A picked photo or video comes as a Uri and is copied to a file of the app; a taken one is
     * already in its file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) return;
        boolean picked = intent != null && intent.getData() != null;
        if (requestCode == REQUEST_PHOTO) {
            removedPicture = intent != null && "removedPicture".equals(intent.getStringExtra("result"));
            if (removedPicture) {
                newPicture = null;
                Glide.with(this).load(R.drawable.default_picture_tools).into(picture);
            } else {
                newPicture = picked ? Tools.copyToFile(this, intent.getData(), Tools.createTempImg(this)) : takenPhoto;
                Glide.with(this).load(newPicture).into(picture);
            }
        } else if (requestCode == REQUEST_VIDEO) {
            newVideo = picked ? Tools.copyToFile(this, intent.getData(), Tools.createTempVid(this)) : new File(handlerIntentsFile.mCurrentVideoPath);
        }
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
        saveMedia();
    }

    /**
     * The photo and video go under "files/"; the server keeps the photo's key and the key of its
     * thumbnail ("thumb_" before the name), and the video's file name. The preferences get the
     * keys once the upload is done. The application context is used, because the uploads may end
     * after this screen.
     */
    private void saveMedia() {
        final Context context = getApplicationContext();
        final String username = sharedPreferences.getString("usernameUser", "");
        if (removedPicture) {
            sharedPreferences.edit().putString("pictureUser", "").apply();
            updateProfileMedia(context, username, "update_profile_image", "profile_picture", "");
            updateProfileMedia(context, username, "update_profile_image_thumb", "profile_picture_thumb", "");
        }
        if (newPicture != null) {
            final String name = newPicture.getName();
            HandlerUploads.upload(context, newPicture, new Runnable() {
                @Override
                public void run() {
                    sharedPreferences.edit().putString("pictureUser", QuickstartPreferences.FILES_URL + name).apply();
                    updateProfileMedia(context, username, "update_profile_image", "profile_picture", QuickstartPreferences.FILES_URL + name);
                    updateProfileMedia(context, username, "update_profile_image_thumb", "profile_picture_thumb", QuickstartPreferences.FILES_URL + "thumb_" + name);
                }
            });
        }
        if (newVideo != null) {
            final String name = newVideo.getName();
            HandlerUploads.upload(context, newVideo, new Runnable() {
                @Override
                public void run() {
                    sharedPreferences.edit().putString("videoUser", QuickstartPreferences.FILES_URL + name).apply();
                    updateProfileMedia(context, username, "update_profile_video", "profile_video", name);
                }
            });
        }
    }

    private static void updateProfileMedia(Context context, String username, String method, String field, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put(field, value);
        XmppServiceCommand.sendRPCMessage(context, params, method);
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
