/*
 * Shows a paged list of people, or of the user's blocked people, with a native ad as the first row
 * and a loading row as the last, and lets the user search, invite, unblock and open profiles. Each
 * request goes out through XmppServiceCommand.sendRPCMessage with the current page, filters and
 * query, and the reply comes back as a local "getListPeople" broadcast whose JSON page is merged
 * into the adapter's data array. The "only_blocked_people" preference and queryForSearching
 * together choose which of four requests is made, on first load, on swipe refresh, on a search
 * intent and when the last person row is bound. The fragment and its inner adapter share pageNum,
 * totalPagesListPeople and loadingNextPage to drive paging, and the loading row's holder hands its
 * progress bar to the fragment.
 */
package skaf.warrior;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleListFragment extends Fragment
{

    /**
     * Current search text; an empty string means the plain list, and every branch that picks a
     * request or a menu tests it with isEmpty().
     */
    public String queryForSearching = "";
    private Context context;
    /**
     * pageNum is the 1-based page to request next, reset to 1 by resetData and setupRecyclerView;
     * totalPagesListPeople comes from the last reply's "totalPages" and caps paging in
     * onBindViewHolder.
     */
    private int pageNum, totalPagesListPeople, totalPeople;
    /**
     * Set when onBindViewHolder asks for the next page and cleared by listPeopleReceiver when any
     * reply arrives, so scrolling over the last row cannot fire the same page twice.
     */
    private boolean loadingNextPage;
    private RecyclerView rv;
    private RecyclerViewAdapter srv;
    private SharedPreferences sharedPreferences;
    private SearchView searchView;
    private Menu menu;
    /**
     * Menu id of the "Clear" item added while a search is shown; handleIntent and
     * onPrepareOptionsMenu check for it first so only one copy is added.
     */
    private int IDCLEARITEM = 1;
    /**
     * Stays null until the adapter creates the loading row's holder, which is why showProgressbar
     * and hideProgressbar check for null.
     */
    private ProgressBar progressbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String ownerAccount;
    /**
     * Layout manager state saved in onSaveInstanceState; it is kept in this field rather than in
     * the Bundle, so it is restored in onCreateView only while this fragment instance lives on.
     */
    private Parcelable state;
    /**
     * Latest loaded native ad, shown in the adapter's first row; a newer ad destroys the older
     * one, and onDestroy releases the last.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Both view types are negative because getItemViewType returns the position itself for person
     * rows, and positions there are always 1 or more, so the types cannot clash.
     */
    private int TYPE_AD = -1, TYPE_LOADING = -2;
    /**
     * Receives "profileResult" broadcasts and applies the profile screen's outcome to the row at
     * "posList": a new invitation state and, when "unBlocked" is set, removal of the row.
     */
    private BroadcastReceiver profileActResult = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // A negative "posList" skips the data change; the list is still redrawn below.
                if (intent.getExtras().getInt("posList") >= 0)
                {
                    srv.data.getJSONObject(intent.getExtras().getInt("posList")).put("has_invited", intent.getExtras().getBoolean("hasInvited"));
                    if (intent.getExtras().getBoolean("unBlocked"))
                    {
                        // Removal replaces srv.data with the array Tools.removeJSONArray returns,
                        // so later indexes shift down by one.
                        srv.data = Tools.removeJSONArray(srv.data, intent.getExtras().getInt("posList"));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            rv.getAdapter().notifyDataSetChanged();
        }
    };
    /**
     * Receives "getListPeople" broadcasts carrying one page of people as a JSON string in the
     * "list" extra; it is the single return path for every request this fragment sends.
     */
    private BroadcastReceiver listPeopleReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            try
            {
                String json = intent.getStringExtra("list");
                // Cleared before any parsing so that a failed or odd reply still lets the next
                // page be requested.
                loadingNextPage = false;
                // This exact reply ends the session through Tools.resetApp instead of being parsed
                // as JSON.
                if (json.equals("error_banned_user"))
                {
                    hideProgressbar();
                    Tools.resetApp(getActivity());
                    return;
                }
                JSONObject resp = new JSONObject(json);

                // "totalPeople" defaults to 0 when absent, whereas a missing "totalPages" or
                // "data" throws and is caught below, leaving the list as it was.
                totalPeople = resp.optInt("totalPeople", 0);
                hideProgressbar();

                totalPagesListPeople = resp.getInt("totalPages");
                //Concatenate two JSONArray
                srv.data = Tools.concatenateJsonArray(resp.getJSONArray("data"), srv.data);
                rv.getAdapter().notifyDataSetChanged();

                //If there are no people to show
                if (srv.data.length() == 0 && queryForSearching.isEmpty())
                {
                    //Set a empty list in this tab
                    ((PrincipalTabs) getActivity()).listPeopleEmpty = true;
                    ((PrincipalTabs) getActivity()).spa.notifyDataSetChanged();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PeopleListFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // The inflated root is itself the SwipeRefreshLayout, which is also what this method
        // returns.
        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_principal_list, container, false);
        rv = mSwipeRefreshLayout.findViewById(R.id.recyclerview);

        // The adapter must exist before handleIntent, because handleIntent calls resetData, which
        // writes srv.data.
        setupRecyclerView();
        // An ACTION_SEARCH launch sets queryForSearching and sends the search request here, which
        // is why the branch below makes no second request for that case.
        handleIntent(getActivity().getIntent());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull to refresh also asks for a new ad, drops all rows, returns to page 1,
                // then requests page 1 of the blocked list, the plain list or the search by the
                // current mode.
                refreshAd();
                resetData();
                if (sharedPreferences.getBoolean("only_blocked_people", false))
                {
                    getBlockedPeople();
                }
                else
                {
                    if (queryForSearching.isEmpty())
                    {
                        getListPeople();
                    }
                    else
                    {
                        getSearchPeople();
                    }
                }
            }
        });

        // Restores the scroll position saved by onSaveInstanceState when the view is rebuilt for
        // the same fragment instance.
        if (state != null)
        {
            //Restore last state of list of people, if exists one
            rv.getLayoutManager().onRestoreInstanceState(state);
        }

        // Mostrar blocked people list
        if (Intent.ACTION_SEARCH.equals(getActivity().getIntent().getAction()))
        {
            // handleIntent above has already asked for the search results; a blocked-people search
            // keeps the blocked title
            if (sharedPreferences.getBoolean("only_blocked_people", false)) showBlockedPeopleAb();
        }
        else if (sharedPreferences.getBoolean("only_blocked_people", false))
        {
            // Blocked mode without a search intent; getBlockedPeople also switches the action bar
            // to the blocked-people title.
            getBlockedPeople();
        }
        else
        {
            if (queryForSearching.isEmpty())
            {
                getListPeople();
            }
            else
            {
                getSearchPeople();
            }
        }

        return mSwipeRefreshLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialises the ads SDK before refreshAd asks for the first native ad.
        MobileAds.initialize(getContext(), getString(R.string.app_id_admob));

        refreshAd();

        // Options menu callbacks run only after this, and they rely on sharedPreferences set a few
        // lines below.
        setHasOptionsMenu(true);
        context = getActivity();
        // Page numbering starts at 1; the server reply's "totalPages" is compared against this
        // counter.
        pageNum = 1;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both receivers are registered here and unregistered in onDestroy, so replies are handled
        // for the whole fragment lifetime, even while its view is gone.
        LocalBroadcastManager.getInstance(context).registerReceiver(listPeopleReceiver, new IntentFilter("getListPeople"));
        LocalBroadcastManager.getInstance(context).registerReceiver(profileActResult, new IntentFilter("profileResult"));
        // The logged-in username sent with every request; an empty string when no user is stored.
        ownerAccount = sharedPreferences.getString("usernameUser", "");
    }

    /**
     * Clears all rows and rewinds paging to page 1 without sending a request; callers follow it
     * with the request they need.
     */
    public void resetData()
    {
        srv.data = new JSONArray();
        pageNum = 1;
        rv.getAdapter().notifyDataSetChanged();
    }

    /**
     * Handling intent data
     */
    public void handleIntent(Intent intent)
    {

        // Only search intents are handled; any other intent leaves query and data unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            // A search intent without a query extra makes this null, and later isEmpty() checks on
            // it would throw.
            queryForSearching = intent.getStringExtra(SearchManager.QUERY);

            // Invalidate OptionsMenu to recreate again
            getActivity().invalidateOptionsMenu();

            // Reset recycler view and cursor in list people
            resetData();

            //Add the clear item to the menu. Called from onCreateView there is no menu yet, and
            // onCreateOptionsMenu and onPrepareOptionsMenu show the query and the clear item.
            if (menu != null && menu.findItem(IDCLEARITEM) == null)
            {
                // The clear item is added directly only when the menu already exists, so a search
                // made while the fragment is shown gets its back arrow at once.
                MenuItem clear = menu.add(Menu.NONE, IDCLEARITEM, Menu.NONE, "Clear");
                clear.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            //Write search result on Search View
            if (searchView != null)
            {
                // Collapses the search view and writes the query into it without submitting it
                // again.
                searchView.setIconified(true);
                searchView.setQuery(queryForSearching, false);
            }

            // The blocked-people preference decides whether the query is run against everyone or
            // only against blocked users.
            if (!sharedPreferences.getBoolean("only_blocked_people", false))
            {
                getSearchPeople();
            }
            else
            {
                // Search in list of Blocked people
                getSearchBlockedPeople();
            }

        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {

        // Re-adds the clear item whenever the menu is rebuilt during a search, for example after
        // invalidateOptionsMenu, since the inflated menu resource does not contain it.
        if (!queryForSearching.isEmpty() && menu.findItem(IDCLEARITEM) == null)
        {
            MenuItem clear = menu.add(Menu.NONE, IDCLEARITEM, Menu.NONE, "Clear");
            clear.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
            clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Picks the menu resource by mode; in each mode a non-empty query shows the search view
        // expanded with the query, without focus or keyboard.
        if (!sharedPreferences.getBoolean("only_blocked_people", false))
        {
            if (queryForSearching.isEmpty())
            {
                inflater.inflate(R.menu.menu_people, menu);
                // Stored before configSearch, which reads this.menu to find the search item.
                this.menu = menu;
                configSearch();
            }
            else
            {
                inflater.inflate(R.menu.menu_people, menu);
                this.menu = menu;
                configSearch();
                searchView.setIconified(false);
                searchView.setQuery(queryForSearching, false); //Escribir texto búsqueda
                searchView.clearFocus();
                Tools.hideKeyboard(getActivity());
                // While a search result is shown the filter and blocked-people items are hidden,
                // leaving search and clear.
                this.menu.findItem(R.id.filterPeople).setVisible(false);
                this.menu.findItem(R.id.blocked_people).setVisible(false);
            }
        }
        else
        {
            // People list blocked
            if (queryForSearching.isEmpty())
            {
                inflater.inflate(R.menu.menu_blocked_people, menu);
                this.menu = menu;
                configSearchBlockedPeople();
            }
            else
            {
                inflater.inflate(R.menu.menu_blocked_people, menu);
                this.menu = menu;
                configSearchBlockedPeople();
                searchView.setIconified(false);
                searchView.setQuery(queryForSearching, false); //Escribir texto búsqueda
                searchView.clearFocus();
                Tools.hideKeyboard(getActivity());
            }
        }

        // Calls through to Fragment after the menu has been filled.
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void configSearch()
    {

        /*
                CONFIG SEARCH
         */
        SearchManager sm = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // searchView is the action view of the menu's search item; it is replaced on every menu
        // rebuild, so older references go stale.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username));
        // Ties the search view to the activity's searchable configuration, so submitting a query
        // delivers the search intent handled by handleIntent.
        searchView.setSearchableInfo(sm.getSearchableInfo(getActivity().getComponentName()));

        //Hide filter and block if search button is clicked
        Tools.setSearchViewOnClickListener(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Only the touch that opens a collapsed search view hides the other items; touches
                // on an open view change nothing.
                if (searchView.isIconified())
                {
                    if (menu.findItem(R.id.filterPeople) != null)
                    {
                        menu.findItem(R.id.filterPeople).setVisible(false);
                    }
                    if (menu.findItem(R.id.blocked_people) != null)
                    {
                        menu.findItem(R.id.blocked_people).setVisible(false);
                    }
                }
                // Returning false lets the touch reach the search view so it still expands.
                return false;
            }
        });

        //Show filter and block if search view is closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Each item is looked up and null-checked, so the listener works with any menu
                // that lacks one of them.
                if (menu.findItem(R.id.filterPeople) != null)
                {
                    menu.findItem(R.id.filterPeople).setVisible(true);
                }
                if (menu.findItem(R.id.blocked_people) != null)
                {
                    menu.findItem(R.id.blocked_people).setVisible(true);
                }
                // Returning false lets the search view run its own close handling.
                return false;
            }
        });
    }

    /**
     * Same search setup as configSearch, but for blocked mode, where the action bar's back arrow
     * and title are hidden while searching and restored on close.
     */
    private void configSearchBlockedPeople()
    {

        SearchManager sm = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username));
        searchView.setSearchableInfo(sm.getSearchableInfo(getActivity().getComponentName()));
        // The action bar is captured once here and reused by both listeners below.
        final ActionBar ab = ((PrincipalTabs) getActivity()).getSupportActionBar();

        //Hide goback arrow if search button is clicked
        Tools.setSearchViewOnClickListener(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (searchView.isIconified())
                {
                    // Hides the back arrow and blanks the title so the expanded search view has
                    // the bar's width.
                    ab.setDisplayHomeAsUpEnabled(false);
                    ab.setTitle("");
                }
                return false;
            }
        });

        //Show goback arrow again if search view is closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                ab.setDisplayHomeAsUpEnabled(true);
                // Restores the blocked-people title set by showBlockedPeopleAb.
                ab.setTitle(getString(R.string.blocked_people));

                return false;
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // When this tab is hidden while its view exists, the action bar is reset so the
        // blocked-mode back arrow and title do not show on other tabs.
        if (!isVisibleToUser && getView() != null)
        {
            /**
             * Hide the going back arrow when user go to tab other
             */
            showDefaultAb();

        }
    }

    /**
     * Switches the action bar to blocked-people mode with a back arrow and title, then rebuilds
     * the menu so onCreateOptionsMenu inflates the blocked-people menu.
     */
    private void showBlockedPeopleAb()
    {
        ActionBar abBlockedPeople = ((PrincipalTabs) getActivity()).getSupportActionBar();
        abBlockedPeople.setTitle(getString(R.string.blocked_people));
        abBlockedPeople.setIcon(null);
        abBlockedPeople.setDisplayHomeAsUpEnabled(true);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Leaves blocked mode: reloads the plain list from page 1, resets the action bar, clears the
     * preference and rebuilds the menu for normal mode.
     */
    public void removeBlockedList()
    {
        resetPeopleList();
        showDefaultAb();

        // The preference is cleared after the request is sent; getListPeople itself does not read
        // it, so the request is the plain list either way.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("only_blocked_people", false);
        editor.apply();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Puts the action bar back to the launcher icon with no back arrow and an empty title.
     */
    private void showDefaultAb()
    {
        /**
         * Hide the goback arrow
         */
        ActionBar current = ((PrincipalTabs) getActivity()).getSupportActionBar();
        current.setDisplayHomeAsUpEnabled(false);
        current.setIcon(R.mipmap.ic_launcher);
        current.setDisplayShowCustomEnabled(false);
        current.setDisplayShowTitleEnabled(true);
        current.setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The clear item is recognised by its title string rather than by IDCLEARITEM.
        final String title = (String) item.getTitle();
        final int id = item.getItemId();

        if (title == "Clear")
        {

            // Removes the clear item first; in each mode the list is then reloaded without a query
            // and the search view emptied and collapsed.
            menu.removeItem(IDCLEARITEM);
            //Clear the search view
            if (!sharedPreferences.getBoolean("only_blocked_people", false))
            {
                //People list
                resetPeopleList();
                // The reload just above has already sent its request, which did not use the query,
                // so the order of these two steps does not change the request.
                queryForSearching = "";
                searchView.setQuery(queryForSearching, false);
                searchView.setIconified(true);
            }
            else
            {
                //To show blocked people list
                resetPeopleBlockedList();
                queryForSearching = "";
                searchView.setQuery(queryForSearching, false);
                searchView.setIconified(true);
            }
            // Rebuilds the menu so onCreateOptionsMenu runs again with an empty query and shows
            // the filter and blocked items.
            getActivity().invalidateOptionsMenu();

            return true;
        }
        else if (id == android.R.id.home)
        {
            // The action bar's up arrow is only shown in blocked mode, so pressing it returns to
            // the plain list.
            removeBlockedList();
            return true;
        }
        else
        {
            // Any other item is left to the activity or other fragments.
            return false;
        }
    }

    @Override
    public void onResume()
    {

        //Reload the shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Preferences are read again on each resume so filters changed on another screen are used
        // by later requests.
        super.onResume();
    }

    /**
     * Clears rows and requests page 1 of the plain list.
     */
    public void resetPeopleList()
    {
        resetData();
        getListPeople();
    }

    /**
     * Clears rows and requests page 1 of the blocked list.
     */
    public void resetPeopleBlockedList()
    {
        resetData();
        getBlockedPeople();
    }

    /**
     * Requests the current page of the user's blocked people; the reply arrives through
     * listPeopleReceiver like every other list.
     */
    public void getBlockedPeople()
    {

        //Show the progressBar to show user info that the app is processing requests for people
        showProgressbar();

        Map map = new HashMap();
        map.put("username", ownerAccount);
        map.put("page", pageNum);

        XmppServiceCommand.sendRPCMessage(context, map, "getBlockedPeople");
        // Ends a running pull-to-refresh spinner once the request is sent; the spinner does not
        // wait for the reply.
        mSwipeRefreshLayout.setRefreshing(false);

        // Each call also sets the blocked-people action bar and rebuilds the menu, including when
        // it is called for later pages.
        showBlockedPeopleAb();
    }

    @Override
    public void onDestroy()
    {
        // Unregister since the fragment is about to be destroyed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listPeopleReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(profileActResult);

        if (nativeAd != null)
        {
            // Releases the last native ad held by the fragment.
            nativeAd.destroy();
        }
        super.onDestroy();

    }

    private void showProgressbar()
    {
        // The progress bar belongs to the loading row, so before that row is first created these
        // calls do nothing.
        if (progressbar != null)
        {
            progressbar.setVisibility(ProgressBar.VISIBLE);
        }
    }

    private void hideProgressbar()
    {
        if (progressbar != null)
        {
            progressbar.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * Sends only the username; nothing handles a reply here.
     */
    private void updateLastSeen()
    {


        Map map = new HashMap();

        map.put("username", ownerAccount);

        XmppServiceCommand.sendRPCMessage(context, map, "updateLastSeen");


    }

    /**
     * Requests the current page of the plain people list, sending last-seen first and then the
     * filters saved in preferences.
     */
    private void getListPeople()
    {

        updateLastSeen();

        //Show the progressBar to show user info that the app is processing requests for people
        showProgressbar();

        // Default age range derived from the user's birthday; saved "prefMinAgeFilter" and
        // "prefMaxAgeFilter" values override index 0 and index 1 below.
        int[] ages = Tools.rangeAgePred(sharedPreferences.getString("birthdayUser", ""));
        String country = sharedPreferences.getString("filterPeopleFrom", "all");
        boolean invisible = sharedPreferences.getBoolean(getString(R.string.prefBeInvisible), false);
        String people_list = sharedPreferences.getString("people_list", "maleAndFemale");
        String order_people = sharedPreferences.getString("order_people", "by_last_conn");

        // The spinner is stopped before the request is built, as in the other request methods.
        mSwipeRefreshLayout.setRefreshing(false);
        Map map = new HashMap();
        map.put("orderBy", order_people);
        map.put("filterCountry", country);
        map.put("username", ownerAccount);
        map.put("gender", people_list);
        map.put("isInvisible", invisible);
        // Ages and page are sent as strings here, built by concatenating with "".
        map.put("minAge", "" + sharedPreferences.getInt("prefMinAgeFilter", ages[0]));
        map.put("maxAge", "" + sharedPreferences.getInt("prefMaxAgeFilter", ages[1]));
        map.put("page", "" + pageNum);

        // The reply comes back as a "getListPeople" broadcast with one page of people.
        XmppServiceCommand.sendRPCMessage(context, map, "getMembers");

    }

    /**
     * Searches the blocked list for queryForSearching, page by page, without touching the action
     * bar.
     */
    public void getSearchBlockedPeople()
    {

        //Show the progressBar to show user info that the app is processing requests for people
        showProgressbar();

        Map map = new HashMap();
        map.put("username", ownerAccount);
        map.put("query", queryForSearching);
        map.put("page", pageNum);

        XmppServiceCommand.sendRPCMessage(context, map, "filterBlockedUsers");
    }

    /**
     * Searches all people for queryForSearching with the same country, gender and age filters as
     * the plain list, but without the order or invisibility settings.
     */
    public void getSearchPeople()
    {

        //Show the progressBar to show user info that the app is processing requests for people
        showProgressbar();

        // The birthday default here is "O", while getListPeople uses "" for the same key.
        int[] ages = Tools.rangeAgePred(sharedPreferences.getString("birthdayUser", "O"));
        String country = sharedPreferences.getString("filterPeopleFrom", "all");
        String people_list = sharedPreferences.getString("people_list", "maleAndFemale");

        Map map = new HashMap();
        map.put("username", ownerAccount);
        map.put("filterCountry", country);
        map.put("query", queryForSearching);
        map.put("page", pageNum);
        map.put("gender", people_list);
        map.put("minAge", "" + sharedPreferences.getInt("prefMinAgeFilter", ages[0]));
        map.put("maxAge", "" + sharedPreferences.getInt("prefMaxAgeFilter", ages[1]));

        XmppServiceCommand.sendRPCMessage(context, map, "filterUsers");

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Sends an invitation request; the caller has already marked the row as invited before this is
     * called.
     */
    private void sendInvitation(String to_username, String from_username)
    {

        Map map = new HashMap();

        map.put("to_username", to_username);
        map.put("from_username", from_username);

        XmppServiceCommand.sendRPCMessage(context, map, "sendInvitation");
    }

    /**
     * Sends an unblock request; the caller has already removed the row from the local data.
     */
    private void unblockPerson(String to_username, String from_username)
    {

        Map map = new HashMap();

        map.put("to_username", to_username);
        map.put("from_username", from_username);

        XmppServiceCommand.sendRPCMessage(context, map, "unblockPerson");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (rv != null)
        {
            // Only the layout manager's scroll state is kept; the rows themselves are not saved.
            state = rv.getLayoutManager().onSaveInstanceState();
        }
        super.onSaveInstanceState(savedInstanceState);

    }

    private void setupRecyclerView()
    {
        // Each view creation starts with a new, empty adapter, so the rows from an earlier view
        // are dropped.
        srv = new RecyclerViewAdapter(context, new JSONArray());
        // A new, empty adapter is filled again from page 1.
        pageNum = 1;
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(srv);
    }

    private void refreshAd()
    {
        // Builds a native ad request; the result is delivered later to the listener below, not to
        // this method.
        AdLoader.Builder builder = new AdLoader.Builder(getContext(), getString(R.string.native_ad_invitations));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
        {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd)
            {
                // The previous ad is destroyed before being replaced, so only one ad object is
                // held at a time.
                if (nativeAd != null)
                {
                    nativeAd.destroy();
                }

                nativeAd = unifiedNativeAd;
                // Redraws the list so the ad row binds the new ad.
                srv.notifyDataSetChanged();
            }
        });

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Lays out the rows as one ad row at position 0, one person row per entry of data at positions
     * 1 to data.length(), and one loading row at the end.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
    {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        /**
         * Two extra rows, the ad and the loader, are added to the people count in getItemCount.
         */
        private int increase = 2;
        private int heightAd;
        /**
         * JSON objects for the people shown, in display order; the fragment and the click
         * listeners replace this array rather than editing it in place when rows are added or
         * removed.
         */
        public JSONArray data;

        public RecyclerViewAdapter(Context context, JSONArray items)
        {

            // Resolves the theme's selectable background so person rows show touch feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            data = items;
            // Ad height of 120 dp converted to pixels once for this adapter.
            heightAd = (int) Tools.convertDpToPixel(120, getContext());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            View view;

            // View types are TYPE_AD, TYPE_LOADING, or a person row's own position; any type other
            // than the two negative ones gets the person layout.
            if (viewType == TYPE_AD)
            {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.nativetemplate, parent, false);

                return new ViewHolder(view, viewType);
            }

            if (viewType == TYPE_LOADING)
            {

                RelativeLayout lytLoading = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.progressdialogs, parent, false);

                return new ViewHolder(lytLoading, viewType);
            }
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_people, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view, viewType);

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {

            //Stuff to do with the loader
            if (getItemViewType(position) == TYPE_LOADING)
            {

                // A count of 2 means data is empty and only the ad and the loader are present, so
                // the loader is stretched to 325 dp to fill the list; otherwise it wraps its
                // content.
                if (getItemCount() == 2)
                {
                    //Only ad showed
                    ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
                    params.height = (int) Tools.convertDpToPixel(325, holder.mView.getContext());
                    holder.mView.setLayoutParams(params);
                }
                else
                {
                    ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
                    params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                    holder.mView.setLayoutParams(params); //causes layout update
                }
                return;
            }


            // The ad row stays as an empty template until refreshAd delivers an ad.
            if (getItemViewType(position) == TYPE_AD)
            {

                //Show ad if load() has finished good
                if (nativeAd != null)
                {
                    TemplateView template = holder.mView.findViewById(R.id.my_template);
                    template.getLayoutParams().height = heightAd;
                    template.setNativeAd(nativeAd);
                }
                return;
            }

            // Person rows start at position 1, so position 1 maps to data index 0; with 3 people
            // the count is 5, positions 1 to 3 are indexes 0 to 2, and position 4 is the loader.
            final int pos = position - 1;
            try
            {

                String name = data.getJSONObject(pos).getString("name");
                // Country and city arrive Base64-encoded and are decoded before display.
                String country = Tools.decodeBase64(data.getJSONObject(pos).getString("country"));
                String city = data.getJSONObject(pos).getString("city");
                // An empty city adds nothing, so the location shows only the country; otherwise it
                // reads as the decoded city, a comma and a space, then the country.
                if (city.isEmpty())
                {
                    city = "";
                }
                else
                {
                    city = Tools.decodeBase64(city) + ", ";
                }
                String lastSeen = Tools.getTimeAgo(data.getJSONObject(pos).getString("lastseen"), context);
                final String username = data.getJSONObject(pos).getString("user__username");

                // Setup the image for the current username
                Tools.setPictureInBackground(data.getJSONObject(pos).getString("profile_picture_thumb"), getActivity(), holder.mImageView, true);

                final boolean hasInvited = data.getJSONObject(pos).optBoolean("has_invited");
                //Setup the button add (ic_group_add_24dp)
                final boolean isBlocked = data.getJSONObject(pos).has("isBlocked");

                final int numLikes = data.getJSONObject(pos).optInt("numLikes", 0);
                final int numDislikes = data.getJSONObject(pos).optInt("numDislikes", 0);
                // Reputation is likes minus dislikes; 3 likes and 5 dislikes give -2, which shows
                // the warning, while 4 and 4 give 0, which hides it.
                final int reputation = numLikes - numDislikes;
                final boolean disabledInvitations;
                // The "admin" account is never shown a person as having invitations disabled.
                if (ownerAccount.equals("admin"))
                {
                    disabledInvitations = false;
                }
                else
                {
                    disabledInvitations = data.getJSONObject(pos).optBoolean("disabled_invitations", false);
                }

                if (reputation < 0)
                {
                    holder.beCarefulView.setVisibility(View.VISIBLE);
                    holder.witView.setVisibility(View.VISIBLE);
                    // The explanation opens in a separate Alert screen started as a new task.
                    holder.witView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent alertIntent = new Intent(getActivity(), Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            alertIntent.putExtra("title", getString(R.string.whatIsThis));
                            alertIntent.putExtra("message", getString(R.string.badReputation));
                            startActivity(alertIntent);
                        }
                    });
                }
                else
                {
                    holder.beCarefulView.setVisibility(View.GONE);
                    holder.witView.setVisibility(View.GONE);
                }

                //Show reputation of people for admin account
                String sentence = ownerAccount.equals("admin") ? "Likes: " + numLikes + "  Dislikes: " + numDislikes + "  \n" + lastSeen : lastSeen;
                holder.lastSeenView.setText(sentence);

                //Ajustando campo Location con la ciudad procesada con Base64 decode
                holder.locationView.setText(city + country);

                //Shows name if exists, but maybe it don't exists username and returned value is "". In that case show username
                name = name.isEmpty() ? username : Tools.decodeBase64(name);
                holder.usernameView.setText(name);

                // Both buttons are reset to the default here because a holder can be bound again
                // after notifyDataSetChanged and may still show the state of its last binding.
                holder.btnUnblock.setVisibility(View.GONE);//Hide button to unblock

                holder.btnAdd.setVisibility(View.VISIBLE);//Show button add

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.locationView.getLayoutParams();
                // The location text ends at the start of whichever button is shown, so it is
                // re-anchored to btnUnblock in the blocked case below.
                layoutParams.addRule(RelativeLayout.START_OF, R.id.btnAdd);

                // Button state is chosen in order: disabled invitations, then already invited,
                // then blocked, then the normal add button.
                if (disabledInvitations)
                {
                    // Show button groupbusy
                    holder.btnAdd.setImageResource(R.drawable.baseline_person_add_disabled_white_24);
                }
                else if (hasInvited)
                {
                    //Show button done
                    holder.btnAdd.setEnabled(false);
                    holder.btnAdd.setImageResource(R.drawable.ic_done_white_24dp);
                }
                else if (isBlocked)
                {
                    //Show button unblock
                    layoutParams.addRule(RelativeLayout.START_OF, R.id.btnUnblock);

                    holder.btnUnblock.setVisibility(View.VISIBLE);//Show button to unblock
                    holder.btnAdd.setVisibility(View.GONE);//Hide button add
                }
                else
                {
                    holder.btnAdd.setEnabled(true);
                    holder.btnAdd.setImageResource(R.drawable.ic_person_add_white_24dp);
                }

                // Applies the START_OF rule chosen above.
                holder.locationView.setLayoutParams(layoutParams);

                //On click to show profile
                holder.mImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens the profile for this person and passes the row's data index, which
                        // the profile flow can send back as "posList" for profileActResult.
                        Tools.getInfoNewProfile(username, ownerAccount, pos, getActivity());
                    }
                });
                //On click in button add
                holder.btnAdd.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A short tap only shows a toast; the invitation is sent by a long press.
                        if (disabledInvitations)
                        {
                            //Toast to explain the deal
                            Toast mes = Toast.makeText(context, context.getString(R.string.disabledInvitation), Toast.LENGTH_LONG);
                            mes.setGravity(Gravity.CENTER, 0, 0);
                            mes.show();
                        }
                        else
                        {
                            Toast toastMessage = Toast.makeText(context, context.getString(R.string.infoPeopleList), Toast.LENGTH_LONG);
                            toastMessage.setGravity(Gravity.CENTER, 0, 0);
                            toastMessage.show();
                        }

                    }
                });

                holder.btnAdd.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // When invitations are disabled the long press does nothing except report
                        // itself handled.
                        if (!disabledInvitations)
                        {
                            Toast.makeText(v.getContext(), R.string.invitationSent, Toast.LENGTH_SHORT).show();
                            try
                            {
                                // The row is marked invited locally right away, so the rebind
                                // shows the done icon before any server reply.
                                data.getJSONObject(pos).put("has_invited", true);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            sendInvitation(username, ownerAccount);
                            notifyDataSetChanged();
                        }
                        return true; // Indicate that the long-click was handled.
                    }
                });

                // A short tap on unblock only explains that a long press is needed.
                holder.btnUnblock.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Show toast to explain that in blocked list is possible to unblock people
                        Toast toastMessage = Toast.makeText(context, context.getString(R.string.infoBlockedList), Toast.LENGTH_LONG);
                        toastMessage.setGravity(Gravity.CENTER, 0, 0);
                        toastMessage.show();
                    }
                });

                holder.btnUnblock.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        Toast.makeText(v.getContext(), R.string.unblockedFriend, Toast.LENGTH_SHORT).show();

                        // Remove blocked people of list
                        data = Tools.removeJSONArray(data, pos);
                        unblockPerson(username, ownerAccount);

                        notifyDataSetChanged();

                        return true; // Indicate that the long-click was handled.
                    }
                });

                //Load the next page when the last item is shown, unless a page is still on its way
                if (pos == data.length() - 1 && pageNum < totalPagesListPeople && !loadingNextPage)
                {
                    loadingNextPage = true;
                    // The page counter moves forward before the request so the request methods
                    // send the new page number.
                    pageNum++;
                    // The next page uses the same request kind that filled the list: blocked or
                    // all people, each with or without the current query.
                    if (sharedPreferences.getBoolean("only_blocked_people", false))
                    {
                        if (queryForSearching.isEmpty())
                        {
                            getBlockedPeople();
                        }
                        else
                        {
                            getSearchBlockedPeople();
                        }
                    }
                    else
                    {
                        if (queryForSearching.isEmpty())
                        {
                            getListPeople();
                        }
                        else
                        {
                            getSearchPeople();
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            //Here it is to set the increase of lists item to Ad place and final place to loading
            return data.length() + increase;
        }

        @Override
        public int getItemViewType(int position)
        {

            // Position 0 is always the ad row and the last position always the loader; everything
            // between is a person row.
            if (position == 0)
            {
                return TYPE_AD;
            }


            if (position == getItemCount() - 1)
            {
                return TYPE_LOADING;
            }


            // A person row's type is its own position, so each position gets its own holder type
            // and holders are reused only for that same position.
            return position;
        }

        /**
         * Holds the views of one row; ad and loading holders keep only mView, and only person
         * holders look up the row's child views.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public View mView;
            public CircleImageView mImageView;
            public TextView usernameView;
            public RelativeLayout content;
            public TextView lastSeenView;
            private TextView locationView;
            public ImageButton btnAdd;
            public ImageButton btnUnblock;
            public TextView beCarefulView;
            public TextView witView;

            public ViewHolder(View view, int viewType)
            {
                super(view);

                mView = view;

                if (viewType == TYPE_AD || viewType == TYPE_LOADING)
                {

                    if (viewType == TYPE_LOADING)
                    {
                        // The loading row's progress bar is given to the fragment, which shows and
                        // hides it around requests.
                        progressbar = view.findViewById(R.id.progressBarSmall);
                    }
                    // Ad and loading holders stop here, so their person-row view fields stay null.
                    return;
                }

                mImageView = (CircleImageView) view.findViewById(R.id.img);
                usernameView = (TextView) view.findViewById(R.id.username);
                content = (RelativeLayout) view.findViewById(R.id.contentList);
                lastSeenView = (TextView) view.findViewById(R.id.msg);
                locationView = (TextView) view.findViewById(R.id.location);
                btnAdd = (ImageButton) view.findViewById(R.id.btnAdd);
                btnUnblock = (ImageButton) view.findViewById(R.id.btnUnblock);
                beCarefulView = (TextView) view.findViewById(R.id.beCareful);
                witView = (TextView) view.findViewById(R.id.whatIsThis);
            }
        }
    }
}
