package skaf.warrior;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of the logged user ("isAccountProfile", details from the preferences) or of another
 * member ("data", the get_info_profile answer): the picture with the name over it, then tab 0 the
 * details and tab 1 the comments. Another member can be invited or unblocked here, and leaving
 * their profile sends "profileResult" back to the people list.
 */
public class ProfileDetailActivity extends AppCompatActivity {
    /**
     * CommentsFragment writes the comment count into the title of tab 1.
     */
    public TabLayout tabLayout;
    private boolean isAccountProfile;
    private JSONObject data;
    /**
     * Row of the people list the profile was opened from, or -1.
     */
    private int posList;
    private boolean hasInvited, unBlocked;
    private String ownerAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ownerAccount = sharedPreferences.getString("usernameUser", "");
        isAccountProfile = getIntent().getBooleanExtra("isAccountProfile", false);
        // The own profile opened from the menu carries no data; an empty object stands for it.
        String strData = getIntent().getStringExtra("data");
        try {
            data = strData == null ? new JSONObject() : new JSONObject(strData);
        } catch (JSONException e) {
            e.printStackTrace();
            data = new JSONObject();
        }
        posList = getIntent().getIntExtra("posList", data.optInt("posList", -1));
        hasInvited = data.optBoolean("has_invited", false);

        String name, picture;
        if (isAccountProfile) {
            name = sharedPreferences.getString("nameUser", "");
            picture = sharedPreferences.getString("pictureUser", "");
        } else {
            name = Tools.decodeBase64(data.optString("name"));
            picture = data.optString("profile_picture");
        }
        if (name.isEmpty()) name = isAccountProfile ? ownerAccount : data.optString("username");
        getSupportActionBar().setTitle(name);
        // The header over the picture is shown and hidden with it by ProfileHeaderBehaviour.
        ((TextView) findViewById(R.id.profileHeader)).setText(name);
        Tools.setPictureInBackground(picture, this, (ImageView) findViewById(R.id.profilePicture), false);

