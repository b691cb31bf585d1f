/*
 * Hosts a preference screen under a toolbar whose up arrow closes it, and writes each choice to
 * the default shared preferences. The fragment listens to those preferences from creation to
 * destruction, so every change, including the wallpaper it writes itself, marks the activity's
 * result as OK. Picking the wallpaper opens a chooser that offers the gallery plus
 * DefaultWallpaper; the answer comes back in onActivityResult and is stored or cleared under
 * pathWallpaper.
 */
package skaf.warrior;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Preferences screen (res/xml/preferences.xml). Any change makes the result RESULT_OK, which
 * tells PrincipalTabs to refresh its tabs.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar was just installed as the action bar, so getSupportActionBar is not null
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A restored instance already holds its fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settingsContainer, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing keeps any result already set by onSharedPreferenceChanged.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the preferences in the default shared preferences, where FcmListenerService,
     * PeopleListFragment and the chat read them. "pathWallpaper" holds the picture chosen for the
     * chat background; choosing DefaultWallpaper removes it.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final int REQUEST_WALLPAPER = 1;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // Needed for onSharedPreferenceChanged to fire; it is paired with the unregister in
            // onDestroy.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            findPreference("pathWallpaper").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A picture from the gallery, or the default background.
                    Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    Intent chooser = Intent.createChooser(pick, preference.getTitle());
                    // DefaultWallpaper is offered beside the gallery apps as an extra choice in
                    // the chooser.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(getActivity(), DefaultWallpaper.class)});
                    // Started from the fragment, so the answer reaches this fragment's
                    // onActivityResult under REQUEST_WALLPAPER.
                    startActivityForResult(chooser, REQUEST_WALLPAPER);
                    return true;
                }
            });
        }

        @Override
        public void onDestroy() {
            // Stops change callbacks once the fragment is gone.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Runs for every key, so any change, the wallpaper included, makes the result OK.
            getActivity().setResult(RESULT_OK);
            // Only this setting lives on the server: other members then see invitations disabled.
            if ("disableInvitations".equals(key)) {
                Map<String, Object> params = new HashMap<>();
                // An empty username is sent when none is stored.
                params.put("username", sharedPreferences.getString("usernameUser", ""));
                params.put("disable", sharedPreferences.getBoolean(key, false));
                XmppServiceCommand.sendRPCMessage(getActivity(), params, "disableInvitations");
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Answers to other requests and cancelled picks leave the setting unchanged.
            if (requestCode != REQUEST_WALLPAPER || resultCode != RESULT_OK) return;
            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            // DefaultWallpaper answers with the extra "result" set to "defaultWallpaper"; any
            // other answer carries the picture's Uri, stored as text.
            if ("defaultWallpaper".equals(data.getStringExtra("result"))) editor.remove("pathWallpaper");
            else editor.putString("pathWallpaper", data.getData().toString());
            // Writing the preference also fires onSharedPreferenceChanged, so a new wallpaper sets
            // RESULT_OK too.
            editor.apply();
        }
    }
}
