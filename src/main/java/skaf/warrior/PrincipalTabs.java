/*
 * Runs the main tabbed screen, whose pager shows a people list, a contacts or friends list and an
 * invitations list. It routes menu actions, search intents, activity results and local broadcasts
 * to whichever of those fragments the support fragment manager currently holds. In onCreate it
 * checks connectivity, registers two local receivers, builds the pager and asks the server for the
 * logged user's account data; the reply comes back as a "getInfoAccount" broadcast and is stored
 * in the default shared preferences. The listPeopleEmpty, listContactsEmpty, listFriendsEmpty and
 * flagToInvisible fields are read by the inner adapter's getItem and getItemPosition, so they must
 * be set before spa.notifyDataSetChanged is called. The mCurPosition field is updated by the
 * adapter as pages are shown and decides which fragment receives a search intent.
 */
package skaf.warrior;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.github.tntkhang.gmailsenderlibrary.GMailSender;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrincipalTabs extends AppCompatActivity {
    private final String TAG = "PrincipalActivity";
    /**
     * Set true in onCreate, even when it returns early for lack of internet, and false in
     * onDestroy; being static, it is one value for every instance rather than a count of them.
     */
    public static boolean wasCreated;
    /**
     * Assigned in onCreate only after the connectivity check passes, so it stays null on an
     * instance created offline.
     */
    public SectionsPagerAdapter spa;
    private ViewPager viewPager;
    public boolean listContactsEmpty = false;    // When true the contacts tab shows the "no contacts" message
    public boolean listFriendsEmpty = false;  // When true the contacts tab shows the "no friends" message
    public boolean listPeopleEmpty = false;    // When true the people tab shows the "no people" message
    /**
     * Set true only around the adapter refresh that follows the settings screen, so
     * getItemPosition keeps the contacts fragment during that refresh; at any other time a refresh
     * reports the contacts fragment as POSITION_NONE and it is rebuilt.
     */
    boolean flagToInvisible = false;
    private PeopleListFragment savedPeopleFragment;
    /**
     * Restored from the saved state in onCreate; the adapter's getItem returns the saved contacts
     * and invitations instances in preference to its own new ones.
     */
    private ContactsListFragment savedContactFragment;
    private InvitationsListFragment savedInvitationFragment;
    public TabLayout tabLayout;
    public Toolbar toolbar;
    private SharedPreferences sharedPreferences;
    /**
     * Index of the shown tab: 0 people, 1 contacts, 2 invitations; taken from the launching
     * intent's extras and kept current by the adapter's setPrimaryItem.
     */
    private int mCurPosition = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the adapter is created, because getItem reads the restored fragments when
        // the pager first lays out its pages.
        if (savedInstanceState != null) {
            savedPeopleFragment = (PeopleListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "savedPeopleFragment");
            savedContactFragment = (ContactsListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "savedContactFragment");
            savedInvitationFragment = (InvitationsListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "savedInvitationFragment");
        }
        // Loaded before anything else here, since checkOpenTimes, the receivers and the adapter's
        // titles all read it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setContentView(R.layout.activity_principal);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setIcon(R.mipmap.ic_launcher);
        wasCreated = true;
        // Without a connection the method stops here: no receivers, no pager and no account
        // request, so viewPager and spa stay null.
        if (!Tools.isConnectedToInternet(this)) {
            Tools.snackBarNoInternet(this, this);
            return;
        }
        // Receives the info of the logged user, broadcast with action "getInfoAccount"
        LocalBroadcastManager.getInstance(this).registerReceiver(infoAccountReceiver, new IntentFilter("getInfoAccount"));
        // Reloads the contacts list when a broadcast with action "updateListContacts" arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadContacts, new IntentFilter("updateListContacts"));
        checkOpenTimes(); // Asks for a rating in the store after a number of app openings
        viewPager = (ViewPager) findViewById(R.id.containerPrincipal);
        spa = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(spa);
        viewPager.setOffscreenPageLimit(2); // Keeps the three tabs (people, contacts and invitations) loaded
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Tab texts come from the adapter's getPageTitle and are read again whenever the adapter
        // is notified of a change.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));

        // The caller may choose the tab to show through the "mCurPosition" extra
        if (getIntent().getExtras() != null) mCurPosition = getIntent().getExtras().getInt("mCurPosition", 0);
        // For example, an extra of 2 opens the invitations tab; with no extras the people tab at
        // index 0 is shown.
        viewPager.setCurrentItem(mCurPosition);

        // The first time the app is used, the filters screen is shown
        if (!sharedPreferences.getBoolean("first_config_filters", false)) {
            // The filters screen is started for a result handled in onActivityResult; the flag is
            // stored right away, so the screen is not forced again even if the user leaves it
            // without saving.
            showFilters();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_config_filters", true);
            editor.apply();
        }
        // Requests the information of the logged user
        getInfoAccount();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fragment class not present in the manager makes getFragment return null and isAdded
        // throw; the catch then skips every later put, so when the people page is an empty view
        // neither of the other fragments is saved.
        try {
            if (getFragment(PeopleListFragment.class).isAdded())
                getSupportFragmentManager().putFragment(outState, "savedPeopleFragment", getFragment(PeopleListFragment.class));
            if (getFragment(ContactsListFragment.class).isAdded())
                getSupportFragmentManager().putFragment(outState, "savedContactFragment", getFragment(ContactsListFragment.class));
            if (getFragment(InvitationsListFragment.class).isAdded())
                getSupportFragmentManager().putFragment(outState, "savedInvitationFragment", getFragment(InvitationsListFragment.class));
        } catch (Exception e) {
            return;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // No conversation is open while this screen is shown
        ChatActivity.idChat = "";
    }
    @Override
    public void onDestroy() {
        wasCreated = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadContacts); // reloadContacts is the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(infoAccountReceiver);
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the activity's intent so later getIntent calls see this one rather than the
        // launching intent.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())){
            // The current tab, as last recorded by setPrimaryItem, picks which list receives the
            // search query.
            switch (mCurPosition){
                case 0:
                    ((PeopleListFragment)getFragment(PeopleListFragment.class)).handleIntent(intent);
                    break;
                case 1:
                    ((ContactsListFragment)getFragment(ContactsListFragment.class)).handleIntent(intent);
                    break;
                case 2:
                    ((InvitationsListFragment)getFragment(InvitationsListFragment.class)).handleIntent(intent);
                    break;
            }
        }
        else {
            // Created while offline, this instance has no pager to move.
            if (intent.getExtras() != null && viewPager != null) {
                // When extras are present without this key, the default 0 moves the pager to the
                // people tab.
                mCurPosition = intent.getExtras().getInt("mCurPosition", 0);
                viewPager.setCurrentItem(mCurPosition);
            }
        }
    }
    /**
     * The rating dialog appears only when the stored counter equals exactly 5; within this method
     * the counter is written only inside that branch.
     */
    private void checkOpenTimes() {
        int timesOpenedApp = sharedPreferences.getInt("timesOpenedApp", 0);
        if (timesOpenedApp == 5) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.dialogRateApp).setTitle(R.string.titleRateApp);
            alertDialogBuilder.setPositiveButton(R.string.buttonYesRateApp,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The store app's market scheme is tried first; if no activity handles
                            // it, the web page for the same package id is opened.
                            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // Opens the store as a separate document and task and keeps it out of
                            // this task's history.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                            }
                        }
                    });
            alertDialogBuilder.setNeutralButton(R.string.remindMeLater, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor ed = sharedPreferences.edit();
                    ed.putInt("timesOpenedApp", -3); // Resets the counter so the dialog is asked again later
                    ed.commit();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.buttonNoRateApp, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // This write runs as soon as the dialog is shown, before any button is tapped: 5
            // becomes 6, and a later tap on remind me later overwrites it with -3.
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putInt("timesOpenedApp", sharedPreferences.getInt("timesOpenedApp", 0) + 1);
            ed.commit();
        }
    }
    /**
     * Works asynchronously: the request is sent only once the Firebase instance id task completes,
     * and a failed task ends the call with nothing sent and no retry.
     */
    private void getInfoAccount() {// Get the id android instance
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) return;

                String idInstanceCel = task.getResult().getToken();
                // An empty username is sent when none has been stored.
                String userUser = sharedPreferences.getString("usernameUser", "");
                final Map<String, Object> params = new HashMap<>();
                params.put("username", userUser);
                params.put("idCel", idInstanceCel);
                String idTimeZone = Tools.getTimeZone();
                params.put("idTimeZone", idTimeZone);
                XmppServiceCommand.sendRPCMessage(PrincipalTabs.this, params, "get_info_account"); // We send the request to the server to get the info of the user
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: back from the settings screen, 2: back from the filters screen
        if (requestCode == QuickstartPreferences.RESULT_SETTING) {
            if (resultCode == RESULT_OK) {
                // notifyDataSetChanged queries getItemPosition for each live fragment before it
                // returns, so the flag only needs to be true for this one call; the contacts,
                // invitations and, unless listPeopleEmpty is set, people lists are kept, while
                // empty-view fragments are rebuilt.
                flagToInvisible = true;
                spa.notifyDataSetChanged();
                flagToInvisible = false;
            }
        } else if (requestCode == QuickstartPreferences.RESULT_FILTERS) {
            if (resultCode == RESULT_OK) {
                listPeopleEmpty = false; // New filters may bring people, so the empty view is no longer shown
                resetPeopleList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Resets a live people list in place; otherwise page 0 holds an empty view, which the refresh
     * rebuilds through getItem as a list or a new empty view depending on listPeopleEmpty, so
     * callers wanting a list must clear that flag first.
     */
    public void resetPeopleList() {
        PeopleListFragment pf = getFragment(PeopleListFragment.class);
        if (pf != null) {
            pf.resetPeopleList();
        } else spa.notifyDataSetChanged();
    }
    /**
     * Called after only_blocked_people has been committed as true, so whichever list is built
     * reads that setting.
     */
    private void blockedPeopleList() {
        PeopleListFragment pf = getFragment(PeopleListFragment.class);
        // Without the people fragment (its empty view is shown), the adapter refresh lets getItem
        // create a new list, which loads the blocked people since only_blocked_people is set.
        if (pf != null) {
            pf.resetData();
            pf.getBlockedPeople();
        } else {
            listPeopleEmpty = false;
            spa.notifyDataSetChanged();
        }
    }
    /**
     * With a live contacts fragment, changeListContacts true reloads it through
     * getListContacts(removeAll, true) and false calls resetContactist; without one, both empty
     * flags are cleared so the refresh makes getItem return the saved or default contacts fragment
     * instead of an empty view.
     */
    public void resetListContacts(boolean removeAll, boolean changeListContacts) {
        if (getFragment(ContactsListFragment.class) != null) {
            ContactsListFragment cf = getFragment(ContactsListFragment.class);
            if (changeListContacts) cf.getListContacts(removeAll, true);
            else cf.resetContactist();
        } else {
            listContactsEmpty = false;
            listFriendsEmpty = false;
            spa.notifyDataSetChanged();

        }
    }
    /**
     * Delegates the confirmation to the contacts fragment and does nothing while that page shows
     * an empty view.
     */
    private void diaRemoveAllPeople() {
        if (getFragment(ContactsListFragment.class) != null) {
            ContactsListFragment cf = getFragment(ContactsListFragment.class);
            cf.diaRemoveAllPeople();
        }
    }
    /**
     * Back first clears a selection in the contacts list, then leaves the blocked-people list if
     * the people page is visible and showing it, and only otherwise closes the screen; any
     * exception, such as a missing people fragment, falls back to the default back behavior.
     */
    @Override
    public void onBackPressed() {
        try {
            ContactsListFragment cf = getFragment(ContactsListFragment.class);
            PeopleListFragment pf = getFragment(PeopleListFragment.class);
            if (cf != null && cf.hasSelection()) cf.resetMenuSelection();
            else {
                if (pf.getUserVisibleHint() && sharedPreferences.getBoolean("only_blocked_people", false))
                    pf.removeBlockedList();
                else super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }
    /**
     * The (View) signature matches a view click handler; the view itself is not used.
     */
    public void movePerson(View view) {
        ((ContactsListFragment) getFragment(ContactsListFragment.class)).movePerson();
    }
    public void blockPerson(View view) {
        ((ContactsListFragment) getFragment(ContactsListFragment.class)).blockContact();
    }
    /**
     * Scans the fragments currently held by this activity's support fragment manager and returns
     * the first instance of the class, or null if none; the unchecked cast means the caller's
     * target type must match the class passed in.
     */
    public <T extends Fragment> T getFragment(Class fragmentClass) {
        for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
            if (fragmentClass.isInstance(getSupportFragmentManager().getFragments().get(i))) return (T) getSupportFragmentManager().getFragments().get(i);
        }
        return null;
    }
    private void showFilters (){
        // The result code RESULT_FILTERS brings control back to onActivityResult, which resets the
        // people list.
        startActivityForResult(new Intent(PrincipalTabs.this, FilterPeopleActivity.class), QuickstartPreferences.RESULT_FILTERS);
    }
    private void deleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Free text typed here becomes the body of the message sent when deletion is confirmed.
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);

        // Set up the buttons
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Sends the user's message by e-mail before deleting the account
                        String message = input.getText().toString();
                        GMailSender.withAccount("YOUR_SENDER_ACCOUNT", "YOUR_SENDER_PASSWORD")
                                .withTitle("delete account")
                                .withBody(message)
                                .withSender("schateen")
                                .toEmailAddress("support@mail.example")
                                .send();
                        // This local reads the same default preferences file as the field it
                        // shadows.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrincipalTabs.this);
                        Tools.deleteAccount(sharedPreferences, PrincipalTabs.this);
                        // Account deletion and the app reset run right after send() returns, in
                        // this order.
                        Tools.resetApp(PrincipalTabs.this);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        builder.setMessage(getString(R.string.areYouSureDelAccount))
                .setPositiveButton(getString(R.string.delete), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The pending Tools.methodForRunning runs only when the first requested permission is
        // granted and is cleared afterwards, so it runs at most once; on denial it is left set.
        if (requestCode == QuickstartPreferences.DANGEROUS_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Tools.methodForRunning != null) Tools.methodForRunning.run();
                Tools.methodForRunning = null;
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter, invitation-filter and delete-account branches return true directly;
        // every other branch falls through to the superclass result at the end.
        int id = item.getItemId();
        SharedPreferences.Editor ed = sharedPreferences.edit();
        // Fetched before the branch choice and used only for declineInvitations; it is null while
        // no invitations fragment is held by the manager.
        InvitationsListFragment inf = getFragment(InvitationsListFragment.class);
        if (id == R.id.filterPeople) {
            showFilters();
            return true;
        } else if (id == R.id.filterInvitations) {
            FilterInvDialog filterDialog = new FilterInvDialog();
            filterDialog.show(getSupportFragmentManager(), "filterInvitations");
            return true;
        } else if (id == R.id.delete_account) {
            deleteAccountDialog();
            return true;
        } else if (id == R.id.profile) {
            Intent profile = new Intent(PrincipalTabs.this, ProfileDetailActivity.class);
            profile.putExtra("isAccountProfile", true);
            startActivity(profile);
        } else if (id == R.id.preferences) {
            startActivityForResult(new Intent(PrincipalTabs.this, SettingsActivity.class), QuickstartPreferences.RESULT_SETTING);
        } else if (id == R.id.search) {
            onSearchRequested();
        } else if (id == R.id.blocked_people) {
            // commit writes synchronously, so the setting is stored before blockedPeopleList
            // builds or reloads the list.
            ed.putBoolean("only_blocked_people", true);
            ed.commit();
            blockedPeopleList();
        } else if (id == R.id.changeList) {
            // Toggles between the two lists, defaulting to contact; for example, contact becomes
            // friend, and the tab title switches to friends_count showing 0 until the reload sets
            // totalContactsList again.
            String current_list = sharedPreferences.getString("current_list", "contact");
            ContactsListFragment.totalContactsList = 0;
            if (current_list.equals("contact")) {
                ed.putString("current_list", "friend");
                ed.commit();
                resetListContacts(true, false);
            } else {
                ed.putString("current_list", "contact");
                ed.commit();
                resetListContacts(true, false);
            }
        } else if (id == R.id.byUnreadMsgs) {
            // The chosen order is stored and the contacts list is rebuilt with removeAll true so
            // it is reloaded in that order.
            item.setChecked(true);
            ed.putString("order_chats", "by_unread_msgs");
            ed.commit();
            resetListContacts(true, false);
        } else if (id == R.id.byLastUpdate) {
            item.setChecked(true);
            ed.putString("order_chats", "by_last_update");
            ed.commit();
            resetListContacts(true, false);
        } else if (id == R.id.declineInvitations) {
            inf.diaRemoveAllPeople();
        } else if (id == R.id.removeAll) {
            diaRemoveAllPeople();
        } else if (id == R.id.recommend) {
            // The share action is passed to Tools.verifyPermissions as a runnable rather than run
            // here directly.
            Tools.verifyPermissions(this, new Runnable() {
                // Saves the recommendation image to the gallery and shares it with a text
                @Override
                public void run() {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.recommendation);
                    // The image is inserted into the device's media store, and the returned string
                    // is parsed into the URI attached to the share intent.
                    String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), icon, "Title", null);
                    Uri imageUri =  Uri.parse(path);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                    share.setType("image/jpg");
                    share.putExtra(Intent.EXTRA_TEXT,getString(R.string.recommendation));
                    startActivity(Intent.createChooser(share, getString(R.string.share)));
                }
            });
        }
        // Branches that did not return above all end here.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Serves three fixed pages and, being a state pager adapter, keeps the saved state of pages it
     * removes. The cf and inf fields are created with the adapter and handed out again for pages 1
     * and 2 unless a restored instance exists, whereas page 0 always gets a new fragment.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        Context c;
        PeopleListFragment pf = new PeopleListFragment();
        ContactsListFragment cf = new ContactsListFragment();
        InvitationsListFragment inf = new InvitationsListFragment();
        public SectionsPagerAdapter(FragmentManager fm, Context c) {
            super(fm);
            this.c = c;
        }
        @Override
        public int getCount() {
            return 3;
        }
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged(); // The fragment should implement the method getItemPosition
        }
        @Override
        public Fragment getItem(int position) {
            // Each call decides from the current flags; for example, with listContactsEmpty true
            // page 1 becomes an empty view tagged contactsEmpty, and that flag is checked before
            // listFriendsEmpty.
            switch (position) {
                case 0:
                    if (listPeopleEmpty) return FragmentEmpty.newInstance(getText(R.string.peopleEmpty).toString(),"peopleEmpty");
                    else return new PeopleListFragment();

                case 1:
                    if (listContactsEmpty) return FragmentEmpty.newInstance(getResources().getString(R.string.youHaveNotContacts, Tools.getEmojiByUnicode(0x1f914)),"contactsEmpty");
                    else if (listFriendsEmpty) return FragmentEmpty.newInstance(getResources().getString(R.string.youHaveNotFriends,  Tools.getEmojiByUnicode(0x1f914)),"friendsEmpty");
                    else
                        return savedContactFragment == null ? cf : savedContactFragment;

                case 2:
                    return savedInvitationFragment == null ? inf : savedInvitationFragment;

                default:
                    return null;
            }
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called by the pager as the shown page settles, which keeps mCurPosition current;
            // showing the invitations page cancels the notification with id 2.
            mCurPosition = position;
            if (position == 2)Tools.cancelNotification(PrincipalTabs.this, 2);
            super.setPrimaryItem(container, position, object);
        }
        @Override
        public int getItemPosition(Object object) {
            // Invitations lists are always kept, people lists are kept while listPeopleEmpty is
            // false, and contacts lists only while flagToInvisible is set; anything else, such as
            // an empty view, gets POSITION_NONE, so it is removed and getItem is asked again, and
            // a people list refreshed with listPeopleEmpty true is replaced by an empty view.
            if ((flagToInvisible && object instanceof ContactsListFragment)|| object instanceof InvitationsListFragment || (object instanceof PeopleListFragment && !listPeopleEmpty)) return POSITION_UNCHANGED;
            else return POSITION_NONE;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return c.getString(R.string.people);
                case 1:
                    // The title counts come from static totals on the fragment classes, so they
                    // change only when the adapter is notified and the titles are read again.
                    String currentList = sharedPreferences.getString("current_list", "contact");
                    if (currentList.equals("contact")) return c.getString(R.string.contacts_count, ContactsListFragment.totalContactsList);
                    else return c.getString(R.string.friends_count, ContactsListFragment.totalContactsList);
                case 2:
                    return getString(R.string.invitations_count, InvitationsListFragment.totalInvitations);
            }
            return null;
        }
    }
    // Reloads the contacts list when it is notified of changes
    private BroadcastReceiver reloadContacts = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads through getListContacts with removeAll false, or clears the empty flags when
            // no contacts fragment is held.
            resetListContacts(false, true);
        }
    };
    // Stores the information of the logged user received from the server
    private BroadcastReceiver infoAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a JSON object with a "data" object; any missing key throws JSONException,
            // which is logged and leaves the receiver registered.
            String infoAccount = intent.getStringExtra("info");
            try {
                JSONObject jsData = new JSONObject(infoAccount);
                jsData = jsData.getJSONObject("data");
                int likes = jsData.getInt("devices__likes"); // Get amount of likes of you
                int dislikes = jsData.getInt("devices__dislikes");  // Get amount of dislikes of you
                String birthdateKey = "birthdate_str";
                String birthdateStr = jsData.getString(birthdateKey);
                String birthday = "";
                // getString turns a JSON null into the text null, which is stored as an empty
                // birthday.
                if(birthdateStr.equals("null")) birthday =  "";
                else {
                    birthdateStr = jsData.getString(birthdateKey);
                    birthday = birthdateStr;
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("nameUser", Tools.decodeBase64(jsData.getString("name")));
                editor.putString("statusUser", Tools.decodeBase64(jsData.getString("status")));
                editor.putString("countryUser", Tools.decodeBase64(jsData.getString("country")));
                editor.putString("cityUser", Tools.decodeBase64(jsData.getString("city")));
                editor.putString("genderUser", jsData.getString("gender"));
                editor.putString("emailUser", jsData.getString("user__email"));
                String profileVideo= jsData.getString("profile_video");
                // A non-empty video name is stored with a files/ prefix; an empty one stays empty.
                editor.putString("videoUser", profileVideo.isEmpty() ? "" : "files/" + profileVideo);
                editor.putString("pictureUser", jsData.getString("profile_picture"));
                editor.putString("birthdayUser", birthday);
                editor.putString("tCommentsUser", jsData.getString("totalComments"));
                // apply on this shared editor also writes every put made above it, so a
                // JSONException thrown after this line leaves those fields stored.
                editor.remove("likesUser").apply();
                editor.remove("dislikesUser").apply();
                editor.putInt("likesUser", likes);
                editor.putInt("dislikesUser", dislikes);
                editor.putString("localTimeZone", Tools.decodeBase64(jsData.getString("id_timeZone")));
                int netLikes = likes - dislikes; // The user is trustworthy when likes exceed dislikes by at least 2
                // For example, 5 likes and 3 dislikes give 2, so the user counts as trustworthy; 4
                // and 3 give 1, so they do not.
                editor.putBoolean("isTrustworthy", netLikes >= 2);
                editor.apply();
                Tools.checkHasBirthday(birthday, PrincipalTabs.this);  // If the user has birthday
                // Only the first parsed reply is stored. Later "getInfoAccount" broadcasts are
                // ignored, but after a JSONException the receiver stays registered until onDestroy.
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(infoAccountReceiver);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
