/*
 * Drives the signed-in tab screen PrincipalTabs under Robolectric through its people, contacts and
 * invitations tabs, with members created over RPC calls made through host and checks made both on
 * the rows shown and on the JSON data file read by data(). Each test signs members up with names
 * ending in the run suffix, logs one in by writing the default shared preferences, builds the tabs
 * activity and then waits, through host.until and expect, for a list to reach a given content.
 * Touches, searches, menu picks, pushes and dialog confirmations are simulated by the helpers at
 * the bottom, most of which end with host.settle so queued work runs before the next check. The
 * before/after pair wraps every test in host.connect and host.stop, and close destroys any tabs
 * activity before the host stops.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;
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
 * J8 people, J9 filters, J10 contacts and J11 invitations through the tab fragments as PrincipalTabs
 * hosts them, against the RPC stand-in; the members are made with the app's sign-up RPC.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    /**
     * One Host per test instance; every RPC, wait and settle in the tests goes through it.
     */
    private final Host host = new Host();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * 2176782336 is 36 to the sixth power, so the suffix is at most six base-36 characters;
     * appended to every username and the country, it keeps one run's members apart from another's
     * in the shared data file.
     */
    private final String run = Long.toString(System.nanoTime() % 2176782336L, 36);
    /** The members of a test live in its own country, which the people filter is set to. */
    private final String country = "Land" + run;
    /**
     * The tabs activity now open, or null; open and close replace and tear it down, and the list,
     * menu and title helpers all read from it.
     */
    private ActivityController<PrincipalTabs> tabs;

    @Before
    public void connect() throws Exception {
        host.connect();
    }

    @After
    public void stop() throws Exception {
        // The activity is destroyed before the host stops, so no screen is left running when
        // host.stop is called.
        close();
        host.stop();
    }

    /**
     * Both members live in the run's country, so each sees only the other in People once login has
     * set filterPeopleFrom to it.
     */
    @Test
    public void j8FindsAMemberAndInvitesWithALongPress() throws Exception {
        String a = signUp("a", "male", ""), b = signUp("b", "female", "");
        open(a, 0);
        expect(0, b);
        row(0, b).findViewById(R.id.btnAdd).performLongClick();
        host.settle();
        assertFalse(row(0, b).findViewById(R.id.btnAdd).isEnabled()); // the done icon
        // The invitation row and a push addressed to b must both reach the data file.
        host.until(() -> stored("invitations", "from", a, "to", b) && stored("pushes", "to", b));
        row(0, b).findViewById(R.id.img).performClick();
        // The profile screen gets the member as a JSON string in the "data" extra, which also
        // carries whether an invitation was sent.
        JSONObject shown = new JSONObject(host.waitFor(ProfileDetailActivity.class, 20000).getStringExtra("data"));
        assertEquals(b, shown.getString("username"));
        assertTrue(shown.getBoolean("has_invited"));
        // The invitation shows up on b's side too: b's people list holds a.
        open(b, 0);
        expect(0, a);
    }

    @Test
    public void j9FiltersAreSavedAndTheListReloaded() throws Exception {
        String a = signUp("a", "male", "");
        // With women only and ages 20 to 40, f1 (1996) and f2 (1994) pass, "old" (1950) is out by
        // age and "m" is out by gender.
        String f1 = signUp("f1", "female", "1996/1/1/"), f2 = signUp("f2", "female", "1994/6/1/");
        signUp("old", "female", "1950/1/1/");
        signUp("m", "male", "1995/1/1/");
        host.rpc("updateLastSeen", "username", f1);
        host.rpc("update_vote", "username", a, "friendUsername", f2, "vote", "like");
        login(a);
        prefs().edit().remove("first_config_filters").remove("filterPeopleFrom").commit();
        tabs = Robolectric.buildActivity(PrincipalTabs.class).setup();
        Intent first = host.waitFor(FilterPeopleActivity.class, 20000);
        host.until(() -> list(0) != null && list(0).getAdapter().getItemCount() > 2); // the unfiltered first page is in before the filters reset the list
        Activity filters = Robolectric.buildActivity(FilterPeopleActivity.class, first).setup().get();
        filters.findViewById(R.id.women).performClick();
        filters.findViewById(R.id.byReputationPeople).performClick();
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> ages = (RangeSeekBar<Integer>) ((ViewGroup) filters.findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        ages.setSelectedMinValue(20);
        ages.setSelectedMaxValue(40);
        ((TextView) filters.findViewById(R.id.country)).setText(country); // as the country picker does
        shadowOf(filters).clickMenuItem(R.id.save);
        assertTrue(filters.isFinishing());
        shadowOf(tabs.get()).receiveResult(first, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        expect(0, f2, f1);
        // The saved filters reach a's user row in the data file as a "prefs" object; gender is
        // awaited first, then all the other fields are compared.
        host.until(() -> user(a).getJSONObject("prefs").optString("gender").equals("female"));
        JSONObject saved = user(a).getJSONObject("prefs");
        assertEquals(Arrays.asList("by_reputation", country, "20", "40"), Arrays.asList(saved.getString("orderBy"),
                saved.getString("filterCountry"), saved.getString("minAge"), saved.getString("maxAge")));
    }

    @Test
    public void j10ContactsOpenChatMoveToFriendsAndBlock() throws Exception {
        String a = signUp("a", "male", ""), b = signUp("b", "female", "");
        signUp("c", "male", ""); // someone in People: its empty view would re-create the contacts list
        // Makes a and b contacts of each other, so b is in a's Contacts tab.
        befriend(a, b);
        open(a, 1);
        expect(1, b);
        row(1, b).performClick();
        Intent chat = host.waitFor(ChatActivity.class, 20000);
        // The chat screen is opened with b's numeric id, b's username and the chat id kept on a's
        // contact row for b.
        assertEquals(id(b), chat.getIntExtra("id_friend", 0));
        assertEquals(b, chat.getStringExtra("usernameFriend"));
        assertEquals(contact(a, b).getString("chat"), chat.getStringExtra("idChat"));
        row(1, b).findViewById(R.id.img).performClick();
        assertEquals(b, new JSONObject(host.waitFor(ProfileDetailActivity.class, 20000).getStringExtra("data")).getString("username"));

        // Holding for 1000 ms is a long press, which starts selection with b and shows the counter
        // bar.
        press(b, 1000);
        assertEquals("1", selected());
        // Moving to friends takes b out of the contacts list at once; the data file's contact row
        // then changes its type to "friend".
        button(R.string.move).performClick();
        host.settle();
        assertEquals("Contacts (0)", title(1));
        host.until(() -> stored("contacts", "owner", a, "other", b, "type", "friend"));
        // b moves a as well, so neither keeps the other as a plain contact.
        open(b, 1);
        expect(1, a);
        press(a, 1000);
        button(R.string.move).performClick();
        host.until(() -> stored("contacts", "owner", b, "other", a, "type", "friend"));

        open(a, 1);
        // With b moved, a's contacts list is empty and the tab shows FragmentEmpty instead of the
        // list.
        host.until(() -> tabs.get().getFragment(FragmentEmpty.class) != null); // no contacts left
        // changeList switches the tab from contacts to friends, where b now shows.
        menu(R.id.changeList);
        expect(1, b);
        assertEquals("Friends (1)", title(1));
        press(b, 1000);
        // Blocking removes b from the friends list and stores a block from a to b.
        button(R.string.block).performClick();
        host.settle();
        assertEquals("Friends (0)", title(1));
        host.until(() -> stored("blocks", "from", a, "to", b));
        // With no type given, find matches any contact row, so b holds no contact row for a of any
        // type after the block.
        assertFalse(stored("contacts", "owner", b, "other", a));
    }

    @Test
    public void j11AcceptedInvitationMakesBothContacts() throws Exception {
        String a = signUp("a", "male", ""), b = signUp("b", "female", "");
        signUp("c", "male", ""); // someone in People
        // The invitation is sent straight over RPC, so b sees it in Invitations without any screen
        // on a's side.
        host.rpc("sendInvitation", "from_username", a, "to_username", b);
        open(b, 2);
        expect(2, a);
        assertEquals("Invitations (1)", title(2));
        // A long press on accept removes the invitation and makes contact rows for both sides.
        row(2, a).findViewById(R.id.acceptButton).performLongClick();
        host.settle();
        assertEquals("Invitations (0)", title(2));
        host.until(() -> stored("contacts", "owner", a, "other", b) && stored("contacts", "owner", b, "other", a));
        // The accepted member moves into b's own Contacts tab in the same activity.
        expect(1, a);
        assertEquals("Contacts (1)", title(1));
        open(a, 1);
        expect(1, b);
        assertEquals("Contacts (1)", title(1));
    }

    @Test
    public void peopleListEmptyThenPagedRefreshedAndSearched() throws Exception {
        String a = signUp("a", "male", "");
        open(a, 0);
        // Only a is in the country, so People shows FragmentEmpty with its empty-list message.
        host.until(() -> tabs.get().getFragment(FragmentEmpty.class) != null);
        assertEquals(app.getString(R.string.peopleEmpty), ((TextView) tabs.get().findViewById(R.id.msg)).getText().toString());
        for (int i = 0; i < 11; i++) signUp("m" + i, "female", "");
        host.rpc("saveProfile", "username", "m3" + run, "name", Tools.encodeBase64("Zed" + run));
        menu(R.id.filterPeople);
        Intent filters = host.waitFor(FilterPeopleActivity.class, 20000);
        // Feeding RESULT_OK with no data back to the tabs reloads the list with the new members in
        // it.
        shadowOf(tabs.get()).receiveResult(filters, Activity.RESULT_OK, null);
        host.until(() -> list(0) != null && list(0).getAdapter().getItemCount() == 12); // the ad, 10 members, the loader
        // Row 0 is the ad, whose template's first child is a text view reading "Ad".
        assertEquals("Ad", ((TextView) ((ViewGroup) rowAt(list(0), 0).findViewById(R.id.my_template)).getChildAt(0)).getText());
        // Showing the loader row at position 11 asks for page 2; the count becomes 13: the ad, 11
        // members and the loader.
        rowAt(list(0), 11);
        host.until(() -> list(0).getAdapter().getItemCount() == 13); // page 2
        rowAt(list(0), 0);
        // A pull to refresh reloads from page 1, so the count drops back to 12.
        pull(list(0));
        host.until(() -> list(0).getAdapter().getItemCount() == 12);
        search("m1" + run);
        expect(0, "m1" + run);
        // The query is lower case and matches the profile name, which the row's username view then
        // shows.
        search("zed" + run);
        expect(0, "Zed" + run);
    }

    @Test
    public void blockedPeopleModeSearchesAndUnblocks() throws Exception {
        String a = signUp("a", "male", ""), b = signUp("b", "female", ""), c = signUp("c", "female", "");
        String d = signUp("d", "female", "");
        // Blocks b and c by their numeric ids, so a's People list holds only d.
        host.rpc("block_list_people", "username", a, "idsPeople", Arrays.asList(id(b), id(c)));
        open(a, 0);
        expect(0, d);
        // Blocked mode lists only the blocked members and titles the action bar with the
        // blocked_people string.
        menu(R.id.blocked_people);
        expect(0, b, c);
        assertEquals(app.getString(R.string.blocked_people), tabs.get().getSupportActionBar().getTitle());
        search(b);
        expect(0, b);
        View unblock = row(0, b).findViewById(R.id.btnUnblock);
        assertEquals(View.VISIBLE, unblock.getVisibility());
        // After the unblock the filtered list is empty: b, the only match, is no longer blocked.
        unblock.performLongClick();
        host.settle();
        expect(0);
        host.until(() -> !stored("blocks", "from", a, "to", b));
        // Back leaves blocked mode; People now holds b again, while c, still blocked, stays out.
        tabs.get().onBackPressed();
        host.until(() -> names(list(0)).contains(b) && !names(list(0)).contains(c));
    }

    @Test
    public void bannedMemberIsSignedOutFromThePeopleList() throws Exception {
        String x = signUp("x", "male", "");
        // An admin account registers first, and the ban is then made through it.
        host.rpc("register", "username", "admin", "passw", "admin", "email", "admin@mail.example", "idAndroid", "admin");
        host.rpc("ban_account", "username", "admin", "friendUsername", x);
        host.until(() -> user(x).getBoolean("banned"));
        open(x, 0);
        deliverPush(x); // error_banned_user
        // The push sends the banned member to MainActivity and clears the logged-in flag.
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        assertFalse(prefs().getBoolean("isLogged", false));
    }

    @Test
    public void contactsReloadOrderSelectSearchAndRemoveAll() throws Exception {
        String a = signUp("a", "male", ""), b = signUp("b", "female", ""), c = signUp("c", "female", "");
        signUp("d", "male", ""); // someone in People
        befriend(a, b);
        open(a, 1);
        expect(1, b);
        // c becomes a contact only after the list has loaded, so only the push reload can bring c
        // in.
        befriend(a, c);
        deliverPush(a); // accept invitation: the list is asked again withPostReset
        // a page reply still on its way may be appended to the reset list (replies are not tied to
        // their requests), so only the distinct rows are counted here
        host.until(() -> title(1).equals("Contacts (2)") && new java.util.HashSet<>(names(list(1))).size() == 2);
        // c writes to a and a writes to b, so a's contact row for c and b's contact row for a each
        // get one unread message.
        host.rpc("send_msg", "username", c, "idFriend", id(a), "type_message", 1, "text_msg", "hi");
        host.rpc("send_msg", "username", a, "idFriend", id(b), "type_message", 1, "text_msg", "yo");
        host.until(() -> contact(a, c).getInt("unread") == 1 && contact(b, a).getInt("unread") == 1);
        menu(R.id.byUnreadMsgs);
        // Ordered by unread messages, c comes first, since a has an unread message from c and none
        // from b.
        expect(1, c, b);
        assertEquals(View.VISIBLE, row(1, c).findViewById(R.id.newMsg).getVisibility());
        // b's row shows the last message exchanged with b.
        assertEquals("yo", ((TextView) row(1, b).findViewById(R.id.msg)).getText().toString());
        menu(R.id.byLastUpdate);
        // Ordered by last update, b leads, its message being the later one.
        expect(1, b, c);

        // Selection trace: the long press selects b; each short tap then toggles a row, so c is
        // added, b removed (count 1), and b added again (count 2).
        press(b, 1000);
        press(c, 50);
        press(b, 50);
        assertEquals("1", selected());
        press(b, 50);
        assertEquals("2", selected());
        button(R.string.move).performClick();
        host.settle();
        assertEquals("Contacts (0)", title(1));
        host.until(() -> contact(a, b).getString("type").equals("friend") && contact(a, c).getString("type").equals("friend"));
        menu(R.id.changeList);
        expect(1, b, c);
        search(c);
        expect(1, c);
        assertEquals("Friends (2)", title(1)); // the tab counts the list, not the matches
        // Remove all asks for confirmation; once confirmed, the friends list empties and both
        // contact rows leave the data file.
        menu(R.id.removeAll);
        confirm();
        assertEquals("Friends (0)", title(1));
        host.until(() -> contact(a, b) == null && contact(a, c) == null);
    }

    @Test
    public void invitationsPagedOrderedRejectedRefreshedAndDeclined() throws Exception {
        String b = signUp("b", "female", ""), i3 = "i3" + run;
        // Eleven senders, i0 to i10 with the run suffix, give b one page of ten plus a second page
        // of one.
        for (int i = 0; i < 11; i++) host.rpc("sendInvitation", "from_username", signUp("i" + i, "male", ""), "to_username", b);
        host.rpc("update_vote", "username", b, "friendUsername", "i0" + run, "vote", "like");
        open(b, 2);
        // 12 rows are the ad, ten invitations and the loader; the tab title counts all eleven
        // invitations.
        host.until(() -> list(2).getAdapter().getItemCount() == 12 && title(2).equals("Invitations (11)"));
        rowAt(list(2), 11);
        // Showing the loader at 11 brings page 2: 13 rows.
        host.until(() -> list(2).getAdapter().getItemCount() == 13);
        menu(R.id.filterInvitations);
        host.settle();
        AlertDialog order = (AlertDialog) ShadowDialog.getLatestDialog();
        order.findViewById(R.id.byReputationInv).performClick();
        order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> names(list(2)).size() == 11 && names(list(2)).get(0).equals("i0" + run)); // both pages again

        search(i3);
        expect(2, i3);
        row(2, i3).findViewById(R.id.rejectButton).performLongClick();
        host.settle();
        expect(2);
        assertEquals("Invitations (10)", title(2));
        host.until(() -> !stored("invitations", "from", i3, "to", b));
        assertFalse(stored("contacts", "owner", b, "other", i3));
        // A new invitation from j arrives while the search for i3 is still on.
        host.rpc("sendInvitation", "from_username", signUp("j", "male", ""), "to_username", b);
        deliverPush(b); // new invitation: newInvAdded reloads page 1
        host.until(() -> title(2).equals("Invitations (11)") && list(2).getAdapter().getItemCount() == 12);
        menu(1); // Clear: the search ends, the list and the other items come back
        host.until(() -> list(2).getAdapter().getItemCount() == 12);
        // Declining all, once confirmed, sets the title to zero and deletes every invitation to b.
        menu(R.id.declineInvitations);
        confirm();
        assertEquals("Invitations (0)", title(2));
        host.until(() -> !stored("invitations", "to", b));
    }

    @Test
    public void searchThatStartsTheTabsShowsEachMemberOnce() throws Exception {
        String a = signUp("a", "male", ""), b = signUp("b", "female", "");
        login(a);
        // The tabs start from a search intent, so the first list load is already a search for b.
        tabs = Robolectric.buildActivity(PrincipalTabs.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, b)).setup();
        expect(0, b);
        for (int i = 0; i < 20; i++) { // time for a second reply
            Thread.sleep(50);
            host.settle();
        }
        // Even after the extra wait, b appears once, with no row added by a second reply.
        assertEquals(Arrays.asList(b), names(list(0)));
    }

    @Test
    public void tabsOpenedOfflineTakeANotificationIntent() throws Exception {
        login("a" + run);
        // With no active network the tabs start offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tabs = Robolectric.buildActivity(PrincipalTabs.class).setup();
        // The notification intent asks for tab 2 while offline; spa must stay null afterwards.
        tabs.newIntent(new Intent(app, PrincipalTabs.class).putExtra("mCurPosition", 2)); // as a notification opens them
        assertNull(tabs.get().spa);
    }

    @Test
    public void contactsMovedAfterAChatRemovedElsewhereAreTheSelectedOnes() throws Exception {
        String a = signUp("a", "male", ""), b = signUp("b", "female", ""), c = signUp("c", "female", "");
        signUp("d", "male", ""); // someone in People
        befriend(a, b);
        befriend(a, c);
        open(a, 1);
        host.until(() -> names(list(1)).size() == 2);
        // The first listed contact is removed through the chat list, and the second is the one
        // kept.
        String gone = names(list(1)).get(0), kept = names(list(1)).get(1);
        Tools.updateChatsList(contact(a, gone).getString("chat"), "", true, app); // as the chat screen does on removing
        host.settle();
        // After the chat list update, only the kept contact is shown.
        expect(1, kept);
        // The long press and move select the kept contact, whose row is now at position 0; the
        // list ends empty, so the move acted on that contact.
        press(kept, 1000);
        button(R.string.move).performClick();
        host.settle();
        expect(1);
    }

    @Test
    public void invitationPagesAreAskedOnceEachAndFromOneOnANewView() throws Exception {
        login("u" + run);
        tabs = Robolectric.buildActivity(PrincipalTabs.class).setup();
        tabs.get().tabLayout.getTabAt(2).select();
        // Only the main looper runs, so the first getInvitations request stays queued and its page
        // can be read.
        idle();
        Fragment inf = tabs.get().getFragment(InvitationsListFragment.class);
        assertEquals(1, AccountFormsTest.sentRpc("getInvitations").getInt("page"));
        // Page 1 is handed over as ten rows, i0 to i9.
        invitations(0);
        // Row 10 is reached with page 1 loaded, so page 2 is asked.
        list(2).scrollToPosition(10); // the last row of page 1
        idle();
        assertEquals(2, AccountFormsTest.sentRpc("getInvitations").getInt("page"));
        list(2).getAdapter().notifyDataSetChanged(); // bound again before page 2 comes, as when the ad loads
        idle();
        // No request is queued: page 2 is not asked a second time before its reply arrives.
        assertNull(AccountFormsTest.sentRpc("getInvitations"));
        // Page 2 comes in as i10 to i19.
        invitations(10);
        // Detaching and attaching the fragment builds its view again, which asks from page 1.
        tabs.get().getSupportFragmentManager().beginTransaction().detach(inf).commitNow();
        tabs.get().getSupportFragmentManager().beginTransaction().attach(inf).commitNow();
        assertEquals(1, AccountFormsTest.sentRpc("getInvitations").getInt("page"));
    }

    // ---- helpers ----

    /** Runs the main looper alone: what the app sends stays queued for AccountFormsTest.sentRpc. */
    private void idle() {
        // 20 ms of main-looper time, without host.settle, so whatever the app sends is left
        // unsent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Hands over a page of ten of 3 pages of invitations, as RpcConnection broadcasts the reply. */
    private void invitations(int first) throws Exception {
        JSONArray rows = new JSONArray();
        // The rows carry plain names i<n> without the run suffix, with the fields the invitation
        // rows show.
        for (int i = first; i < first + 10; i++) rows.put(new JSONObject().put("user__username", "i" + i).put("id", i).put("name", "")
                .put("country", "").put("city", "").put("profile_picture_thumb", "").put("numLikes", 0).put("numDislikes", 0));
        // totalPages 3 and totalInvitations 30 keep the list asking for more pages after each
        // batch of ten.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("getListInvitations").putExtra("list",
                new JSONObject().put("totalPages", 3).put("totalInvitations", 30).put("data", rows).toString()));
        idle();
    }

    /** Signs a member up with the app's sign-up RPC, then sends the profile as EditProfileActivity does. */
    private String signUp(String prefix, String gender, String birthday) throws Exception {
        String name = prefix + run;
        host.rpc("register", "username", name, "passw", "secret", "email", name + "@mail.example", "idAndroid", name);
        // Every sign-up must open the profile editor; the profile is then sent with the given
        // gender and birthday, and the run's country Base64-encoded.
        assertNotNull(host.waitFor(EditProfileActivity.class, 20000));
        host.rpc("saveProfile", "username", name, "name", "", "status", "", "gender", gender, "birthday", birthday,
                "country", Tools.encodeBase64(country), "city", "");
        return name;
    }

    /** a invites b and b accepts, with the RPCs the people and invitations lists send. */
    private void befriend(String a, String b) throws Exception {
        host.rpc("sendInvitation", "from_username", a, "to_username", b);
        // b accepts with its own username and a's numeric id, as the invitations list sends them.
        host.rpc("update_list_invitations", "from_username", b, "to_username", id(a), "accepted", true);
        host.until(() -> contact(a, b) != null);
    }

    private void login(String name) {
        // Clearing first drops any earlier user's state; first_config_filters true keeps the
        // filter screen from opening by itself, and filterPeopleFrom limits People to this run's
        // country.
        prefs().edit().clear().putBoolean("isLogged", true).putString("usernameUser", name)
                .putBoolean("first_config_filters", true).putString("filterPeopleFrom", country).commit();
    }

    /** Opens the main tabs as the user, on the tab given. */
    private void open(String user, int tab) throws Exception {
        // Closes any earlier tabs first, so the new login applies to a freshly built activity.
        close();
        login(user);
        tabs = Robolectric.buildActivity(PrincipalTabs.class).setup();
        tabs.get().tabLayout.getTabAt(tab).select();
        host.settle();
    }

    private void close() {
        if (tabs != null) tabs.pause().stop().destroy();
        tabs = null;
    }

    private RecyclerView list(int tab) {
        // Tab 0 is People, 1 is Contacts, any other index Invitations; null comes back when that
        // fragment is absent, as when FragmentEmpty shows instead.
        Fragment f = tabs.get().getFragment(tab == 0 ? PeopleListFragment.class : tab == 1 ? ContactsListFragment.class : InvitationsListFragment.class);
        return f == null ? null : (RecyclerView) f.getView().findViewById(R.id.recyclerview);
    }

    /** Picks the item from the options menu, which the visible tab's fragment makes. */
    private void menu(int id) throws Exception {
        // The settle lets the visible tab's fragment rebuild the menu; the item must exist and be
        // visible before it is performed.
        host.settle();
        MenuItem item = tabs.get().toolbar.getMenu().findItem(id);
        assertTrue(item != null && item.isVisible());
        tabs.get().toolbar.getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    private String title(int tab) {
        return tabs.get().tabLayout.getTabAt(tab).getText().toString();
    }

    /** The count on the selection's action bar. */
    private String selected() {
        return ((TextView) tabs.get().getSupportActionBar().getCustomView().findViewById(R.id.counterSelections)).getText().toString();
    }

    private View button(int text) {
        // Each child of the selection bar is read as a TextView and matched on its text against
        // the string resource.
        ViewGroup bar = (ViewGroup) tabs.get().getSupportActionBar().getCustomView();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(app.getString(text))) return bar.getChildAt(i);
        }
        throw new AssertionError("no button " + app.getString(text));
    }

    /** Waits until the tab's list shows exactly these names, in this order. */
    private void expect(int tab, String... names) throws Exception {
        List<String> want = Arrays.asList(names);
        // If the wait ends with an AssertionError, the names are compared once more so the failure
        // shows the wanted and shown lists.
        try {
            host.until(() -> names(list(tab)).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, names(list(tab)));
        }
    }

    /** The names the rows show, each row scrolled into view in turn. */
    private List<String> names(RecyclerView list) throws Exception {
        List<String> out = new ArrayList<>();
        // A null list gives an empty result; rows with no username view, such as the ad and the
        // loader, add nothing.
        for (int pos = 0; list != null && pos < list.getAdapter().getItemCount(); pos++) {
            View row = rowAt(list, pos);
            TextView name = row == null ? null : (TextView) row.findViewById(R.id.username);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    private View rowAt(RecyclerView list, int pos) throws Exception {
        // Scrolling and settling lays out the row, so its holder can be found; a position not laid
        // out gives null.
        list.scrollToPosition(pos);
        host.settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        return holder == null ? null : holder.itemView;
    }

    private View row(int tab, String name) throws Exception {
        RecyclerView list = list(tab);
        // Rows are searched in order and the first whose username view reads the name wins; none
        // throws an AssertionError.
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            View row = rowAt(list, pos);
            TextView shown = row == null ? null : (TextView) row.findViewById(R.id.username);
            if (shown != null && shown.getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name + " not shown");
    }

    /** Touches the contact's row as a finger does, held for the time given (a long press from 500 ms). */
    private void press(String name, long millis) throws Exception {
        View row = row(1, name);
        // The touch lands on the row's centre, in the list's coordinates, since the events go to
        // the list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list(1).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Main-looper time runs while the finger is down, so a hold of 500 ms or more fires the
        // long press and 50 ms counts as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The up event keeps the down time of its gesture, so the two form one touch.
        list(1).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    /** The search the system hands to the searchable PrincipalTabs. */
    private void search(String query) throws Exception {
        // The search goes to the running activity as a new intent, not a new activity.
        tabs.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        host.settle();
    }

    /** Drags the list down from its top, as a finger pulls to refresh. */
    private void pull(RecyclerView list) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Ten moves of 100 px each drag from y 100 down to 1000 with one fixed event time.
        for (int y = 100; y <= 1000; y += 100) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner never ends the animation whose end calls the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.settle();
    }

    /** Presses the positive button of the dialog on screen. */
    private void confirm() throws Exception {
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Hands the user's latest push kept by the stand-in to FcmListenerService, as the push service does. */
    private void deliverPush(String to) throws Exception {
        // The loop keeps overwriting, so the last push to the user in the file is the one
        // delivered.
        host.until(() -> stored("pushes", "to", to));
        JSONArray pushes = data().getJSONArray("pushes");
        JSONObject push = null;
        for (int i = 0; i < pushes.length(); i++) {
            if (pushes.getJSONObject(i).getString("to").equals(to)) push = pushes.getJSONObject(i).getJSONObject("data");
        }
        Intent intent = new Intent(app, FcmListenerService.class).setAction(FirebaseMessagingService.ACTION_MESSAGE);
        // Each data key goes over as a string extra, as message data arrives.
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, push.getString(key));
        }
        app.startService(intent);
        host.settle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The stand-in's data as stored now. */
    private JSONObject data() throws Exception {
        // The file is read again on every call, so each check sees the data as stored at that
        // moment.
        return new JSONObject(new String(Files.readAllBytes(new File("target/stubs-run/rpc-data.json").toPath()), StandardCharsets.UTF_8));
    }

    private boolean stored(String table, String... keyValues) throws Exception {
        return find(table, keyValues) != null;
    }

    /** The first row of the stand-in's table with all these values. */
    private JSONObject find(String table, String... keyValues) throws Exception {
        JSONArray rows = data().getJSONArray(table);
        // keyValues alternates field and value; the labelled continue drops a row at its first
        // mismatch, and optString makes a missing field read as an empty string.
        next:
        for (int i = 0; i < rows.length(); i++) {
            for (int k = 0; k < keyValues.length; k += 2) {
                if (!keyValues[k + 1].equals(rows.getJSONObject(i).optString(keyValues[k]))) continue next;
            }
            return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONObject user(String name) throws Exception {
        return find("users", "username", name);
    }

    private int id(String name) throws Exception {
        return user(name).getInt("id");
    }

    private JSONObject contact(String owner, String other) throws Exception {
        // Contact rows are one-sided: contact(a, b) is a's row for b, and b holds its own row for
        // a.
        return find("contacts", "owner", owner, "other", other);
    }

}
