/*
 * Drives the sign-up and log-in screens under Robolectric without a server: each test fills the
 * form fields, clicks the labelled button, then reads back what the screen started. A refused form
 * is checked through the Alert activity intent and its "message" extra. An accepted form is
 * checked through the service intent queued for SmackService, whose JSON parameters sentRpc
 * parses. The device id is set in Settings.Secure before each test so the expected idAndroid is
 * fixed.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J3/J5: sign-up and log-in refuse an incomplete form or a bad e-mail with an Alert, and send a
 * good one to SmackService.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {

    /** The parameters of the first RPC of the method started for SmackService, or null. */
    static JSONObject sentRpc(String method) throws Exception {
        // Drains the application's started-service queue in order, so each call consumes every
        // intent up to and including the match; a later call never sees those earlier intents
        // again.
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (XmppServiceCommand.ACTION_SEND.equals(i.getAction()) && method.equals(i.getStringExtra(XmppServiceCommand.METHOD_MESSAGE))) {
                // A matching send must target SmackService; any other component fails the test
                // here rather than returning.
                assertEquals(SmackService.class.getName(), i.getComponent().getClassName());
                return new JSONObject(i.getStringExtra(XmppServiceCommand.PARAM_MESSAGE));
            }
        }
        // Null means the queue emptied without a send of this method, which the tests use to show
        // that a refused form sent nothing.
        return null;
    }

    private static void fill(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static void press(Activity act, int label) {
        // Finds the button by its visible label text rather than by id, using the helper from
        // WelcomeTest.
        WelcomeTest.withText(act, act.getString(label)).performClick();
    }

    /** The message of the Alert the screen started. */
    private static String alert(Activity act) {
        // Takes the next started activity, so each call consumes one intent; if no activity was
        // started the intent is null and the test fails.
        Intent alert = shadowOf(act).getNextStartedActivity();
        assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
        return alert.getStringExtra("message");
    }

    @Before
    public void device() {
        // Fixes ANDROID_ID so the idAndroid parameter the screens send can be compared with
        // "device-g1".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-g1");
    }

    @Test
    public void signUpChecksTheFormThenRegisters() throws Exception {
        SigupActivity act = Robolectric.buildActivity(SigupActivity.class).setup().get();
        String name = "sig" + System.nanoTime();
        fill(act, R.id.registEmail, "ann@example.com");
        // A username of spaces only counts as incomplete, so the first press must give
        // incomplete_form even though the other fields are filled.
        fill(act, R.id.regisUsername, "  ");
        fill(act, R.id.regisPass, "secret");
        press(act, R.string.signup);
        assertEquals(act.getString(R.string.incomplete_form), alert(act));
        // The padding around the name checks trimming: " sigN " must arrive as "sigN".
        fill(act, R.id.regisUsername, " " + name + " ");
        // "ann@example" has no dot after the at sign and must be refused as invalid_email.
        fill(act, R.id.registEmail, "ann@example");
        press(act, R.string.signup);
        assertEquals(act.getString(R.string.invalid_email), alert(act));
        // Neither refusal may have queued a register send.
        assertNull(sentRpc("register"));

        fill(act, R.id.registEmail, "ann@example.com");
        press(act, R.string.signup);
        JSONObject p = sentRpc("register");
        assertEquals(name, p.getString("username"));
        assertEquals("secret", p.getString("passw"));
        assertEquals("ann@example.com", p.getString("email"));
        assertEquals("device-g1", p.getString("idAndroid"));
    }

    @Test
    public void logInChecksTheFormThenChecksTheLogin() throws Exception {
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String name = "log" + System.nanoTime();
        fill(act, R.id.loginUserName, name);
        // Only the username is filled, so the empty password gives incomplete_form.
        press(act, R.string.login);
        assertEquals(act.getString(R.string.incomplete_form), alert(act));
        assertNull(sentRpc("check_login"));

        fill(act, R.id.loginUserName, " " + name + " ");
        // The trailing space must be trimmed, so the sent passw is "secret".
        fill(act, R.id.loginPass, "secret ");
        press(act, R.string.login);
        JSONObject p = sentRpc("check_login");
        assertEquals(name, p.getString("username"));
        assertEquals("secret", p.getString("passw"));
        assertEquals("device-g1", p.getString("idAndroid"));
    }
}
