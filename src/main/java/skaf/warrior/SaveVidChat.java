package skaf.warrior;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves a chat video from the "urlVideo" extra into the public Pictures folder, then closes at
 * once while the copy continues in the background.
 */
public class SaveVidChat extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set before the download starts, so the caller always gets RESULT_OK,
        // whether or not the copy later succeeds.
        setResult(RESULT_OK, new Intent());
        save();
        finish();

    }

    private void save() {
        // The application context is used because this activity finishes right after save()
        // returns, while the task still needs a context for toasts and the scan broadcast.
        final Context context = getApplicationContext();
        // Asynchronous background task where the file of the video is downloaded
        // Shows a notification indicating the progress of the download and upon completition
        // a toast when the download was finished

        final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, QuickstartPreferences.channelLow);
        mBuilder.setContentTitle(context.getString(R.string.videoDownload))
                .setContentText(context.getString(R.string.dowloading))
                .setSmallIcon(R.mipmap.ic_launcher);

        Toast.makeText(context, context.getString(R.string.dowloading), Toast.LENGTH_LONG).show();

        new AsyncTask<Void, Integer, Boolean>( ) {

            @Override
            public Boolean doInBackground(Void... voids) {
                try {
                    URL url;
                    String urlVideo = getIntent().getStringExtra("urlVideo");

                    if (new File(urlVideo).isFile()) url = new URL("file://" + urlVideo);
                    else url = new URL(urlVideo);

                    // Open a connection to that URL
                    URLConnection ucon = url.openConnection();
                    // Set before getContentLength, which connects.
                    ucon.setReadTimeout(8000);
                    ucon.setConnectTimeout(30000);

                    // URLConnection reports -1 here when the length is unknown.
                    int lenghtOfFile = ucon.getContentLength();
                    int currentLength;

                    // The saved file keeps the extension from the URL, so a URL without one gives
                    // a name ending in a bare dot.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());

                    InputStream is = ucon.getInputStream();

                    // Buffered with 5 KB, the same size as the read buffer below.
                    InputStream inputStream = new BufferedInputStream(is, 1024*5);

                    String extStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

                    File videoDir = new File(extStorageDirectory + "/Schateen Videos");
                    videoDir.mkdirs();

                    // Names have one-second resolution, so two saves in the same second write to
                    // the same file.
                    String dateNow= new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                    String videoName = dateNow + "." +extension;
                    File file = new File(videoDir, videoName);
                    FileOutputStream output = new FileOutputStream(file);

                    byte buffer[] = new byte[1024*5];
                    int total = 0;
                    int lastPercent = 0;
                    // The current time is cast to int so each download gets its own notification
                    // id.
                    int idNotification = (int) System.currentTimeMillis();

                    while ((currentLength = inputStream.read(buffer)) != -1) {
                        total += currentLength;
                        int currentPercent;
                        // Example: 2,560 of 10,240 bytes read gives 25.
                        currentPercent = (int) ((float) total / lenghtOfFile * 100);
                        // The previous percent is published, so the notification shows the value
                        // before this read and 99 is sent when the count reaches 100. An unknown
                        // length (-1) publishes nothing.
                        if (lenghtOfFile > 0 && lastPercent != currentPercent) {
                            // Update the notification with the current percent
                            publishProgress(lastPercent, idNotification);
                        }
                        // Writing buffer to file
                        output.write(buffer, 0, currentLength);
                        lastPercent = currentPercent;
                    }
                    // Done: 99 removes the notification even when a read skipped past it.
                    publishProgress(99, idNotification);

                    // Flushing output
                    output.flush();

                    // Closing streams
                    output.close();
                    inputStream.close();

                    // Make it visible in the gallery
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(file));
                    context.sendBroadcast(scanIntent);
                    return true;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return false;
            }

            // progress[0] is the percent, progress[1] the notification id; the notification is
            // removed when 99 arrives.
            protected void onProgressUpdate(Integer... progress) {
                mBuilder.setProgress(100, progress[0], false);
                mNotifyManager.notify(progress[1], mBuilder.build());
                if(progress[0] == 99) mNotifyManager.cancel(progress[1]);
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // doInBackground catches its I/O errors and answers false; only a saved video is
                // told.
                if (saved) Toast.makeText(context, context.getString(R.string.savedVideo), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }
}
