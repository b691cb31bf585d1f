/*
 * Shows a dialog for choosing how invitations are ordered, kept in default shared preferences
 * under "order_invitations". The choice is written the moment a radio button changes, so Save
 * stores nothing itself; it closes the dialog and tells the host's InvitationsListFragment to
 * reset its list. Cancel does nothing, which leaves any choice already made in place.
 */
package skaf.warrior;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class FilterInvDialog extends DialogFragment {

    SharedPreferences sharedPreferences;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        builder.setMessage(getActivity().getString(R.string.orderBy));


        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = SP.edit();

        // Inflated without a parent because the dialog builder supplies the container through
        // setView.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.filters_inv_dialog, null);

        RadioGroup radioOrderBy = rootView.findViewById(R.id.orderInvitation);

        // A missing key means ordering by last connection; a stored value other than the two known
        // ones matches no case and leaves no button checked.
        String orderBy = SP.getString("order_invitations", "by_last_conn");

        switch (orderBy){

            case "by_reputation":
                radioOrderBy.check(R.id.byReputationInv);
                break;
            case "by_last_conn":
                radioOrderBy.check(R.id.byLastConnInv);
                break;

        }

        // Each change is applied at once with apply, so it stays even if the dialog is cancelled
        // or dismissed.
        radioOrderBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {

                if(id == R.id.byReputationInv){
                    editor.putString("order_invitations", "by_reputation");
                    editor.apply();
                }
                else if(id == R.id.byLastConnInv)
                {
                    editor.putString("order_invitations", "by_last_conn");
                    editor.apply();
                }


            }
        });


        builder.setView(rootView)
                // Add action buttons
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        FilterInvDialog.this.dismiss();
                        // The host activity must be a PrincipalTabs holding an
                        // InvitationsListFragment; the cast and the reset call rely on both.
                        PrincipalTabs pt = (PrincipalTabs) getActivity();
                        InvitationsListFragment lf = pt.getFragment(InvitationsListFragment.class);
                        lf.resetInvitationsist();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        return builder.create();

    }



}
