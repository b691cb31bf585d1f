/*
 * Checks the people filters in two places under Robolectric. FilterPeopleActivity must show the
 * choices stored in the default shared preferences, and on Save it must write the edited choices
 * back, finish with RESULT_OK and send them in a savePref RPC. FilterPeopleDialog, opened over
 * PrincipalTabs, must store "all" as the country when the all-countries box is switched off while
 * no country is typed. Each test writes the preferences before it builds its screen, because the
 * screens read them during setup.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * J9: the filters screen shows the stored choices; Save stores and sends the new ones.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    @Test
    public void restoresAndSavesTheFilters() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A new username on every run, taken from the nanosecond clock, so the username found in
        // savePref can only have come from this test's preferences.
        String name = "filt" + System.nanoTime();
        // Stores every value the screen restores. only_blocked_people starts as true so that the
        // check after Save can see it change to false.
        prefs.edit().putString("usernameUser", name).putString("people_list", "female").putString("order_people", "by_reputation")
                .putString("filterPeopleFrom", "Spain").putInt("prefMinAgeFilter", 20).putInt("prefMaxAgeFilter", 40)
                .putBoolean("only_blocked_people", true).apply();

        // setup() drives create, start and resume, so the stored values are already in the views
        // when the asserts below run.
        FilterPeopleActivity act = Robolectric.buildActivity(FilterPeopleActivity.class).setup().get();
        EditText country = act.findViewById(R.id.country);
        // The range bar is not looked up by id. It is taken as child 0 of the placeholder frame,
        // which the activity fills during setup.
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> ages = (RangeSeekBar<Integer>) ((FrameLayout) act.findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        // The stored strings select radio buttons: female selects women and by_reputation selects
        // byReputationPeople.
        assertEquals(R.id.women, ((RadioGroup) act.findViewById(R.id.filterGender)).getCheckedRadioButtonId());
        assertEquals(R.id.byReputationPeople, ((RadioGroup) act.findViewById(R.id.orderPeople)).getCheckedRadioButtonId());
        assertEquals("Spain", country.getText().toString());
        assertEquals(20, (int) ages.getSelectedMinValue());
        assertEquals(40, (int) ages.getSelectedMaxValue());

        // Only the lower bound moves, from 20 to 25, so savePref must carry the new minimum beside
        // the unchanged maximum of 40.
        ages.setSelectedMinValue(25);
        act.findViewById(R.id.men).performClick();
        act.findViewById(R.id.byLastConnPeople).performClick();
        // Clicking the country field opens a list dialog. Item 0 of that list must be the
        // all-countries entry, as the field's text afterwards shows.
        country.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(act.getString(R.string.allCountries), country.getText().toString());
        shadowOf(act).clickMenuItem(R.id.save);

        // Save switches only_blocked_people off even though the test stored it as true.
        assertFalse(prefs.getBoolean("only_blocked_people", true));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
        // savePref sends the choices as save() reads them back from the preferences
        JSONObject p = AccountFormsTest.sentRpc("savePref");
        assertEquals(name, p.getString("username"));
        assertEquals("male", p.getString("gender"));
        assertEquals("by_last_conn", p.getString("orderBy"));
        assertEquals("all", p.getString("filterCountry"));
        // The ages are sent as the strings "25" and "40", not as numbers.
        assertEquals("25", p.getString("minAge"));
        assertEquals("40", p.getString("maxAge"));
    }

    @Test
    public void dialogKeepsAllCountriesWhenTheBoxIsUncheckedWithNoCountry() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Starts from a stored country of Spain, so a stored "all" at the end can only come from
        // how the dialog handles the box.
        prefs.edit().putBoolean("first_config_filters", true).putString("filterPeopleFrom", "Spain").apply();
        PrincipalTabs tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        new FilterPeopleDialog().show(tabs.getSupportFragmentManager(), "filters");
        // Runs the main looper so the fragment transaction commits and the dialog exists before
        // ShadowDialog is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox all = dialog.findViewById(R.id.all_countries);
        all.performClick(); // all countries
        ((EditText) dialog.findViewById(R.id.country)).setText("");
        all.performClick(); // and off again, with no country
        // With the country field empty the box cannot stay off: unchecking it leaves it checked.
        assertTrue(all.isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The empty default only shows up if nothing was stored under the key.
        assertEquals("all", prefs.getString("filterPeopleFrom", ""));
    }
}
