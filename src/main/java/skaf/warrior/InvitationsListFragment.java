/*
 * Shows the user's pending invitations as a paged, swipe-to-refresh list whose first row is a
 * native ad and whose last row is a loading spinner. Requests go out as RPC messages through
 * XmppServiceCommand with a page number, and replies come back as the local broadcast
 * "getListInvitations". Their JSON rows are merged into the adapter's data, and the invitation
 * count is written into the host tab's title. A non-empty queryForSearching switches refreshes and
 * paging from getInvitations to filterInvitations and adds a Clear menu item. onCreate must run
 * before onCreateView, because it sets context and registers the receivers that onDestroy later
 * removes.
 */
package skaf.warrior;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationsListFragment extends Fragment {
    /**
     * Page most recently requested for the list: resetData and setupRecyclerView set it to 1, and
     * the adapter increments it when the last data row is bound.
     */
    public int pageNum;
    /**
     * Page count from the latest reply's "totalPages". It starts at 0, so the adapter asks for no
     * further pages until a reply has arrived.
     */
    private int totalPagesListInvitations;
    /**
     * Set when the adapter asks for the next page and cleared by any reply, so binding the last
     * row again before the reply sends no duplicate request.
     */
    private boolean loadingNextPage;
    /**
     * Static, so every instance shares it. It is set from each reply, decremented once per accept
     * or reject, zeroed by declineInvitations, and shown in the tab title.
     */
    public static int totalInvitations;
    /**
     * Id of the Clear menu item, which is added at runtime in search mode and looked up by this id
     * to avoid adding it twice.
     */
    private int IDCLEARITEM = 1;
    private int REQUESTCODELIKES = 1;
    /**
     * Read from preferences in onCreateView. It is the username sent with list, update and decline
     * requests, and the value checked for admin statistics.
     */
    private String ownerAccount;
    private RecyclerView rv;
    /**
     * Spinner inside the loading row, assigned by ViewHolder when that row is created. It stays
     * null until then, which is why show and hide check for null.
     */
    private ProgressBar progressbar;
    /**
     * Empty means the normal invitation list; any other value is the active search query used for
     * filterInvitations requests.
     */
    private String queryForSearching = "";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SharedPreferences sharedPreferences;
    private RecyclerViewAdapter srv;
    private Context context;
    private UnifiedNativeAd nativeAd;
    /**
     * Both row types are negative so they cannot equal a data row's type, which getItemViewType
     * returns as its position of 1 or more.
     */
    private int TYPE_AD = -1;
    private int TYPE_LOADING = -2;
    /**
     * Layout manager scroll state kept in this field by onSaveInstanceState and reapplied when
     * onCreateView builds the view again.
     */
    private Parcelable state;
    private SearchView searchView;
    /**
     * Menu captured in onCreateOptionsMenu. configSearch, handleIntent and onOptionsItemSelected
     * all read it, so they need the options menu to have been created.
     */
    private Menu menu;

    /**
     * On "newInvAdded", asks for page 1 with resetListInv true and no spinner. The reply then
     * drops the old rows before merging, so the list restarts from the new first page.
     */
    private BroadcastReceiver reloadInvitations = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getListInvitations(false, true);
        }
    };

    /**
     * Handles each page reply, a JSON string in the "list" extra carrying totalPages,
     * totalInvitations, data and an optional withPostReset flag.
     */
    private BroadcastReceiver listInvitationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String list = intent.getStringExtra("list");
                // Cleared before parsing, so a failed parse still lets the next page be requested.
                loadingNextPage = false;
                hideProgressbar();
                JSONObject newData = new JSONObject(list);
                totalPagesListInvitations = newData.getInt("totalPages");
                totalInvitations = newData.getInt("totalInvitations");
                // A reply flagged withPostReset (requested by getListInvitations when resetListInv
                // is true) clears the rows and sets pageNum back to 1 before the new page is
                // merged.
                if (new JSONObject(list).optBoolean("withPostReset", false))
                    resetData();

                // The adapter reads srv.data directly, so replacing it with the merged array and
                // notifying shows the new rows.
                srv.data = Tools.concatenateJsonArray(newData.getJSONArray("data"), srv.data);
                rv.getAdapter().notifyDataSetChanged();
                updatePageTitle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Empties the rows and restarts paging at page 1. totalPagesListInvitations and
     * loadingNextPage are left untouched.
     */
    private void resetData() {
        srv.data = new JSONArray();
        pageNum = 1;
        rv.getAdapter().notifyDataSetChanged();

    }

    /**
     * Builds the swipe layout and a fresh adapter, wires refresh and scroll listeners, restores
     * any saved scroll state, then loads the ad and the first page in the current mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        MobileAds.initialize(getContext(), getString(R.string.app_id_admob));
        ownerAccount = sharedPreferences.getString("usernameUser", "");

        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(
                R.layout.fragment_principal_list, container, false);

        rv = (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.recyclerview);
        setupRecyclerView();

        // A pull reloads the ad, clears the rows and requests page 1 of either the normal list or
        // the current search.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAd();
                resetData();
                if (queryForSearching.isEmpty())
                    getListInvitations(true, false);
                else
                    getSearchInvitations();

            }
        });

        final LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // The list's enabled flag is on only while row 0, the ad row, is completely visible,
            // and off once the user has scrolled past it.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (llm.findFirstCompletelyVisibleItemPosition() == 0)
                    rv.setEnabled(true);
                else
                    rv.setEnabled(false);

            }
        });

        if (state != null)
            rv.getLayoutManager().onRestoreInstanceState(state);

        refreshAd();

        // Choosing by queryForSearching means a view rebuilt while a search is active shows search
        // results again rather than the full list.
        if (queryForSearching.isEmpty())
            getListInvitations(true, false);
        else
            getSearchInvitations();

        return mSwipeRefreshLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNum = 1;
        context = getActivity();
        setHasOptionsMenu(true);
        // Registered once per fragment with the activity context and removed in onDestroy, so
        // replies are received for the fragment's whole lifetime, not just while its view exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(listInvitationsReceiver, new IntentFilter("getListInvitations"));
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadInvitations, new IntentFilter("newInvAdded"));
    }


    /**
     * The scroll state is kept in a field rather than written to outState, so it only survives
     * while this fragment instance does.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (rv != null)
            state = rv.getLayoutManager().onSaveInstanceState();

        super.onSaveInstanceState(outState);
    }

    /**
     * In search mode, puts a Clear action on the toolbar if the menu does not have one yet.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!queryForSearching.isEmpty() && menu.findItem(IDCLEARITEM) == null) {
            MenuItem clearItem = menu.add(Menu.NONE, IDCLEARITEM, Menu.NONE, "Clear");
            clearItem.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
            clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Both branches inflate the same menu and wire the search view. In search mode the view is
     * also expanded with the query, its focus and keyboard are dismissed, and the filter and
     * decline items are hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (queryForSearching.isEmpty()) {
            inflater.inflate(R.menu.menu_invitations, menu);
            this.menu = menu;
            configSearch();
        } else {
            inflater.inflate(R.menu.menu_invitations, menu);
            this.menu = menu;
            configSearch();
            searchView.setIconified(false);
            searchView.setQuery(queryForSearching, false);
            searchView.clearFocus();
            Tools.hideKeyboard(getActivity());
            this.menu.findItem(R.id.filterInvitations).setVisible(false);
            this.menu.findItem(R.id.declineInvitations).setVisible(false);

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Needs this.menu to be set. Touching the collapsed search view hides the filter and decline
     * items, and closing it shows them again. Both listeners return false, so the search view's
     * own touch and close handling still runs.
     */
    private void configSearch() {

        SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username));
        searchView.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));

        Tools.setSearchViewOnClickListener(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (searchView.isIconified()) {

                    if (menu.findItem(R.id.filterInvitations) != null)
                        menu.findItem(R.id.filterInvitations).setVisible(false);

                    if (menu.findItem(R.id.declineInvitations) != null)
                        menu.findItem(R.id.declineInvitations).setVisible(false);
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                menu.findItem(R.id.filterInvitations).setVisible(true);

                if (menu.findItem(R.id.filterInvitations) != null) {
                    menu.findItem(R.id.filterInvitations).setVisible(true);
                }

                if (menu.findItem(R.id.declineInvitations) != null)
                    menu.findItem(R.id.declineInvitations).setVisible(true);

                return false;
            }
        });
    }

    /**
     * Requests page 1 of the unfiltered list with the spinner shown, after clearing the rows.
     */
    public void resetInvitationsist() {
        resetData();
        getListInvitations(true, false);
    }

    /**
     * Only the Clear item is handled here: it leaves search mode, reloads the full list and
     * rebuilds the menu. Every other item returns false, so it is left to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = false;

        if (item.getTitle() == "Clear") {
            menu.removeItem(IDCLEARITEM);
            resetInvitationsist();
            queryForSearching = "";
            searchView.setQuery(queryForSearching, false);
            searchView.setIconified(true);
            getActivity().invalidateOptionsMenu();
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Only ACTION_SEARCH intents change anything. The query is stored, the rows and page are
     * reset, and page 1 of the search is requested.
     */
    public void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            queryForSearching = intent.getStringExtra(SearchManager.QUERY);
            getActivity().invalidateOptionsMenu();
            resetData();
            getSearchInvitations();
            // The findItem check stops this and onPrepareOptionsMenu from adding a second Clear
            // item.
            if (menu.findItem(IDCLEARITEM) == null) {
                MenuItem clearItem = menu.add(Menu.NONE, IDCLEARITEM, Menu.NONE, "Clear");
                clearItem.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // Collapsing first and then setting the query keeps the query text in the search view
            // after it closes.
            searchView.setIconified(true);
            searchView.setQuery(queryForSearching, false);

        }
    }

    /**
     * Sends filterInvitations with the username read fresh from preferences, the query and the
     * current page. The swipe indicator is stopped at once; the loading-row spinner stays until
     * the reply hides it.
     */
    public void getSearchInvitations() {
        showProgressbar();
        String ownerAccount = sharedPreferences.getString("usernameUser", "");
        Map rpcData = new HashMap<>();
        rpcData.put("username", ownerAccount);
        rpcData.put("query", queryForSearching);
        rpcData.put("page", pageNum);
        XmppServiceCommand.sendRPCMessage(context, rpcData, "filterInvitations");

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Matches the registrations in onCreate; the ad is released here, as refreshAd only
        // destroys an ad when it replaces it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listInvitationsReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadInvitations);

        if (nativeAd != null)
            nativeAd.destroy();

        super.onDestroy();
    }

    /**
     * Writes the count into the third tab (index 2) of the host activity, which must be a
     * PrincipalTabs. Nothing happens while the fragment has no activity.
     */
    private void updatePageTitle() {

        if(getActivity() != null) {
            TabLayout.Tab tabInvitations = ((PrincipalTabs) getActivity()).tabLayout.getTabAt(2);
            if (tabInvitations != null)
                tabInvitations.setText(getString(R.string.invitations_count, totalInvitations));
        }

    }

    /**
     * Clears the rows and zeroes the count locally before sending decline_invitations, so the
     * screen changes without waiting for any reply.
     */
    public void declineInvitations() {
        resetData();
        totalInvitations = 0;
        updatePageTitle();
        Map rpcData = new HashMap<>();
        rpcData.put("from_username", ownerAccount);
        XmppServiceCommand.sendRPCMessage(context, rpcData, "decline_invitations");
    }

    /**
     * Asks for confirmation before declining every invitation. Both buttons share the listener
     * below, which acts only on the positive one.
     */
    public void diaRemoveAllPeople() {
        new AlertDialog.Builder(getContext()).setMessage(getString(R.string.areYouSureDeleteInvitations)).setPositiveButton(getString(R.string.yes), diaRemoveAllPeople).setNegativeButton("No", diaRemoveAllPeople).show();
    }

    private DialogInterface.OnClickListener diaRemoveAllPeople = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == dialog.BUTTON_POSITIVE)
                declineInvitations();
        }
    };

    private void showProgressbar() {
        if (progressbar != null)
            progressbar.setVisibility(View.VISIBLE);

    }

    private void hideProgressbar() {
        if (progressbar != null)
            progressbar.setVisibility(View.GONE);
    }

    /**
     * resetListInv sends page 1 without changing pageNum. For example, with pageNum 3 and
     * resetListInv true, page 1 is requested with withPostReset true, and pageNum becomes 1 only
     * when resetData runs on the reply. The order comes from the "order_invitations" preference,
     * defaulting to "by_last_conn".
     */
    public void getListInvitations(boolean showProgressbar, boolean resetListInv) {
        int tmpPageNum = pageNum;
        if (resetListInv)
            tmpPageNum = 1;

        if (showProgressbar)
            showProgressbar();

        String order = sharedPreferences.getString("order_invitations", "by_last_conn");
        Map rpcData = new HashMap<>();
        rpcData.put("username", ownerAccount);
        rpcData.put("withPostReset", resetListInv);
        rpcData.put("orderBy", order);
        rpcData.put("page", tmpPageNum);
        XmppServiceCommand.sendRPCMessage(context, rpcData, "getInvitations");

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Lowers the shared count and retitles the tab right away, then reports the decision. The
     * row's numeric id is sent under the to_username key.
     */
    private void updateListInvitations(int toUserId, Boolean accepted) {
        totalInvitations--;
        updatePageTitle();
        Map rpcData = new HashMap<>();
        rpcData.put("to_username", toUserId);
        rpcData.put("from_username", ownerAccount);
        rpcData.put("accepted", accepted);
        XmppServiceCommand.sendRPCMessage(context, rpcData, "update_list_invitations");
    }

    /**
     * Replaces any previous adapter with an empty one bound to a new linear layout manager.
     */
    private void setupRecyclerView() {
        srv = new RecyclerViewAdapter(context, new JSONArray());
        // A new, empty adapter is filled again from page 1.
        pageNum = 1;
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(srv);
    }

    /**
     * Requests one native ad. When it arrives, the previous ad is destroyed and the whole list is
     * rebound so row 0 shows the new one; until then row 0 stays empty.
     */
    private void refreshAd() {
        AdLoader.Builder builder = new AdLoader.Builder(getContext(), getString(R.string.native_ad_invitations));
        builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        if (nativeAd != null)
                            nativeAd.destroy();

                        nativeAd = unifiedNativeAd;
                        srv.notifyDataSetChanged();

                    }
                });
        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Rows are laid out as the ad at position 0, data rows at 1 to n, and the loading row at n+1.
     * For example, with 3 invitations getItemCount is 5: position 0 is the ad, 1 to 3 map to data
     * indexes 0 to 2, and 4 is the loading row.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        public JSONArray data;
        /**
         * Counts the two non-data rows, the ad row and the loading row.
         */
        private int increase = 2;
        /**
         * The ad template's height, 120 dp converted to pixels once when the adapter is created.
         */
        private int heightAd = (int) Tools.convertDpToPixel(120, getContext());

        /**
         * Resolves the theme's selectable background once so each invitation row can use it as its
         * press feedback.
         */
        public RecyclerViewAdapter(Context context, JSONArray items) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            data = items;
        }


        /**
         * Ad and loading rows get their own layouts; every other type is an invitation row with
         * the selectable background.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == TYPE_AD) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nativetemplate, parent, false);
                return new ViewHolder(view, viewType);
            } else if (viewType == TYPE_LOADING) {
                RelativeLayout lytLoading = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.progressdialogs, parent, false);
                return new ViewHolder(lytLoading, viewType);
            }

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_invitations, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            if (getItemViewType(position) == TYPE_LOADING) {
                // getItemCount equal to increase means there are no data rows, so the loading row
                // is given a 325 dp height; otherwise it only wraps its spinner.
                if (getItemCount() == increase) {
                    ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
                    params.height = (int) Tools.convertDpToPixel(325, holder.mView.getContext());
                    holder.mView.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.mView.setLayoutParams(params);
                }
                return;
            } else if (getItemViewType(position) == TYPE_AD) {
                // While no ad has loaded, the ad row is left as inflated. refreshAd's notify
                // rebinds it once an ad arrives.
                if (nativeAd != null) {
                    TemplateView template = holder.mView.findViewById(R.id.my_template);
                    template.getLayoutParams().height = heightAd;
                    template.setNativeAd(nativeAd);
                }
                return;
            }


            // the first row is the ad
            final int pos = position - 1;

            try {
                // Name, country and a non-empty city are decoded with Tools.decodeBase64. An empty
                // city is dropped; otherwise the decoded city plus ", " is prefixed to the
                // country.
                final String username = data.getJSONObject(pos).getString("user__username");
                final int id_user = data.getJSONObject(pos).getInt("id");

                final String name = data.getJSONObject(pos).getString("name");
                final String country = Tools.decodeBase64(data.getJSONObject(pos).getString("country"));
                String city = data.getJSONObject(pos).getString("city");
                city = (city.isEmpty()) ? "" : Tools.decodeBase64(city) + ", ";

                final String imgUrl = data.getJSONObject(pos).getString("profile_picture_thumb");
                Tools.setPictureInBackground(imgUrl, getActivity(), holder.mImageView, true);

                int likes = data.getJSONObject(pos).getInt("numLikes");
                int dislikes = data.getJSONObject(pos).getInt("numDislikes");
                // A negative net score, such as 2 likes and 5 dislikes giving -3, shows a warning
                // and a link that opens Alert with the bad-reputation explanation. Any other score
                // hides both.
                if (likes - dislikes < 0) {
                    holder.beCarefulView.setVisibility(View.VISIBLE);
                    holder.witView.setVisibility(View.VISIBLE);
                    holder.witView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent dialogIntent = new Intent(getActivity(), Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            dialogIntent.putExtra("title", getString(R.string.whatIsThis));
                            dialogIntent.putExtra("message", getString(R.string.badReputation));
                            startActivity(dialogIntent);
                        }
                    });
                } else {
                    holder.beCarefulView.setVisibility(View.GONE);
                    holder.witView.setVisibility(View.GONE);
                }

                // Falls back to the username when the encoded name is empty.
                String displayName = (name.isEmpty()) ? username : Tools.decodeBase64(name);
                holder.usernameView.setText(displayName);

                // Only the account named admin sees the raw like and dislike counts.
                if (ownerAccount.equals("admin")) {
                    String stats = "Likes: " + likes + "  Dislikes: " + dislikes;
                    holder.extraInfoView.setText(stats);
                } else
                    holder.extraInfoView.setVisibility(View.GONE);

                holder.locationView.setText(city + country);

                // Tapping the picture opens that user's profile through Tools.getInfoNewProfile.
                holder.mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tools.getInfoNewProfile(username, ownerAccount, getActivity());
                    }
                });

                // inform user how to accept to reject invitations
                holder.btnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast toast =
                                Toast.makeText(context, context.getString(R.string.infoInvitationsList), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                // inform user how to accept to reject invitations
                holder.btnReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast toast =
                                Toast.makeText(context, context.getString(R.string.infoInvitationsList), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                // A long press accepts. The row at pos is removed, the decision is sent, and every
                // row is rebound so each gets a pos matching the shortened data. 500 ms later the
                // host reloads its contacts list.
                holder.btnAccept.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Toast.makeText(view.getContext(), R.string.acceptedFriend, Toast.LENGTH_SHORT).show();
                        data = Tools.removeJSONArray(data, pos);
                        updateListInvitations(id_user, true);
                        notifyDataSetChanged();
                        new Handler().postDelayed(() -> ((PrincipalTabs) getActivity()).resetListContacts(false, true), 500);
                        return true;
                    }
                });

                // A long press rejects in the same way as accept, but without reloading contacts.
                holder.btnReject.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Toast.makeText(view.getContext(), R.string.rejectFriend, Toast.LENGTH_SHORT).show();
                        data = Tools.removeJSONArray(data, pos);
                        updateListInvitations(id_user, false);
                        notifyDataSetChanged();
                        return true;
                    }
                });

                // Binding the last data row asks for the next page, unless a page is still on its
                // way. With totalPages 3 and pageNum 1, the bind moves pageNum to 2 and requests
                // it. On page 3 no further request is sent.
                if (pos == data.length() - 1) {
                    // loadingNextPage is cleared only by a reply, so a page that never answers
                    // stops further paging.
                    if (pageNum < totalPagesListInvitations && !loadingNextPage) {
                        loadingNextPage = true;
                        pageNum++;
                        if (queryForSearching.isEmpty())
                            getListInvitations(true, false);
                        else
                            getSearchInvitations();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each data row returns its own position as its type. With no data, getItemCount is 2, so
         * position 0 is the ad and position 1 is the loading row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_AD;
            else if (position == getItemCount() - 1)
                return TYPE_LOADING;

            return position;
        }

        @Override
        public int getItemCount() {
            return data.length() + increase;
        }

        /**
         * Which fields are set depends on the row type: ad holders keep only mView, and loading
         * holders set nothing here but point the fragment's progressbar at their spinner.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;
            public ImageView mImageView;
            public TextView usernameView;
            public TextView beCarefulView;
            public TextView locationView;
            public TextView witView;
            public TextView extraInfoView;
            public Button btnAccept;
            public Button btnReject;

            public ViewHolder(View view, int viewType) {
                super(view);
                mView = view;
                if (viewType == TYPE_AD)
                    return;
                else if (viewType == TYPE_LOADING)
                    progressbar = (ProgressBar) view.findViewById(R.id.progressBarSmall);
                else {
                    mImageView = (ImageView) view.findViewById(R.id.img);
                    usernameView = (TextView) view.findViewById(R.id.username);
                    beCarefulView = (TextView) view.findViewById(R.id.beCareful);
                    witView = (TextView) view.findViewById(R.id.whatIsThis);
                    locationView = (TextView) view.findViewById(R.id.location);
                    extraInfoView = (TextView) view.findViewById(R.id.extraInfo);
                    btnAccept = (Button) view.findViewById(R.id.acceptButton);
                    btnReject = (Button) view.findViewById(R.id.rejectButton);
                }
            }

            @Override
            public String toString() {
                return super.toString() + " '" + usernameView.getText();
            }
        }
    }

}
