/*
 * Shows a profile's comments as a paged list and, on a friend's profile, a box to write, save or
 * delete the user's own comment. onCreate reads the profile JSON and preferences. onCreateView
 * picks the info cards, wires the buttons and emoji popup, builds the adapter and sends the first
 * get_comments request. Lists arrive as "getListComments" broadcasts in commentsReceiver, which
 * appends each page. The adapter asks for the next page when its last row is bound and drops its
 * loading footer once every comment is loaded. pageNum, totalPagesComments and loadingNextPage are
 * shared by the receiver and the adapter so only one page request is outstanding.
 */
package skaf.warrior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends Fragment {
	private final String COUNTRY = "coutry";
	private final String BIRTHDAY = "birthday";
	private final String PICTURE = "picture";
	private final String VIDEO = "video";
	private final String STATUS = "status";
	private final String NAME = "NAME";
	private final String GENDER = "gender";
	private final String DISLIKES = "dislikes";
	private final String LIKES = "likes";
	private final String TCOMMENTS = "tcomments";
	/**
	 * View type of the loading footer; -1 can never equal a row position, which getItemViewType
	 * otherwise returns as the type.
	 */
	private final int TYPE_LOADING = -1;
	
	/**
	 * Set only when the adapter inflates the loading footer, so it is null until then;
	 * showProgressbar and hideProgressbar check for that.
	 */
	private ProgressBar progressbar;
	private Button btnSave, btnDel;
	private ImageView emojiButton;
	private EmojiEditText emojiconEditText;
	private EmojiPopup emojiPopup;
	private CoordinatorLayout rootView;
	private String ownerAccount, ownerName, friendUsername, comment;
	private Boolean isAccountProfile;
	/**
	 * Set by any change to the comment box; saving is allowed only while it is true.
	 */
	private boolean WAS_CHANGED;
	private boolean isFriend;
	/**
	 * Comment count kept as a string, shown in the tab title and parsed by the adapter to detect
	 * the end of the list.
	 */
	private String totalComments;
	private int pageNum = 1;
	/**
	 * totalPages from the latest reply; no page beyond it is requested.
	 */
	private int totalPagesComments;
	/**
	 * True from a next-page request until its reply arrives, so rebinding the last row meanwhile
	 * sends nothing more.
	 */
	private boolean loadingNextPage;
	private RecyclerView rv;
	/**
	 * Layout manager state is kept in this field rather than in the Bundle, so it restores the
	 * scroll position only when the view is rebuilt in the same fragment instance.
	 */
	private Parcelable state;
	private RecyclerViewAdapter srv;
	
	/**
	 * The framework needs a public no-argument constructor to recreate the fragment; inputs come
	 * through the arguments.
	 */
	public CommentsFragment() {	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    if (getArguments() != null) {
	    	// On the user's own profile the name and count come from preferences; otherwise they
	    	// come from the "data" argument, whose name and comment are Base64 encoded.
	    	this.isAccountProfile = getArguments().getBoolean("isAccountProfile");
	    	JSONObject data = null;
			try {
				data = new JSONObject(getArguments().getString("data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	
	    	ownerAccount = preferences.getString("usernameUser", "");
	    	try {
		    	if (isAccountProfile) {
		    		ownerName = preferences.getString("nameUser", "");
		    		// Own profile: requests use the same username on both sides.
		    		friendUsername = ownerAccount;
		    		totalComments = preferences.getString("tCommentsUser", "0");
		    	}
		    	else {
		    		friendUsername = data.getString("username");
		    		ownerName = Tools.decodeBase64(data.getString("name"));
		    		totalComments = data.optString("totalComments", "0");
		    	}
		    	isFriend = data.optBoolean("isAFriend", false);
		    	// Stored decoded and later placed in the edit box by setUpEmojiViews.
		    	comment = Tools.decodeBase64(data.optString("comment", ""));
	    	}catch(JSONException e) { e.printStackTrace(); }
	    }
	}
	
	private BroadcastReceiver commentsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removes itself on every delivery, so each registration handles one reply; the
			// adapter registers it again before requesting another page.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
			loadingNextPage = false;
			String data = intent.getStringExtra("list");
			hideProgressbar();
			try {
				totalPagesComments = new JSONObject(data).getInt("totalPages");
				// The new page's rows are joined with the rows already held; if the reply cannot
				// be parsed the data stays as it was, but the list is still refreshed.
				srv.data = Tools.concatenateJsonArray(new JSONObject(data).getJSONArray("data"), srv.data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rv.getAdapter().notifyDataSetChanged();
		}	
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// rv is still null if the view was never created.
		if (rv != null) state = rv.getLayoutManager().onSaveInstanceState();
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (CoordinatorLayout) inflater.inflate(R.layout.fragment_comments, container, false);

		((TextView) rootView.findViewById(R.id.leaveComment)).setText(getString(R.string.leaveComment, ownerName));
		TextView tvNoComments = (TextView) rootView.findViewById(R.id.tvNoComments);
		TextView tvShouldBeAFriend = (TextView) rootView.findViewById(R.id.tvShouldBeAFriend);
		
		final CardView noComments = (CardView) rootView.findViewById(R.id.cardNoComments);
		final CardView leaveComment = (CardView) rootView.findViewById(R.id.cardLeaveComment);
		final CardView youShouldBeAFriend = (CardView) rootView.findViewById(R.id.cardYouShouldBeFriend);
		btnDel = (Button) rootView.findViewById(R.id.b_remove);
		
		// Own profile shows only the empty notice when the count is "0". Any other profile except
		// "admin" also shows the write box to friends or the must-be-friend notice to others.
		// "admin" gets no card.
		if (isAccountProfile) {
			if (totalComments.equals("0")) {
				tvNoComments.setText(getString(R.string.noCommentsOwner));
				noComments.setVisibility(View.VISIBLE);
			}
		}
		else if (!friendUsername.equals("admin")) {
			if (totalComments.equals("0")) {
				noComments.setVisibility(View.VISIBLE);
				tvNoComments.setText(getString(R.string.noComments, ownerName));
			}
			if (isFriend) {
				leaveComment.setVisibility(View.VISIBLE);
			} else {
				youShouldBeAFriend.setVisibility(View.VISIBLE);
				tvShouldBeAFriend.setText(getString(R.string.shouldBeFriend, ownerName));
			}
		}
		
		btnSave = (Button) rootView.findViewById(R.id.b_save);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast toast;
				String pComment = emojiconEditText.getText().toString();
				// Saving needs non-empty text edited since loading or the last save; an untouched
				// prefilled comment gets the blank-comment toast instead.
				if (!TextUtils.isEmpty(pComment) && WAS_CHANGED) {
					toast = Toast.makeText(view.getContext(),R.string.savedComment, Toast.LENGTH_SHORT);
					// The toast is chosen before the request is sent; no reply is awaited.
					saveComment(pComment);
					WAS_CHANGED = false;
				}
				else toast = Toast.makeText(view.getContext(), R.string.blankComment, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
		
		btnDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String pComment = emojiconEditText.getText().toString();
                Toast toast;
                
    			// An empty box does nothing. Clearing the text before remove_comment is sent also
    			// sets WAS_CHANGED through the watcher.
    			if (!TextUtils.isEmpty(pComment)) {
    				toast = Toast.makeText(view.getContext(), R.string.deletedComment, Toast.LENGTH_SHORT);
    				toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
    				emojiconEditText.getText().clear();
    				removeComment();
	    		}
			}
		});
		
		setUpEmojiViews();
		setUpEmojiPopup();
		// Reset after setUpEmojiViews, because its setText of the stored comment fires the
		// watcher; without this an untouched prefilled comment could be saved again.
		WAS_CHANGED = false;
		

		rv = (RecyclerView) rootView.findViewById(R.id.recyclerview);
		setupRecyclerView();
		// Restored only after setupRecyclerView has installed a fresh LinearLayoutManager.
		if (state != null) rv.getLayoutManager().onRestoreInstanceState(state);
		
		UpdatePageTitle();
		// The first request uses pageNum 1, set by setupRecyclerView.
		getComments();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onStart; the receiver may already have removed itself
		// after a reply.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentsReceiver, new IntentFilter("getListComments"));
		super.onStart();
	}
	
	private void UpdatePageTitle() {
        // Casts the host to ProfileDetailActivity; tab 1 gets the count in its title, e.g. "12"
        // for twelve comments.
        TabLayout.Tab commentsTab = ((ProfileDetailActivity) getActivity()).tabLayout.getTabAt(1);
        if (commentsTab != null) commentsTab.setText(getString(R.string.comments_count, totalComments));
	}
	
	private void showProgressbar() {
		if (progressbar != null) progressbar.setVisibility(View.VISIBLE);
	}
	private void hideProgressbar() {
		if (progressbar != null) progressbar.setVisibility(View.GONE);
	}
	
	/**
	 * pageNum is 1-based. The adapter increments it each time the last loaded row is bound while no
	 * page is on its way.
	 */
	private void getComments() {
		showProgressbar();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("ownerAccount", ownerAccount);
		data.put("friendUsername", friendUsername);
		data.put("page", pageNum);
		// Sends the page number with both usernames through XmppServiceCommand.sendRPCMessage; the
		// list is read back in commentsReceiver.
		XmppServiceCommand.sendRPCMessage(getContext(), data, "get_comments");
	}
	
	
	private void setUpEmojiViews() {
        emojiconEditText = (EmojiEditText) rootView.findViewById(R.id.comment);
        
        emojiconEditText.clearFocus();
        // afterTextChanged fires for typing and for changes made in code alike, including setText
        // and clear.
        emojiconEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }	
			@Override
			public void afterTextChanged(Editable s) {
				WAS_CHANGED = true;
			}
		});
        
        // Tapping the box while the emoji popup is open closes the popup.
        emojiconEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiPopup.isShowing()) {
                	emojiPopup.dismiss();
                }
            }
        });

        emojiButton = (ImageView) rootView.findViewById(R.id.emoji_btn);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.toggle();
            }
        });

		// Set after the watcher is attached, so it marks WAS_CHANGED; onCreateView resets the
		// flag.
		emojiconEditText.setText(comment);
    }
	
	/**
	 * The save_comment and remove_comment payloads carry the viewer as "username" and the viewed
	 * profile as "friendUsername".
	 */
	private void saveComment(String pComment) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("username", ownerAccount);
		data.put("friendUsername", friendUsername);
		data.put("comment", pComment);
		XmppServiceCommand.sendRPCMessage(getContext(), data, "save_comment");
	}
	
	private void removeComment() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("username", ownerAccount);
		data.put("friendUsername", friendUsername);
		XmppServiceCommand.sendRPCMessage(getContext(), data, "remove_comment");
	}

    private void setUpEmojiPopup() {
        // The popup is attached to the fragment's root and types into the comment box. The shown
        // and dismissed listeners swap the button icon between keyboard and smiley, and a closing
        // keyboard also closes the popup.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View v) {
            }
        }).setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiImageView imageView, Emoji emoji) {
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                emojiButton.setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
            }
        }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
            @Override
            public void onKeyboardOpen(final int keyBoardHeight) {
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                emojiButton.setImageResource(R.drawable.smiley);
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                emojiPopup.dismiss();
            }
        }).build(emojiconEditText);
    }
    
    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only once the view exists; on the user's own profile, showing this tab cancels
		// notification 4 through Tools.
		if (isVisibleToUser && getView() != null) {
			if (isAccountProfile) {
				Tools.cancelNotification(getActivity(),4);
			}
		}
	}
	
	private void setupRecyclerView() {
		rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		srv = new RecyclerViewAdapter(new JSONArray());
		// A new, empty adapter is filled again from page 1.
		pageNum = 1;
		rv.setAdapter(srv);
	}
	
	/**
	 * Shows comment rows followed by one loading footer while increase is 1. Example: with 5 rows
	 * loaded there are 6 items and position 5 is the footer; once increase is 0 the count is 5.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
		private JSONArray data;
		/**
		 * 1 while the footer is shown, 0 after all comments are loaded; added to the item count.
		 */
		private int increase = 1;
		private boolean flagEndComments = false;
	
		public class ViewHolder extends RecyclerView.ViewHolder {
			public final View mView;
	        public CircleImageView imageComment;
	        public TextView nameComment, contentComment;
	
	        public ViewHolder(View view, int viewType) {
	            super(view);
	            mView = view;
	            // The footer is a bare ProgressBar, so row views are looked up only for comment
	            // rows.
	            if (viewType != TYPE_LOADING) {
	            	imageComment = (CircleImageView) view.findViewById(R.id.img);
	            	nameComment = (TextView) view.findViewById(R.id.username);
	            	contentComment = (TextView) view.findViewById(R.id.comment);
	            }
	        }
		}
		
		public RecyclerViewAdapter(JSONArray data) {
			this.data = data;
		}
	
		@Override
		public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ViewHolder viewHolder;
			
			if (viewType == TYPE_LOADING) {
				// Each footer inflation replaces the fragment's progressbar reference, so show and
				// hide act on the newest footer.
				progressbar = (ProgressBar) LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_progress, parent, false);
				viewHolder = new ViewHolder(progressbar, viewType);
			} else {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comments, parent, false);
				viewHolder = new ViewHolder(v, viewType);
			}
			return viewHolder;
		}
	
		@Override
		public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
			if(getItemViewType(position) != TYPE_LOADING){
		    	try {
		    		// Rows read these keys, and name and content are Base64 decoded; a missing key
		    		// skips the rest of that row's binding.
		    		final String picture = data.getJSONObject(position).getString("fromP__profile_picture");
					final String name = Tools.decodeBase64(data.getJSONObject(position).getString("fromP__name"));
					final String comment = Tools.decodeBase64(data.getJSONObject(position).getString("content"));
					final String usernameComment = data.getJSONObject(position).getString("fromP__user__username");
					viewHolder.nameComment.setText(name);
					viewHolder.imageComment.setDisableCircularTransformation(true);
					viewHolder.contentComment.setText(comment);
					Tools.setPictureInBackground(picture, getActivity(), viewHolder.imageComment, false);
					viewHolder.imageComment.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Tools.getInfoNewProfile(usernameComment, ownerAccount, getActivity());
							// Tapping an avatar opens that commenter's profile and stops this
							// fragment from taking further comment lists.
							LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
						}
					});
					// Binding the last row while pages remain requests the next one, unless a page
					// is still on its way. The receiver is re-registered first because it removed
					// itself. With totalPages 3, pages 2 and 3 are fetched as the list is scrolled.
					if(position == data.length() - 1 && pageNum < totalPagesComments && !loadingNextPage) {
						LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentsReceiver, new IntentFilter("getListComments"));
						loadingNextPage = true;
						pageNum++;
						getComments();
					}
					// End check: when the last row is bound and the row count equals
					// totalComments, e.g. 12 rows for "12", the footer is removed once.
					if(position == data.length() - 1 && data.length() == Integer.parseInt(totalComments) && !flagEndComments) {
						// Posted because RecyclerView does not allow notifyDataSetChanged while it
						// is binding rows.
						rv.post(new Runnable() {
				             public void run() {
				            	 increase = 0;
								 flagEndComments = true;
								 srv.notifyDataSetChanged();
							}
						});
					}
		    	} catch (JSONException e) { e.printStackTrace(); }
			}
		}
		
		@Override
		public int getItemViewType(int position) {
			// Comment rows use their own position as their type, so each differs from the footer's
			// -1.
			return (position == getItemCount() - 1 && increase == 1) ? TYPE_LOADING : position;
		}
		
		@Override
		public int getItemCount() {
			int size = 0;
			
			size += increase;
			size += data.length();
			return size;
		}
	}
}
