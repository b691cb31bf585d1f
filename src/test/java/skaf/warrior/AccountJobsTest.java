/*
 * Runs the account flows end to end against the XMPP and RPC servers that Servers.start launches,
 * with Host waiting for the activities the app starts as answers arrive. Each test begins from a
 * launch: a fresh device id, BlankActivity built, and the welcome screen awaited, which shows the
 * SmackService connection came up. Sign-up and log-in go through the real screens via signUp and
 * logIn. Outcomes are read from the Alert intent's message, the next screen, or the default shared
 * preferences. Usernames come from random UUIDs so repeated runs against the same server do not
 * collide.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import java.util.UUID;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The account jobs against the running prosody and RPC stand-in: launch (J1), sign-up (J3), another
 * account on the same device (J4), log-in (J5) and the account info the main tabs store (J7).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Upper bound in milliseconds for each wait on a screen or condition; a wait returns early
     * once its condition is met.
     */
    private static final long WAIT = 20000;
    /**
     * Collects the activities the app starts; it is stopped after each test so the connection does
     * not carry over.
     */
    private final Host host = new Host();
    private Context app;

    @Before
    public void launch() throws Exception {
        Servers.start();
        app = RuntimeEnvironment.getApplication();
        // A new device id per launch keeps an account registered in another test from triggering
        // device_repeated here.
        device();
        Robolectric.buildActivity(BlankActivity.class).setup();
        // A null here means the connection never completed within WAIT, and the rest of the test
        // would be meaningless.
        assertNotNull("BlankActivity opens the welcome screen once connected", host.waitFor(MainActivity.class, WAIT));
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void launchConnectsThenARelaunchGoesStraightToWelcome() {
        assertTrue(SmackService.isConnected());
        // With the service already connected, a second BlankActivity must forward to MainActivity
        // at once and finish itself.
        BlankActivity again = Robolectric.buildActivity(BlankActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void signUpOpensFirstEditAndRefusesTakenName() throws Exception {
        String user = name();
        signUp(user, "secret", user + "@mail.example");
        Intent edit = host.waitFor(EditProfileActivity.class, WAIT);
        assertTrue(edit.getBooleanExtra("isFirstEdit", false));

        // A new device id before the second sign-up means only the taken name can cause the
        // refusal, not the device.
        device();
        signUp(user, "other", "x" + user + "@mail.example");
        assertAlert(R.string.name_repeated);
    }

    @Test
    public void anotherAccountOnTheDeviceReplacesTheOld() throws Exception {
        String old = name(), user = name();
        signUp(old, "secret", old + "@mail.example");
        assertNotNull(host.waitFor(EditProfileActivity.class, WAIT));
        // Same device id as the first sign-up, so the app must offer AlertCreateAnotherAccount
        // instead of a profile edit.
        signUp(user, "secret2", user + "@mail.example");
        Intent offer = host.waitFor(AlertCreateAnotherAccount.class, WAIT);
        assertNotNull("device_repeated offers another account", offer);

        // The offer intent captured by Host is built into the real activity; pressing its positive
        // button confirms replacing the old account.
        Robolectric.buildActivity(AlertCreateAnotherAccount.class, offer).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(EditProfileActivity.class, WAIT).getBooleanExtra("isFirstEdit", false));
        // The new name becomes the stored current user once the replacement registers.
        assertEquals(user, prefs().getString("usernameUser", ""));

        // The old account was replaced on this device, so its credentials must now be refused.
        logIn(old, "secret");
        assertAlert(R.string.pass_user_incorr);
        logIn(user, "secret2");
        assertNotNull(host.waitFor(PrincipalTabs.class, WAIT));
    }

    @Test
    public void logInReachesTabsWhichStoreTheAccountInfo() throws Exception {
        String user = name();
        signUp(user, "secret", user + "@mail.example");
        // The EditProfileActivity intent captured by Host is built into a real activity so its
        // fields and save menu item can be used.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, host.waitFor(EditProfileActivity.class, WAIT))
                .setup().get();
        ((EditText) edit.findViewById(R.id.editName)).setText("Ana Luz");
        ((EditText) edit.findViewById(R.id.editStatus)).setText("hola");
        ((EditText) edit.findViewById(R.id.editCity)).setText("Lima");
        shadowOf(edit).clickMenuItem(R.id.save);
        assertNotNull(host.waitFor(PrincipalTabs.class, WAIT));

        logIn(user, "wrong");
        assertAlert(R.string.pass_user_incorr);
        logIn(user, "secret");
        Intent tabs = host.waitFor(PrincipalTabs.class, WAIT);
        assertNotNull("check_login opens the main tabs", tabs);
        // Right after check_login the profile fields are not yet in preferences; they arrive only
        // after PrincipalTabs is set up.
        assertEquals("", prefs().getString("nameUser", ""));

        Robolectric.buildActivity(PrincipalTabs.class, tabs).setup();
        long end = System.currentTimeMillis() + WAIT;
        // Polls every 50 ms, pumping Host so RPC answers are handled, until nameUser appears or
        // WAIT runs out.
        while (!prefs().contains("nameUser") && System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(50);
        }
        assertEquals("Ana Luz", prefs().getString("nameUser", ""));
        assertEquals("hola", prefs().getString("statusUser", ""));
        assertEquals("Lima", prefs().getString("cityUser", ""));
        assertEquals(user + "@mail.example", prefs().getString("emailUser", ""));
        // The profile was saved without a birthday, so the stored value must be an empty string
        // rather than absent, hence the null default.
        assertEquals("", prefs().getString("birthdayUser", null));
        assertEquals(0, prefs().getInt("likesUser", -1));
    }

    @Test
    public void aStartScreenLeftBeforeTheConnectionOpensNothingLater() throws Exception {
        // Stops the connection so the next BlankActivity has to open a new one.
        host.stop();
        // The start screen is destroyed before the connection finishes; once connected, no
        // MainActivity may be opened within two seconds.
        Robolectric.buildActivity(BlankActivity.class).setup().pause().stop().destroy();
        host.until(SmackService::isConnected);
        assertNull(host.waitFor(MainActivity.class, 2000));
    }

    @Test
    public void rpcsAddedBeforeConnectingOrWhileOfflineStayQueuedUntilConnected() throws Exception {
        host.stop();
        // The message is added before connect and must be sent once connected; the random login
        // can only be refused, which gives the expected Alert.
        RpcConnection early = new RpcConnection(app);
        early.addMessageAndProcessPending(checkLogin());
        early.connect();
        assertAlert(R.string.pass_user_incorr);
        early.disconnect();
        // Adding while disconnected may throw NotConnectedException; either way the message must
        // stay queued and be sent after the relaunch reconnects.
        try {
            early.addMessageAndProcessPending(checkLogin());
        } catch (SmackException.NotConnectedException offline) {
        }
        Robolectric.buildActivity(BlankActivity.class).setup();
        assertAlert(R.string.pass_user_incorr);
    }

    @Test
    public void anRpcQueryWithoutStringFromAPeerLeavesTheNextAnswerAlone() throws Exception {
        // The peer connection logs in as "peer", separate from the app's own connection.
        prefs().edit().putString("usernameUser", "peer").commit();
        RpcConnection peer = new RpcConnection(app);
        peer.connect();
        // A jabber:iq:rpc set whose params hold no string value; receiving it must not take the
        // reply meant for the next real RPC.
        IQ noString = new IQ("query", "jabber:iq:rpc") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.openElement("methodCall").element("methodName", "ping").emptyElement("params").closeElement("methodCall");
                return xml;
            }
        };
        noString.setType(IQ.Type.set);
        // Addressed to the /anonymous resource under the peer connection's own bare JID.
        noString.setTo(JidCreate.from(peer.mConnection.getUser().asEntityBareJidString() + "/anonymous"));
        peer.mConnection.createStanzaCollectorAndSend(noString).nextResult(5000);
        // The login that follows must still get its own pass_user_incorr answer.
        logIn(name(), "x");
        assertAlert(R.string.pass_user_incorr);
        host.stop();
        peer.disconnect();
    }

    private static RpcIQ checkLogin() throws Exception {
        // A random username and device id, so the server can only refuse the login.
        RpcIQ iq = new RpcIQ(new JSONObject().put("username", name()).put("passw", "x").put("idAndroid", name()).toString(), "check_login");
        // RPC IQs are addressed to the domain held in RpcConnection.recipient_RCP.
        iq.setTo(JidCreate.domainBareFrom(RpcConnection.recipient_RCP));
        return iq;
    }

    private void signUp(String user, String pass, String email) {
        Activity screen = Robolectric.buildActivity(SigupActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.registEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.regisUsername)).setText(user);
        ((EditText) screen.findViewById(R.id.regisPass)).setText(pass);
        WelcomeTest.withText(screen, screen.getString(R.string.signup)).performClick();
    }

    private void logIn(String user, String pass) {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.loginUserName)).setText(user);
        ((EditText) screen.findViewById(R.id.loginPass)).setText(pass);
        WelcomeTest.withText(screen, screen.getString(R.string.login)).performClick();
    }

    private void assertAlert(int message) throws Exception {
        // A null result means no Alert appeared within WAIT.
        Intent alert = host.waitFor(Alert.class, WAIT);
        assertNotNull("an Alert is shown", alert);
        assertEquals(app.getString(message), alert.getStringExtra("message"));
    }

    /** Makes this a new device, with an id of its own. */
    private void device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
    }

    private static String name() {
        // "u" plus the first eight characters of a UUID gives a short name unlikely to repeat,
        // e.g. "u3f9a1c2b".
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
