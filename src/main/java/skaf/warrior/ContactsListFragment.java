/*
 * Shows the contacts or friends list, chosen by the "current_list" preference, as a paged
 * RecyclerView, and lets the user search it, select rows to move or block, and clear it. Requests
 * go out through XmppServiceCommand.sendRPCMessage, and replies come back as local broadcasts. A
 * "getListContacts" broadcast delivers a page that is merged into the adapter, and an
 * "updateChatsList" broadcast patches or reorders one chat row. The adapter keeps rows in a
 * JSONArray and the SelectionTracker's string keys in a parallel list, so changes rebuild or edit
 * both together. Selection changes invalidate the options menu, and onPrepareOptionsMenu then
 * swaps the action bar between the selection look and the normal one. onCreateView must run before
 * the menu, selection and load methods, because it creates the adapter, tracker and action bar
 * reference they use.
 */
package skaf.warrior;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionPredicates;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsListFragment extends Fragment {

    /**
     * The only adapter; the receivers and the list-editing methods read and replace its data and
     * dataList fields directly.
     */
    private RecyclerViewAdapter srv;
    /**
     * Set by the footer ViewHolder when it is built, so showProgressbar and hideProgressbar act on
     * the most recently created footer; it is null until then, which both methods check.
     */
    private ProgressBar progressbar;
    /**
     * Layout manager scroll state, saved in onSaveInstanceState and reapplied in onCreateView; it
     * lives in this field rather than the Bundle, so it only survives while this fragment instance
     * does.
     */
    private Parcelable state;
    private RecyclerView rv;
    /**
     * 1-based number of the last page requested; the pagination check in onBindViewHolder advances
     * it, and resetData and setupRecyclerView set it back to 1.
     */
    public int pageNum;
    /**
     * Page count taken from the latest list reply; pagination stops once pageNum reaches it.
     */
    private int totalPagesListContacts;
    /**
     * True from the moment a next page is requested until the list reply arrives, so repeated
     * binds of the last row do not request the same page twice.
     */
    private boolean loadingNextPage;
    private String ownerAccount;
    /**
     * View type of the footer row; being negative, it never collides with the other view types,
     * which are row positions from 0 up.
     */
    private final int TYPE_LOADING = -1;
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Total for the shown list, used in the tab title; it is static, so all instances share it,
     * and local removals lower it without waiting for a reply.
     */
    public static int totalContactsList;
    private SearchView searchView;
    private Menu menu;
    /**
     * Request code for the ChatActivity launches made in openChat.
     */
    private int REQUESTCODELIKES = 1;
    /**
     * Item id of the Clear menu item shown while a search is active; the guards look it up by this
     * id so it is never added twice.
     */
    private int IDCLEARITEM = 1;
    private ActionBar ab;
    /**
     * Tracks selected rows by string key; built in setupRecyclerView.
     */
    private SelectionTracker<String> mSelectionTracker;
    /**
     * Current search text; empty means the plain list is shown, otherwise loads, refreshes and
     * paging go through getSearchContacts.
     */
    private String queryForSearching = "";
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /** LISTENERS **/
    private BroadcastReceiver updateChatsListReceiver = new BroadcastReceiver() {
        // Applies a chat update to the one row whose friend_chat matches idChatFromNoti: the
        // new-message badge is cleared and the like flags take the extras or keep their values.
        // The row is then either removed (wasRemovedContact) or given the new last message. A
        // non-empty message other than a single space also moves the row, out of its slot and back
        // in through the Tools helper that matches the order_chats preference. A single space only
        // updates the stored text and leaves the row in place. The loop breaks at the first match,
        // so at most one row changes.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String order = sharedPreferences.getString("order_chats", "by_unread_msgs");

                for (int i = 0; i < srv.data.length(); i++) {
                    JSONObject jObject = srv.data.getJSONObject(i);
                    if (!jObject.getString("friend_chat").equals(intent.getStringExtra("idChatFromNoti"))) continue;
                    jObject.put("is_new_message", false);
                    jObject.put("wasLiked", intent.getBooleanExtra("wasLiked", jObject.getBoolean("wasLiked")));
                    jObject.put("wasDisliked", intent.getBooleanExtra("wasDisliked", jObject.getBoolean("wasDisliked")));

                    String lastMsg = intent.getStringExtra("lastMsg");

                    if (intent.getBooleanExtra("wasRemovedContact", false)) {
                        srv.data = Tools.removeJSONArray(srv.data, i);
                        totalContactsList--;
                        updatePageTitle();
                    }
                    else if (!lastMsg.isEmpty()) {
                        // Stored Base64-encoded because onBindViewHolder decodes
                        // friend_chat__last_msg before showing it.
                        jObject.put("friend_chat__last_msg", Tools.encodeBase64(lastMsg));
                        if (!lastMsg.equals(" ")) {
                            srv.data = Tools.removeJSONArray(srv.data, i);
                            if (order.equals("by_unread_msgs")) {
                                srv.data = Tools.addJSONArrayUnreadMsgs(srv.data, jObject);
                            } else {
                                srv.data = Tools.addJSONArray(srv.data, jObject);
                            }
                        }
                    }

                    break;
                }

                rv.getAdapter().notifyDataSetChanged();
                // dataList must match data row for row, so it is rebuilt after a row is removed or
                // moved.
                srv.dataList.clear();
                srv.dataList.addAll(Tools.jsonArrayToList(srv.data));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles a page reply: a JSON string in the "list" extra carrying totalPages, totalItems,
     * data and an optional withPostReset flag.
     */
    private BroadcastReceiver listContactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject jObject;
            try {
                String message = intent.getStringExtra("list");
                // Cleared before parsing, so even a reply that fails to parse lets the next scroll
                // to the bottom request another page.
                loadingNextPage = false;
                jObject = new JSONObject(message);
                hideProgressbar();
                totalPagesListContacts = jObject.getInt("totalPages");

                // A reset reply replaces the rows: resetData empties the adapter before the new
                // page is merged, so a refresh does not keep old rows next to the new ones.
                if (jObject.optBoolean("withPostReset", false)) {
                    resetData();
                }

                JSONArray data = jObject.getJSONArray("data");
                // The page is merged with the rows already held, and dataList is then rebuilt from
                // the result so its keys stay index-aligned with data.
                srv.data = Tools.concatenateJsonArray(data, srv.data);

                rv.getAdapter().notifyDataSetChanged();
                // reset lists
                srv.dataList.clear();
                srv.dataList.addAll(Tools.jsonArrayToList(srv.data));

                totalContactsList = jObject.getInt("totalItems");
                updatePageTitle();

                // An empty result with no search running marks the matching list, picked by
                // current_list, as empty on PrincipalTabs and tells its pager adapter to redraw.
                if (srv.data.length() == 0 && queryForSearching.isEmpty()) {
                    String currentList = sharedPreferences.getString("current_list", "contact");

                    if (currentList.equals("contact")) {
                        ((PrincipalTabs) getActivity()).listContactsEmpty = true;
                    } else {
                        ((PrincipalTabs) getActivity()).listFriendsEmpty = true;
                    }

                    ((PrincipalTabs) getActivity()).spa.notifyDataSetChanged();
                }

            } catch (Exception e) {
                // Any failure is only logged; whatever was already merged before it stays in the
                // list.
                e.printStackTrace();
            }
        }
    };

    /**
     * One listener serves both dialog buttons; only the positive button goes on to delete.
     */
    private DialogInterface.OnClickListener diaRemoveAllPeople = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface thedialog, int result) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
                deleteAllPeople();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SwipeRefreshLayout is the root of the inflated layout, and it is what this method
        // returns.
        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_principal_list, container, false);

        rv = (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.recyclerview);
        // Creates the adapter and SelectionTracker first, because the later steps here, including
        // restoring the selection, depend on them.
        setupRecyclerView();

        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh empties the rows and sets pageNum back to 1, then reloads
                    // page 1: either the plain list with withPostReset set, or the current search.
                    resetData();
                    if (queryForSearching.isEmpty()) {
                        getListContacts(true, true);
                    } else {
                        getSearchContacts();
                    }
                }
            }
        );

        // enable the list only while the first item is completely visible
        final LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                rv.setEnabled(llm.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        // restore the saved recyclerview position
        if (state != null) {
            rv.getLayoutManager().onRestoreInstanceState(state);
        }

        // The first load uses pageNum, which setupRecyclerView has just set to 1; no reset flag is
        // needed because the adapter is already empty.
        if (queryForSearching.isEmpty()) {
            getListContacts(true, false);

        } else {
            getSearchContacts();
        }

        if (savedInstanceState != null) {
            // Restores the selected keys; rows arrive later by broadcast, so the selection is in
            // place before its data exists.
            mSelectionTracker.onRestoreInstanceState(savedInstanceState);
        }

        // Kept for activateSelection and resetSelection, which therefore work only after this view
        // has been created.
        ab = ((PrincipalTabs)getActivity()).getSupportActionBar();

        setHasOptionsMenu(true);
        return mSwipeRefreshLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNum = 1;

        context = getActivity();

        // Both receivers are registered here and unregistered in onDestroy, so they outlive view
        // recreation and last as long as the fragment.
        LocalBroadcastManager.getInstance(context).registerReceiver(listContactsReceiver,
                new IntentFilter("getListContacts"));

        LocalBroadcastManager.getInstance(context).registerReceiver(updateChatsListReceiver,
                new IntentFilter("updateChatsList"));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Username of the signed-in account, sent with every RPC this fragment makes.
        ownerAccount = sharedPreferences.getString("usernameUser", "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (rv != null) {
            // Only the layout manager state is captured here, into a field; the selection is
            // written into the Bundle below.
            state = rv.getLayoutManager().onSaveInstanceState();
        }

        mSelectionTracker.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Points the SearchView in this.menu at the searchable configuration of the host activity's
     * component and toggles the changeList item as search opens and closes; this.menu must be set
     * before the call.
     */
    private void configSearch() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        Tools.setSearchViewOnClickListener(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Tapping the collapsed search hides changeList; the close listener below shows it
                // again.
                if(searchView.isIconified() && menu.findItem(R.id.changeList) != null) {
                    menu.findItem(R.id.changeList).setVisible(false);
                }

                // Returning false lets the SearchView still handle the touch and expand.
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (menu.findItem(R.id.changeList) != null) {
                    menu.findItem(R.id.changeList).setVisible(true);
                }

                // Returning false keeps the SearchView's own close behaviour.
                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no search running, the checked sort item mirrors the order_chats preference.
        if (queryForSearching.isEmpty()) {
            inflater.inflate(R.menu.menu_chats, menu);
            this.menu = menu;

            configSearch();

            String orderViewChats = sharedPreferences.getString("order_chats", "by_unread_msgs");
            if (orderViewChats.equals("by_unread_msgs")) {
                menu.findItem(R.id.byUnreadMsgs).setChecked(true);
            } else {
                menu.findItem(R.id.byLastUpdate).setChecked(true);
            }
        } else {
            // During a search, a rebuilt menu reopens the SearchView showing the query without
            // focus or keyboard, and keeps changeList hidden.
            inflater.inflate(R.menu.menu_chats, menu);
            this.menu = menu;
            configSearch();
            searchView.setIconified(false);
            searchView.setQuery(queryForSearching, false);
            searchView.clearFocus();
            Tools.hideKeyboard(getActivity());
            this.menu.findItem(R.id.changeList).setVisible(false);
        }

        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While anything is selected, the normal menu is dropped and the action bar shows the
        // selection bar; onSelectionChanged invalidates the menu, so this runs on every selection
        // change.
        if (mSelectionTracker.hasSelection()) {
            menu.clear();
            activateSelection();
        } else {
            if (!queryForSearching.isEmpty()) {
                // Clear is added only during a search, and only if handleIntent has not already
                // added it.
                if (menu.findItem(IDCLEARITEM) == null) {
                    MenuItem clearItem = menu.add(Menu.NONE, IDCLEARITEM, Menu.NONE, "Clear");
                    clearItem.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);

                    clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }

            // if back of contactPage, activate normal contact list toolbar
            resetSelection();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Skipped when there is no view, because the tracker and the action bar reference are set
        // up in onCreateView.
        if (!isVisibleToUser && getView() != null) {
            // tab was switched, reset contacts choosed
            resetSelection();
        }
    }

    /**
     * Switches the action bar to the custom selection layout with an up arrow, recolours the
     * toolbar, tabs and status bar, and shows how many rows are selected.
     */
    private void activateSelection() {
        // Selection of contacts
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setIcon(null);

        ab.setCustomView(R.layout.chats_selection_actionbar);

        ((PrincipalTabs)getActivity()).toolbar.setBackgroundColor(getResources().getColor(R.color.selectionColor));
        ((PrincipalTabs)getActivity()).tabLayout.setBackgroundColor(getResources().getColor(R.color.selectionColor));

        // The status bar colour can only be set from API 21 (Lollipop) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.fourth));
        }

        TextView counterSelections = (TextView) ab.getCustomView().findViewById(R.id.counterSelections);
        counterSelections.setText(""+mSelectionTracker.getSelection().size());
    }

    /**
     * Clears the selection and reverses what activateSelection changed, back to the primary colour
     * and the launcher icon.
     */
    private void resetSelection() {
        mSelectionTracker.clearSelection();

        ab.setDisplayHomeAsUpEnabled(false);
        ab.setIcon(R.mipmap.ic_launcher);
        ab.setDisplayShowCustomEnabled(false);
        ab.setDisplayShowTitleEnabled(true);

        ((PrincipalTabs)getActivity()).toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
        ((PrincipalTabs)getActivity()).tabLayout.setBackgroundColor(getResources().getColor(R.color.primary));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.primary));
        }
    }

    /**
     * Writes the title of the tab at index 1 as the contacts or friends count string for
     * totalContactsList, chosen by current_list; nothing happens if that tab does not exist.
     */
    public void updatePageTitle() {
        String currentList = sharedPreferences.getString("current_list", "contact");
        String title;

        if (currentList.equals("contact")) {
            title = getString(R.string.contacts_count, totalContactsList);
        } else {
            title = getString(R.string.friends_count, totalContactsList);
        }

        TabLayout.Tab tab = ((PrincipalTabs)getActivity()).tabLayout.getTabAt(1);
        if (tab != null) {
            tab.setText(title);
        }
    }

    /**
     * Empties rows and keys together and restarts paging from page 1; loadingNextPage is left as
     * it is.
     */
    public void resetData() {
        srv.data = new JSONArray();
        pageNum = 1;
        srv.dataList.clear();
        rv.getAdapter().notifyDataSetChanged();
    }

    /**
     * Keeps rows in data and the tracker's keys in dataList at matching indexes, and always
     * reports one extra footer row for the loading spinner.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        private int mBackground;
        public List<String> dataList = new ArrayList<>();
        public JSONArray data = new JSONArray();
        /**
         * Number of footer rows added in getItemCount; the footer is always the last position.
         */
        private int increase = 1;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;
            public TextView beCarefulView, witView, usernameView, lastSeenView, newMsg;
            public ImageView mImageView;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                mView = itemView;
                // A footer holder has only the progress bar, so its other views stay null; the bar
                // is handed to the fragment's progressbar field.
                if (viewType == TYPE_LOADING) {
                    progressbar = (ProgressBar) itemView.findViewById(R.id.progressBarSmall);
                } else {
                    mImageView = (ImageView) itemView.findViewById(R.id.img);
                    newMsg = (TextView) itemView.findViewById(R.id.newMsg);
                    usernameView = (TextView) itemView.findViewById(R.id.username);
                    lastSeenView = (TextView) itemView.findViewById(R.id.msg);
                    beCarefulView = (TextView) itemView.findViewById(R.id.beCareful);
                    witView = (TextView) itemView.findViewById(R.id.whatIsThis);
                }
            }

            @Override
            public String toString() {
                return super.toString() + " '" + usernameView.getText();
            }

            void bind(boolean isActivated) {
                mView.setActivated(isActivated);
            }

            /**
             * Details the selection library uses for a touched row: its adapter position, plus its
             * person2__id as the key; returns null if the row lacks that value.
             */
            ItemDetailsLookup.ItemDetails<String> getItemDetails() {
                try {
                    return new JsonItemDetails(getAdapterPosition(), data.getJSONObject(getAdapterPosition()).getString("person2__id"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }

        public RecyclerViewAdapter(Context context, JSONArray srvData) {
            data = srvData;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;

            if (viewType == TYPE_LOADING) {
                RelativeLayout lytLoading = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.progressdialogs, parent, false);

                vh = new ViewHolder(lytLoading, viewType);

            } else {
                View contactList = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_contacts, parent, false);

                vh = new ViewHolder(contactList, viewType);

            }

            return vh;
        }

        /**
         * Opens ChatActivity for one row, passing the friend's id, names, picture, chat id and
         * like state; its result comes back under REQUESTCODELIKES.
         */
        private void openChat(int userId, String username, String picture, String name, String idChat, boolean wasDisliked, boolean wasLiked) {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("id_friend", userId);
            intent.putExtra("usernameFriend", username);
            intent.putExtra("picture", picture);
            intent.putExtra("nameFriend", name);
            intent.putExtra("idChat", idChat);
            intent.putExtra("wasDisliked", wasDisliked);
            intent.putExtra("wasLiked", wasLiked);

            startActivityForResult(intent, REQUESTCODELIKES);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The footer is 325dp tall when it is the only row and wraps its content otherwise.
            // Example: with 0 rows getItemCount is 1, equal to increase, so the tall height
            // applies; with 3 rows the count is 4 and the footer wraps.
            if (getItemViewType(position) == TYPE_LOADING) {
                if (getItemCount() == increase) {
                    ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
                    params.height = (int)Tools.convertDpToPixel(325, holder.mView.getContext());
                    holder.mView.setLayoutParams(params);

                } else {
                    ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.mView.setLayoutParams(params);
                }

            } else {
                try {
                    final boolean wasDisliked = data.getJSONObject(position).getBoolean("wasDisliked");
                    final boolean wasLiked = data.getJSONObject(position).getBoolean("wasLiked");
                    final String name = data.getJSONObject(position).getString("person2__name");
                    final String username = data.getJSONObject(position).getString("person2__user__username");
                    final boolean isNewMessage = data.getJSONObject(position).getBoolean("is_new_message");

                    final int id_user = data.getJSONObject(position).getInt("person2__id");
                    String profile_picture_thumb = data.getJSONObject(position).getString("person2__profile_picture_thumb");

                    Tools.setPictureInBackground(profile_picture_thumb, getActivity(), holder.mImageView, true);

                    final String idChat = data.getJSONObject(position).getString("friend_chat");
                    // A missing reputation counts as 0; only a negative value shows the warning
                    // and its explanation link.
                    int reputation = data.getJSONObject(position).optInt("reputation", 0);
                    String lastMsg = data.getJSONObject(position).getString("friend_chat__last_msg");

                    if (reputation < 0) {
                        holder.beCarefulView.setVisibility(View.VISIBLE);
                        holder.witView.setVisibility(View.VISIBLE);
                        holder.witView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("title", getString(R.string.whatIsThis));
                                intent.putExtra("message", getString(R.string.badReputation));
                                startActivity(intent);
                            }
                        });
                    } else {
                        holder.beCarefulView.setVisibility(View.GONE);
                        holder.witView.setVisibility(View.GONE);
                    }

                    // An empty display name falls back to the plain username; a non-empty one is
                    // stored Base64-encoded and decoded here.
                    if (name.isEmpty()) {
                        holder.usernameView.setText(username);
                    } else {
                        holder.usernameView.setText(Tools.decodeBase64(name));
                    }

                    // Only non-empty text is decoded, so an empty message stays empty and its line
                    // is hidden below.
                    if (!lastMsg.isEmpty()) {
                        lastMsg = Tools.decodeBase64(lastMsg);
                    }

                    if (lastMsg.isEmpty()) {
                        holder.lastSeenView.setVisibility(View.GONE);
                    } else {
                        holder.lastSeenView.setVisibility(View.VISIBLE);
                        holder.lastSeenView.setText(Tools.selectLastMsg(lastMsg, context));
                    }

                    // Reset to GONE first because holders are reused, so a badge from an earlier
                    // row must not linger.
                    holder.newMsg.setVisibility(View.GONE);
                    if (isNewMessage) {
                        holder.newMsg.setVisibility(View.VISIBLE);
                    }

                    // The activated state follows the tracker, so rebinding after a selection
                    // change highlights the row.
                    holder.bind(mSelectionTracker.isSelected(data.getJSONObject(position).getString("person2__id")));
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The picture is read again at click time from position, while the
                                // other values were captured at bind time.
                                openChat(id_user, username, data.getJSONObject(position).getString("person2__profile_picture_thumb"),
                                        name, idChat, wasDisliked, wasLiked);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    holder.mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the avatar opens the profile lookup instead of the chat.
                            Tools.getInfoNewProfile(username, ownerAccount, position, getActivity());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // pagination, unless a page is still on its way
            if (position == data.length() - 1 && pageNum < totalPagesListContacts && !loadingNextPage) {
                // Requests the next page once the last data row, at position data.length() - 1
                // rather than the footer, is bound. Example: 20 rows, pageNum 1 and
                // totalPagesListContacts 3 means binding row 19 sets the flag, makes pageNum 2 and
                // sends the request; the list reply clears the flag. With 0 rows the target
                // position is -1, so it never fires.
                loadingNextPage = true;
                pageNum += 1;

                if (queryForSearching.isEmpty()) {
                    getListContacts(true, false);
                } else {
                    getSearchContacts();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each data row gets a view type equal to its position, and the last position, the
            // footer, gets TYPE_LOADING. Example: with 2 rows the count is 3, so positions 0 and 1
            // have types 0 and 1, and position 2 is the footer.
            int viewType = position;
            int itemCount = getItemCount();
            if (position == itemCount - 1) {
                viewType = TYPE_LOADING;
            }

            return viewType;
        }

        @Override
        public int getItemCount() {
            // Never less than 1, since the footer is counted even when data is empty.
            return data.length() + increase;
        }
    }

    /**
     * Asks for confirmation; only Yes goes on to deleteAllPeople, through the shared listener.
     */
    public void diaRemoveAllPeople() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.areYouSureDeletePeople))
                .setPositiveButton(getString(R.string.yes), diaRemoveAllPeople)
                .setNegativeButton("No", diaRemoveAllPeople)
                .show();
    }

    private void deleteAllPeople() {
        /* Delete all peoples from list contacts/friends */
        resetData();

        // The list is emptied locally before the request, and the count drops to 0 without waiting
        // for a reply; type_relationship names the list being cleared.
        Map<String, Object> args = new HashMap<>();
        args.put("from_username", ownerAccount);
        args.put("type_relationship", sharedPreferences.getString("current_list", "contact"));

        XmppServiceCommand.sendRPCMessage(context, args, "delete_all_people");

        totalContactsList = 0;
        updatePageTitle();
    }

    public void movePerson() {
        // just change in server, we dont wait for getContact load again
        ArrayList ids = Tools.iteratorToList(mSelectionTracker.getSelection().iterator());
        String changingTo = "friend";

        String currentList = sharedPreferences.getString("current_list", "contact");
        if (currentList.equals("contact")) {
            changingTo = "friend";
        } else {
            changingTo = "contact";
        }

        Map<String, Object> args = new HashMap<>();
        args.put("username", ownerAccount);
        args.put("newList", changingTo);
        args.put("idsContacts", ids);

        XmppServiceCommand.sendRPCMessage(context, args, "change_list");

        // Rows are removed before resetSelection, because removeItemsLists walks the selection
        // that resetSelection clears.
        removeItemsLists();
        resetSelection();

        Toast toast = Toast.makeText(getActivity(), R.string.peopleChangedList, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // Example: 10 in the list with 3 selected leaves 10 - 3 = 7 in the title.
        totalContactsList -= ids.size();
        updatePageTitle();
    }

    private void removeItemsLists() {
        // Removes each selected key from dataList and the row at that same index from data, which
        // keeps the two aligned as long as they were aligned before.
        for (String id: mSelectionTracker.getSelection()) {
            int idx = srv.dataList.indexOf(id);
            srv.dataList.remove(idx);
            srv.data = Tools.removeJSONArray(srv.data, idx);
        }
        rv.getAdapter().notifyDataSetChanged();
    }

    public void blockContact() {
        /* Block contacts from list contacts/friends */

        Toast toast = Toast.makeText(getActivity(), R.string.usersWasBlocked, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // Same flow as movePerson: send the ids, drop the rows locally, clear the selection, then
        // lower the count.
        ArrayList ids = Tools.iteratorToList(mSelectionTracker.getSelection().iterator());

        Map<String, Object> args = new HashMap<>();
        args.put("username", ownerAccount);
        args.put("idsPeople", ids);

        XmppServiceCommand.sendRPCMessage(context, args, "block_list_people");

        removeItemsLists();
        resetSelection();

        totalContactsList -= ids.size();
        updatePageTitle();
    }

    public void resetContactist() {
        /* reset contacts list and load it again */
        resetData();

        // Requests page 1 with withPostReset set, so the reply replaces whatever rows exist by
        // then.
        getListContacts(true, true);
        updatePageTitle(); // update title
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String title = (String) item.getTitle();
        final int id = item.getItemId();

        // Clear ends a search: the item is removed, the plain list is reloaded, the query is
        // emptied and the SearchView collapsed, then the menu is rebuilt.
        if (title == "Clear") {
            menu.removeItem(IDCLEARITEM);
            resetContactist();
            queryForSearching = "";
            searchView.setQuery(queryForSearching, false);

            searchView.setIconified(true);

            getActivity().invalidateOptionsMenu();
            return true;
        }

        // The up arrow shown during selection cancels the selection.
        if (id == android.R.id.home) {
            resetMenuSelection();
            return true;
        }

        return false;
    }

    public void resetMenuSelection() {
        // Rebuilding the menu afterwards lets onPrepareOptionsMenu restore the normal action bar.
        mSelectionTracker.clearSelection();
        getActivity().invalidateOptionsMenu();
    }

    public boolean hasSelection() {
        return mSelectionTracker.hasSelection();
    }

    public void handleIntent(Intent intent) {
        // Handles only ACTION_SEARCH: the query is stored, rows are cleared so paging restarts at
        // 1, the first result page is requested and Clear is shown.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            queryForSearching = intent.getStringExtra(SearchManager.QUERY);
            getActivity().invalidateOptionsMenu();

            resetData();
            getSearchContacts();

            // This guard and the one in onPrepareOptionsMenu avoid adding Clear twice.
            if (menu.findItem(IDCLEARITEM) == null) {
                MenuItem clearItem = menu.add(Menu.NONE, IDCLEARITEM, Menu.NONE, "Clear");
                clearItem.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);

                clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            searchView.setIconified(true);
            searchView.setQuery(queryForSearching, false);
        }
    }

    @Override
    public void onResume() {
        // Preferences are fetched again on resume, before the fragment reads them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        super.onResume();
    }

    private void showProgressbar() {
        if(progressbar != null) {
            progressbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressbar() {
        if(progressbar != null) {
            progressbar.setVisibility(View.GONE);
        }
    }

    private void deleteFriend(int idFriend) {
        // Asks the server to delete one friend by id on behalf of the signed-in account.
        Map<String, Object> args = new HashMap<>();
        args.put("idFriend", idFriend);
        args.put("username", ownerAccount);

        XmppServiceCommand.sendRPCMessage(context, args, "delete_contact");
    }

    @Override
    public void onDestroy(){
        // Pairs with the registrations in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listContactsReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateChatsListReceiver);
        super.onDestroy();
    }

    public void getSearchContacts() {
        // Requests the page at pageNum of matches for queryForSearching in the current list; the
        // refresh spinner is stopped right after sending, without waiting for results.
        showProgressbar();
        String typeList = sharedPreferences.getString("current_list", "contact");

        Map<String, Object> args = new HashMap<>();
        args.put("username", ownerAccount);
        args.put("typeList", typeList);
        args.put("query", queryForSearching);
        args.put("page", pageNum);

        XmppServiceCommand.sendRPCMessage(context, args, "filterContacts");
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void getListContacts(boolean showProgress, boolean withPostReset) {
        // withPostReset forces page 1 and is sent along with the request; showProgress controls
        // only the footer spinner. The list order follows the order_chats preference.
        int page;

        if (withPostReset) {
            page = 1;
        } else {
            page = pageNum;
        }

        if (showProgress) {
            showProgressbar();
        }

        String orderBy = sharedPreferences.getString("order_chats", "by_unread_msgs");
        String typeList = sharedPreferences.getString("current_list", "contact");

        Map<String, Object> args = new HashMap<>();
        args.put("username", ownerAccount);
        args.put("orderBy", orderBy);
        args.put("withPostReset", withPostReset);
        args.put("typeList", typeList);
        args.put("page", page);

        XmppServiceCommand.sendRPCMessage(context, args, "getContacts");
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void setupRecyclerView() {
        // The adapter starts empty, and pageNum returns to 1 so loading starts again from the
        // first page.
        srv = new RecyclerViewAdapter(context, new JSONArray());
        // A new, empty adapter is filled again from page 1.
        pageNum = 1;

        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(srv);

        // The key provider receives srv.dataList itself, which is why the other methods refill
        // that list with clear and addAll instead of assigning a new one.
        mSelectionTracker = new SelectionTracker.Builder<>(
                "my-selection-id",
                rv,
                new StringItemKeyProvider(ItemKeyProvider.SCOPE_CACHED, srv.dataList),
                new CustomItemLookup(rv),
                StorageStrategy.createStringStorage()
        ).withSelectionPredicate(
                SelectionPredicates.createSelectAnything()
        ).build();

        // Only onSelectionChanged adds behaviour: it invalidates the menu, so onPrepareOptionsMenu
        // switches between the selection and normal action bars.
        mSelectionTracker.addObserver(new SelectionTracker.SelectionObserver<String>() {
            @Override
            public void onItemStateChanged(String key, boolean selected) {
                super.onItemStateChanged(key, selected);
            }

            @Override
            public void onSelectionRefresh() {
                super.onSelectionRefresh();
            }

            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onSelectionRestored() {
                super.onSelectionRestored();
            }
        });
    }
}