        // Set before the pager, because the comments tab reads it when its view is made.
        tabLayout = findViewById(R.id.sliding_tabs);
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new ProfilePagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(getIntent().getIntExtra("mCurPosition", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_detail, menu);
        boolean isBlocked = data.optBoolean("isBlocked", false);
        menu.findItem(R.id.editProfile).setVisible(isAccountProfile);
        menu.findItem(R.id.inviteProfile).setVisible(!isAccountProfile && !hasInvited && !isBlocked && !data.optBoolean("isAFriend", false));
        menu.findItem(R.id.unblockProfile).setVisible(!isAccountProfile && isBlocked && !unBlocked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.editProfile) {
            startActivityForResult(new Intent(this, EditProfileActivity.class), 1);
            return true;
        } else if (id == R.id.inviteProfile) {
            if (data.optBoolean("disabled_invitations", false)) {
                Toast.makeText(this, R.string.disabledInvitation, Toast.LENGTH_LONG).show();
            } else {
                sendToMember("sendInvitation");
                hasInvited = true;
                Toast.makeText(this, R.string.invitationSent, Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
            return true;
        } else if (id == R.id.unblockProfile) {
            sendToMember("unblockPerson");
            unBlocked = true;
            Toast.makeText(this, R.string.unblockedFriend, Toast.LENGTH_SHORT).show();
            invalidateOptionsMenu();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends an RPC about the member shown, with the parameters PeopleListFragment uses.
     */
    private void sendToMember(String method) {
        Map<String, Object> map = new HashMap<>();
        map.put("to_username", data.optString("username"));
        map.put("from_username", ownerAccount);
        XmppServiceCommand.sendRPCMessage(this, map, method);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Back from editing the own profile with changes: the details are read again.
        if (requestCode == 1 && resultCode == RESULT_OK) recreate();
    }

    @Override
    public void finish() {
        if (!isAccountProfile) {
            Intent intent = new Intent("profileResult");
            intent.putExtra("posList", posList);
            intent.putExtra("hasInvited", hasInvited);
            intent.putExtra("unBlocked", unBlocked);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        super.finish();
    }

    /**
     * Tab 0 the details, tab 1 the comments. Both get "isAccountProfile" and "data" as arguments.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putBoolean("isAccountProfile", isAccountProfile);
            args.putString("data", data.toString());
            Fragment fragment = position == 0 ? new ProfileInfoFragment() : new CommentsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) return getString(R.string.profileInfo);
            String totalComments = isAccountProfile
                    ? PreferenceManager.getDefaultSharedPreferences(ProfileDetailActivity.this).getString("tCommentsUser", "0")
                    : data.optString("totalComments", "0");
            return getString(R.string.comments_count, totalComments);
        }
    }

    /**
     * Name, status, age, gender, place, last seen, votes and the profile video. The own ones come
     * from the preferences, another member's from "data", where name, status, country and city
     * are Base64-encoded. Another member can be liked or disliked here.
     */
    public static class ProfileInfoFragment extends Fragment {
        private String status, gender, birthday, country, city, lastSeen, video, ownerAccount, username;
        private int likes, dislikes;
        private boolean isAccountProfile, wasLiked, wasDisliked;
        private TextView votes;
        private Button btnLike, btnDislike;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            isAccountProfile = getArguments().getBoolean("isAccountProfile");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ownerAccount = preferences.getString("usernameUser", "");
            if (isAccountProfile) {
                status = preferences.getString("statusUser", "");
                gender = preferences.getString("genderUser", "");
                birthday = preferences.getString("birthdayUser", "");
                country = preferences.getString("countryUser", "");
                city = preferences.getString("cityUser", "");
                likes = preferences.getInt("likesUser", 0);
                dislikes = preferences.getInt("dislikesUser", 0);
                lastSeen = "";
                // Kept with its "files/" folder already.
                video = preferences.getString("videoUser", "");
            } else {
                JSONObject data;
                try {
                    data = new JSONObject(getArguments().getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    data = new JSONObject();
                }
                username = data.optString("username");
                status = Tools.decodeBase64(data.optString("status"));
                gender = data.optString("gender");
                birthday = data.optString("birthdate_str");
                country = Tools.decodeBase64(data.optString("country"));
                city = Tools.decodeBase64(data.optString("city"));
                likes = data.optInt("numLikes", 0);
                dislikes = data.optInt("numDislikes", 0);
                wasLiked = data.optBoolean("wasLiked", false);
                wasDisliked = data.optBoolean("wasDisliked", false);
                lastSeen = Tools.getTimeAgo(data.optString("lastseen"), getActivity());
                // The server keeps the file name only.
                String profileVideo = data.optString("profile_video");
                video = profileVideo.isEmpty() ? "" : QuickstartPreferences.FILES_URL + profileVideo;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_profile_info, container, false);
            // Shown as "City, Country", or the country alone.
            String place = city.isEmpty() ? country : city + ", " + country;
            String shownGender = gender;
            int posGender = Arrays.asList(getResources().getStringArray(R.array.genderValues)).indexOf(gender);
            if (posGender >= 0) shownGender = getResources().getStringArray(R.array.genderEntries)[posGender];
            int age = age(birthday);

            ((TextView) view.findViewById(R.id.infoStatus)).setText(status);
            ((TextView) view.findViewById(R.id.infoAge)).setText(age < 0 ? "" : getString(R.string.profileAge, age));
            ((TextView) view.findViewById(R.id.infoGender)).setText(shownGender);
            ((TextView) view.findViewById(R.id.infoPlace)).setText(place);
            ((TextView) view.findViewById(R.id.infoLastSeen)).setText(lastSeen.isEmpty() ? "" : getString(R.string.profileLastSeen, lastSeen));
            votes = view.findViewById(R.id.infoVotes);
            btnLike = view.findViewById(R.id.btnLike);
            btnDislike = view.findViewById(R.id.btnDislike);
            showVotes();

            if (!isAccountProfile) {
                view.findViewById(R.id.votes).setVisibility(View.VISIBLE);
                btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vote(true);
                    }
                });
                btnDislike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vote(false);
                    }
                });
            }

            if (!video.isEmpty()) {
                Button btnVideo = view.findViewById(R.id.infoVideo);
                btnVideo.setVisibility(View.VISIBLE);
                btnVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> videos = new ArrayList<>();
                        videos.add(video);
                        Intent intent = new Intent(getActivity(), MediaViewerChat.class);
                        intent.putExtra("url", video);
                        intent.putStringArrayListExtra("array", videos);
                        intent.putExtra("isProfileVideo", true);
                        startActivity(intent);
                    }
                });
            }
            return view;
        }

        /**
         * Pressing the vote already given takes it back (remove_vote); the other one replaces it
         * (update_vote), so a like turned into a dislike moves one from each count to the other.
         */
        private void vote(boolean like) {
            boolean takeBack = like ? wasLiked : wasDisliked;
            Tools.sendVote(getActivity(), ownerAccount, username, like, takeBack);
            if (wasLiked) likes--;
            if (wasDisliked) dislikes--;
            wasLiked = like && !takeBack;
            wasDisliked = !like && !takeBack;
            if (wasLiked) likes++;
            if (wasDisliked) dislikes++;
            showVotes();
        }

        private void showVotes() {
            votes.setText(getString(R.string.profileVotes, likes, dislikes));
            btnLike.setText(wasLiked ? R.string.liked : R.string.like);
            btnDislike.setText(wasDisliked ? R.string.disliked : R.string.dislike);
        }

        /**
         * Years since a birthday kept as "year/month/day/" (or with "-"), month from 1; -1 when
         * there is none (empty or "null").
         */
        private int age(String birthday) {
            String[] parts = birthday.split("[/-]");
            if (parts.length < 3) return -1;
            Calendar born = new GregorianCalendar(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            Calendar now = Calendar.getInstance();
            int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            born.add(Calendar.YEAR, years);
            if (born.after(now)) years--;
            return years;
        }
    }
}
