/*
 * Shows a dialog listing the strings passed under "listGenders" and writes the tapped one into the
 * host activity's gender field before closing. onCreateView finds the list, onActivityCreated
 * fills it with an adapter over the same array, and onItemClick reads that array by position.
 */
package skaf.warrior;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

public class GenderPickerFragment extends DialogFragment implements AdapterView.OnItemClickListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate( R.layout.dialog_gender, null, false);

        // Get a reference for the list
        genderList = (ListView) view.findViewById(R.id.genderList);

        // Display gender title
        getDialog().setTitle(R.string.title_list_gender);
       
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        listitems = getArguments().getStringArray("listGenders");

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, listitems);
        genderList.setAdapter(adapter);

        // Define a listener for ListView
        genderList.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The host activity must contain an EditText with id gender; the tapped position indexes
        // listitems directly because the adapter shows that array in order.
        EditText genderEditext = getActivity().findViewById(R.id.gender);
        genderEditext.setText(listitems[position]);
        dismiss();

    }

    private ListView genderList;

    private String[] listitems;


}
