/*
 * Shows a text message in a scrolling layout and supplies an options menu chosen by a "type"
 * argument. "peopleEmpty" gets the people menu as it is; any other type gets the chats menu with
 * removeAll taken out and one ordering item checked. Both arguments come from newInstance, and
 * every callback here reads them, so the fragment expects to be created through it.
 */
package skaf.warrior;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

public class FragmentEmpty extends Fragment {

    /**
     * Stores text and type as arguments so they survive the fragment being recreated.
     */
    public static FragmentEmpty newInstance(String text, String type) {


        FragmentEmpty fragmentEmpty = new FragmentEmpty();
        Bundle args = new Bundle();
        args.putString("textMsg", text);
        args.putString("type", type);


        fragmentEmpty.setArguments(args);

        return fragmentEmpty;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        Bundle b = getArguments();
        String type = b.getString("type", "");

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        if(!type.equals("peopleEmpty")){

            menu.removeItem(R.id.removeAll);

            String currentList = SP.getString("current_list", "contact");

            String order = SP.getString("order_chats", "by_unread_msgs");

            // The default "by_unread_msgs" checks byUnreadMsgs; any other stored value checks
            // byLastUpdate.
            switch (order){

                default:
                    menu.findItem(R.id.byLastUpdate).setChecked(true);
                    break;
                case "by_unread_msgs":
                    menu.findItem(R.id.byUnreadMsgs).setChecked(true);
                    break;
            }


        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Bundle b = getArguments();
        String type = b.getString("type", "");

        if(type.equals("peopleEmpty")){
            inflater.inflate(R.menu.menu_people, menu);
        }
        else {
            inflater.inflate(R.menu.menu_chats, menu);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        Bundle b = getArguments();
        String message = b.getString("textMsg", "");
        String type = b.getString("type", "");

        NestedScrollView nestedScrollView = (NestedScrollView) inflater.inflate(R.layout.fragment_empty_with_msg, container, false);

        TextView msg = nestedScrollView.findViewById(R.id.msg);

        msg.setText(message);

        return nestedScrollView;
    }


}
