/*
 * Runs profile editing and the profile screen end to end in Robolectric against the RPC server,
 * whose data the tests read back from target/stubs-run/rpc-data.json. Each test signs members up
 * through the register RPC, fakes a login by rewriting default SharedPreferences, and opens one
 * activity at a time through open(), which tears down the previous one held in screen. Server
 * effects are awaited with host.until and then checked through find(). Activity results come back
 * through local broadcasts such as profileResult. The comment-paging test instead idles only the
 * main looper, so the RPCs the app sends stay queued for AccountFormsTest.sentRpc.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs J6 (profile editing) and J12 (profile screen), against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private final Host host = new Host();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Suffix that keeps usernames apart across runs: the modulus is 36^6, so the base-36 text has
     * at most six characters.
     */
    private final String run = Long.toString(System.nanoTime() % 2176782336L, 36);
    /**
     * Controller of the one activity alive at a time; close() destroys it before the next open()
     * and again in stop().
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void connect() throws Exception {
        host.connect();
    }

    @After
    public void stop() throws Exception {
        // Destroys the activity first so nothing it started outlives the host it talks to.
        close();
        host.stop();
    }

    @Test
    public void j6FirstEditIsSavedAndReadBackByGetInfoAccount() throws Exception {
        String a = "e" + run;
        // The sign-up RPC makes the app open EditProfileActivity, and its intent is reused here so
        // the edit screen starts as the app would start it.
        Intent first = register(a);
        login(a);
        EditProfileActivity edit = open(EditProfileActivity.class, first);
        ((TextView) edit.findViewById(R.id.editName)).setText("Ann Lee");
        ((TextView) edit.findViewById(R.id.editStatus)).setText("Hello");
        ((TextView) edit.findViewById(R.id.editCity)).setText("Lyon");
        ((TextView) edit.findViewById(R.id.country)).setText("France"); // what the country picker writes
        // The gender row opens GenderPickerFragment under the tag "genderPicker"; settle lets the
        // fragment transaction run before it is looked up.
        edit.findViewById(R.id.gender).performClick();
        host.settle();
        GenderPickerFragment genders = (GenderPickerFragment) edit.getSupportFragmentManager().findFragmentByTag("genderPicker");
        // Row 1 of the gender list is what the final assertion expects to be stored as "female".
        shadowOf((ListView) genders.getView().findViewById(R.id.genderList)).performItemClick(1);
        edit.findViewById(R.id.birthday).performClick();
        host.settle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month index 4 is saved as 5 in the birthday string
        // checked at the end.
        date.updateDate(1990, 4, 9);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        edit.findViewById(R.id.birthday).performClick(); // opened again on the date written
        host.settle();
        // The reopened picker must start from the month written, not from today.
        assertEquals(4, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMonth());
        File picked = new File(app.getCacheDir(), "picked.png");
        // A real PNG is written so the picked-image path has a decodable file to upload.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
        edit.findViewById(R.id.profilePicture).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Answers the chooser as if the picture had been picked, with the file's Uri as the result
        // data.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(edit).clickMenuItem(R.id.save);
        // Saving ends on PrincipalTabs; a null here means the save never finished.
        assertNotNull(host.waitFor(PrincipalTabs.class, 20000));
        // The thumbnail key is filled in after the upload, so its arrival shows the picture
        // reached the server.
        host.until(() -> !user(a).getString("profile_picture_thumb").isEmpty());
        String key = user(a).getString("profile_picture");
        // The stored key must name a file under the server's s3 directory.
        assertTrue(new File("target/stubs-run/s3/" + key).isFile());

        // login() clears every preference, so the values checked next can only come from the
        // server.
        login(a); // nothing kept from the edit
        open(PrincipalTabs.class, null);
        host.until(() -> prefs().contains("nameUser"));
        String stored = "";
        // Joins the seven "<field>User" preferences with "|"; a missing key shows up as an empty
        // slot.
        for (String k : new String[]{"name", "status", "gender", "birthday", "country", "city", "picture"}) stored += prefs().getString(k + "User", "") + "|";
        assertEquals("Ann Lee|Hello|female|1990/5/9/|France|Lyon|" + key + "|", stored);
    }

    @Test
    public void j12ProfileShowsTheDetailsAndACommentReachesTheOwner() throws Exception {
        // Member a is saved with an empty name and b with a name; member() also sets status, city
        // and country, which the title and info rows below read back.
        String a = member("a", ""), b = member("b", "Bea");
        host.rpc("sendInvitation", "from_username", a, "to_username", b);
        // b accepts a's invitation; this RPC takes a's numeric id as to_username, not the name.
        host.rpc("update_list_invitations", "from_username", b, "to_username", user(a).getInt("id"), "accepted", true);
        host.until(() -> find("contacts", "owner", a, "other", b) != null);
        login(a);
        // Opens b's profile as seen by a; the third argument comes back as posList in the
        // profileResult broadcast.
        Tools.getInfoNewProfile(b, a, 3, app);
        ProfileDetailActivity profile = open(ProfileDetailActivity.class, host.waitFor(ProfileDetailActivity.class, 20000));
        assertEquals("Bea|Status of Bea|Lyon, France", profile.getSupportActionBar().getTitle() + "|" + text(profile, R.id.infoStatus) + "|" + text(profile, R.id.infoPlace));
        // Age and last-seen depend on the clock, so only their fixed prefix and suffix are
        // checked.
        assertTrue(text(profile, R.id.infoAge).endsWith(" years") && text(profile, R.id.infoLastSeen).startsWith("Last seen "));
        // Leaves one like from a, which b's likes count must show later.
        profile.findViewById(R.id.btnLike).performClick();

        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager is the comments tab; settle lets its fragment build the comment
        // field.
        host.settle();
        ((TextView) profile.findViewById(R.id.comment)).setText("Nice profile");
        profile.findViewById(R.id.b_save).performClick();
        host.until(() -> find("comments", "from", a, "to", b) != null);

        login(b);
        PrincipalTabs tabs = open(PrincipalTabs.class, null);
        // Waits until b's preferences hold one comment and one like, filled in after PrincipalTabs
        // opens.
        host.until(() -> prefs().getString("tCommentsUser", "").equals("1") && prefs().getInt("likesUser", 0) == 1);
        shadowOf(tabs).clickMenuItem(R.id.profile);
        profile = open(ProfileDetailActivity.class, host.waitFor(ProfileDetailActivity.class, 20000));
        assertEquals("Likes: 1 Dislikes: 0", text(profile, R.id.infoVotes));
        // The tab title carries the comment count.
        assertEquals("Comments (1)", profile.tabLayout.getTabAt(1).getText().toString());
        RecyclerView comments = profile.findViewById(R.id.recyclerview);
        // Rows are bound asynchronously, so the first row must exist and hold its comment view
        // before it is read.
        host.until(() -> comments.getChildCount() > 0 && comments.getChildAt(0).findViewById(R.id.comment) != null);
        assertEquals("Nice profile", ((TextView) comments.getChildAt(0).findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void votesToggleAndInviteAndUnblockGoBackToThePeopleList() throws Exception {
        String a = member("a", ""), b = member("b", ""), c = member("c", "");
        login(a);
        // Position 2 is expected back as posList in result().
        Tools.getInfoNewProfile(b, a, 2, app);
        ProfileDetailActivity profile = open(ProfileDetailActivity.class, host.waitFor(ProfileDetailActivity.class, 20000));
        Callable<String> votes = () -> text(profile, R.id.infoVotes) + "|" + text(profile, R.id.btnLike) + "|" + text(profile, R.id.btnDislike);
        profile.findViewById(R.id.btnLike).performClick();
        // The like counter and both button labels change at once, before any server reply.
        assertEquals("Likes: 1 Dislikes: 0|Liked|Dislike", votes.call());
        profile.findViewById(R.id.btnDislike).performClick(); // turns the like into a dislike
        assertEquals("Likes: 0 Dislikes: 1|Like|Disliked", votes.call());
        // Switching to a dislike replaces a's vote row instead of adding a second one.
        host.until(() -> find("votes", "from", a, "to", b, "vote", "dislike") != null);
        profile.findViewById(R.id.btnDislike).performClick(); // takes it back
        assertEquals("Likes: 0 Dislikes: 0|Like|Dislike", votes.call());
        // A second dislike click removes a's vote row for b altogether.
        host.until(() -> find("votes", "from", a, "to", b) == null);

        shadowOf(profile).clickMenuItem(R.id.inviteProfile);
        host.until(() -> find("invitations", "from", a, "to", b) != null);
        // The profileResult extras read posList, hasInvited and unBlocked in that order.
        assertEquals("2 true false", result(profile));

        // Blocks c for a on the server side, so c's profile opens as a blocked one.
        host.rpc("block_delete_contact", "username", a, "idFriend", user(c).getInt("id"));
        host.until(() -> find("blocks", "from", a, "to", c) != null);
        Tools.getInfoNewProfile(c, a, 0, app);
        ProfileDetailActivity blocked = open(ProfileDetailActivity.class, host.waitFor(ProfileDetailActivity.class, 20000));
        shadowOf(blocked).clickMenuItem(R.id.unblockProfile);
        host.until(() -> find("blocks", "from", a, "to", c) == null);
        // After unblocking: position 0 as passed, no invitation, unblocked true.
        assertEquals("0 false true", result(blocked));
    }

    @Test
    public void commentPagesAreAskedOnceEachAndFromOneOnANewView() throws Exception {
        login("c" + run);
        // With a count of 30, pages of ten give the three pages that comments() reports.
        prefs().edit().putString("tCommentsUser", "30").commit();
        ActivityController<ProfileDetailActivity> own = Robolectric.buildActivity(ProfileDetailActivity.class,
                new Intent(app, ProfileDetailActivity.class).putExtra("isAccountProfile", true)).setup();
        // Stored so close() destroys this activity after the test.
        screen = own;
        ((ViewPager) own.get().findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        Fragment comments = null;
        // Keeps the last CommentsFragment among the fragments; it exists once the comments tab has
        // been shown.
        for (Fragment f : own.get().getSupportFragmentManager().getFragments()) if (f instanceof CommentsFragment) comments = f;
        RecyclerView list = comments.getView().findViewById(R.id.recyclerview);
        // Showing the tab asks for page 1 first.
        assertEquals(1, AccountFormsTest.sentRpc("get_comments").getInt("page"));
        // Delivers page 1 of 3, ten rows.
        comments();
        // Reaching row 9, the last of page 1, triggers the request for page 2.
        list.scrollToPosition(9); // the last row of page 1
        idle();
        assertEquals(2, AccountFormsTest.sentRpc("get_comments").getInt("page"));
        list.getAdapter().notifyDataSetChanged(); // bound again before page 2 comes
        idle();
        // A rebind while page 2 is still pending must not ask for any page again.
        assertNull(AccountFormsTest.sentRpc("get_comments"));
        comments();
        // Detaching and attaching rebuilds the fragment's view, which restarts paging from page 1.
        own.get().getSupportFragmentManager().beginTransaction().detach(comments).commitNow();
        own.get().getSupportFragmentManager().beginTransaction().attach(comments).commitNow();
        assertEquals(1, AccountFormsTest.sentRpc("get_comments").getInt("page"));
    }

    // ---- helpers ----

    /** Runs the main looper alone: what the app sends stays queued for AccountFormsTest.sentRpc. */
    private void idle() {
        // Only 20 ms of main-looper time run, so the host is not pumped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Hands over a page of ten of 3 pages of comments, as RpcConnection broadcasts the reply. */
    private void comments() throws Exception {
        JSONArray rows = new JSONArray();
        // Every comment's content is Base64-encoded, as the app decodes it.
        for (int i = 0; i < 10; i++) rows.put(new JSONObject().put("fromP__profile_picture", "").put("fromP__name", "")
                .put("content", Tools.encodeBase64("c" + i)).put("fromP__user__username", "u" + i));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("getListComments").putExtra("list",
                new JSONObject().put("totalPages", 3).put("data", rows).toString()));
        idle();
    }

    /** Leaves the profile and answers the profileResult extras: posList, hasInvited, unBlocked. */
    private String result(Activity profile) throws Exception {
        // Filled by the receiver when the activity announces its result.
        final StringBuilder got = new StringBuilder();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Unregisters on the first broadcast so later profiles are not recorded into the
                // same builder.
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                // Missing extras read as -9 and false, which makes an absent posList visible.
                got.append(i.getIntExtra("posList", -9) + " " + i.getBooleanExtra("hasInvited", false) + " " + i.getBooleanExtra("unBlocked", false));
            }
        }, new IntentFilter("profileResult"));
        // Finishing the profile is what sends profileResult; settle delivers it before the text is
        // returned.
        profile.finish();
        host.settle();
        return got.toString();
    }

    /** Signs up with the sign-up RPC and answers the first profile edit it opens. */
    private Intent register(String user) throws Exception {
        host.rpc("register", "username", user, "passw", "secret", "email", user + "@mail.example", "idAndroid", user);
        // Null if the app never reached EditProfileActivity within 20 seconds.
        return host.waitFor(EditProfileActivity.class, 20000);
    }

    /** A member whose profile is saved as EditProfileActivity saves it. */
    private String member(String prefix, String name) throws Exception {
        String user = prefix + run;
        assertNotNull(register(user));
        // Text fields are sent Base64-encoded while gender and birthday are sent plain.
        host.rpc("saveProfile", "username", user, "name", Tools.encodeBase64(name), "status", Tools.encodeBase64("Status of " + name),
                "gender", "female", "birthday", "1990/5/9/", "country", Tools.encodeBase64("France"), "city", Tools.encodeBase64("Lyon"));
        return user;
    }

    private void login(String name) {
        // Clearing first drops any earlier user's cached data; first_config_filters set to true
        // keeps the app past its first filter set-up.
        prefs().edit().clear().putBoolean("isLogged", true).putString("usernameUser", name).putBoolean("first_config_filters", true).commit();
    }

    private <T extends Activity> T open(Class<T> kind, Intent intent) throws Exception {
        // The previous activity is destroyed before the next one starts.
        close();
        ActivityController<T> controller = Robolectric.buildActivity(kind, intent).setup();
        screen = controller;
        host.settle();
        return controller.get();
    }

    private void close() {
        // An activity already finished by result() is not destroyed twice.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        screen = null;
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The first row of the stand-in's table with these values, or null. */
    private JSONObject find(String table, String... keyValues) throws Exception {
        // Re-reads the whole data file on each call, so each poll sees the server's latest writes.
        JSONArray rows = new JSONObject(new String(Files.readAllBytes(new File("target/stubs-run/rpc-data.json").toPath()))).getJSONArray(table);
        next:
        for (int i = 0; i < rows.length(); i++) {
            for (int k = 0; k < keyValues.length; k += 2) {
                // Compares as strings through optString, so numeric columns match their decimal
                // text and a missing column matches only "".
                if (!keyValues[k + 1].equals(rows.getJSONObject(i).optString(keyValues[k]))) continue next;
            }
            return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONObject user(String name) throws Exception {
        return find("users", "username", name);
    }

}
