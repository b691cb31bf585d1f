/*
 * A screen with no UI that saves a chat image. It reports RESULT_OK and finishes at once, while a
 * background task downloads the image named by the "urlImg" extra, writes it as a JPEG under the
 * public Pictures folder, asks the media scanner to index it, and shows a toast on success.
 */
package skaf.warrior;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveImgChat extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set before the save starts, so the caller gets RESULT_OK even when saving
        // later fails.
        setResult(RESULT_OK, new Intent());
        save();
        finish();
    }

    private void save() {
        String url = this.getIntent().getStringExtra("urlImg");
        // The application context is captured because the activity finishes right away, while the
        // task keeps running after it.
        final Context appContext = this.getApplicationContext();
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            public Boolean doInBackground(Void... args) {
                try {
                    // The download runs in doInBackground, off the main thread.
                    Bitmap bmp = Tools.getBitmapByUrl(500, 384, url);
                    String dirRoot = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).toString();
                    File myDir = new File(dirRoot + "/Schateen Images"); //si esta carpeta no existe la crea
                    // The return value is ignored; if the folder cannot be created, the
                    // FileOutputStream below throws and the task returns false.
                    myDir.mkdirs();

                    // The name is a timestamp to the second plus .jpg, as the content is always
                    // JPEG. Two saves within one second write the same file.
                    String generatedFilename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) +
                            ".jpg";
                    File file = new File(myDir, generatedFilename);
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG at quality 90 on a 0 to 100 scale.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                    // The scan broadcast lets gallery apps see the new file without waiting for a
                    // full media scan.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    appContext.sendBroadcast(mediaScanIntent);
                    return true;

                } catch (Exception e) {
                    // Any failure, including a null bitmap, ends here and falls through to return
                    // false.
                    e.printStackTrace();
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean saved) {
                // Shown only when saving worked; doInBackground answers false on any exception.
                if (saved) Toast.makeText(appContext, appContext.getString(R.string.savedImage), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

}
