/*
 * Asks, in a dialog that cannot be cancelled, whether to open a just-saved video whose path
 * arrives in the "url" extra. "Yes" starts MediaViewerChat and passes that path as the only entry
 * of the "array" list, as "url", and with "isLocalVideo" set to true. Both buttons finish this
 * activity.
 */
package skaf.warrior;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AlertReproduceVideo extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        final String urlFile = extras.getString("url");
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.savedVideo))
                .setMessage(getString(R.string.openVideoSaved))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AlertReproduceVideo.this, MediaViewerChat.class);
                        ArrayList<String> arrayLocalVideo = new ArrayList<>();
                        arrayLocalVideo.add(urlFile);
                        intent.putStringArrayListExtra("array", arrayLocalVideo);
                        intent.putExtra("url", urlFile);
                        intent.putExtra("isLocalVideo", true);
                        startActivity(intent);
                        // Finishing after startActivity keeps this dialog-only screen off the back
                        // stack, so leaving the viewer does not return here.
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
