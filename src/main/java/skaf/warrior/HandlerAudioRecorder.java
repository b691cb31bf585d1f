/*
 * Records microphone audio into a timestamped 3GP file in the app cache while the screen is kept
 * on. startRecording asks for RECORD_AUDIO if needed, and only when it is already granted does it
 * create and start a MediaRecorder. stopRecording then stops and releases that recorder and sets
 * isSuccessfulRecording. mFileName and isSuccessfulRecording are public, so callers can read the
 * last file and whether it holds audio after stop.
 */
package skaf.warrior;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class HandlerAudioRecorder {
    private final Activity activity;
    private final String LOG_TAG = "AudioRecord";

    private final String[] PERMISSION_AUDIO_RECORDER = {Manifest.permission.RECORD_AUDIO};

    public String mFileName;
    public boolean isSuccessfulRecording = false;

    private MediaRecorder mRecorder = null;

    HandlerAudioRecorder(Activity activity) {
        this.activity = activity;
    }

    private void verifyPermission() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes later through the activity, so the check in startRecording right
            // after this still sees the permission denied on a first request. The request code
            // comes from QuickstartPreferences.
            ActivityCompat.requestPermissions(this.activity, PERMISSION_AUDIO_RECORDER, QuickstartPreferences.PERMISSION_AUDIO_RECORDER);
        }
    }

    public void startRecording(final Activity act) {
        verifyPermission();
        // Reset first, so a recording that fails or never starts does not report the previous
        // success.
        isSuccessfulRecording = false;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The path becomes <cache dir>/yyyyMMdd_HHmmss_audiorecord.3gp, taken from the current
            // local time.
            mFileName = activity.getCacheDir().getAbsolutePath();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            mFileName += "/" + timeStamp + "_audiorecord.3gp";
            mRecorder = new MediaRecorder();
            // MediaRecorder needs the source set before the output format, and the format before
            // the file and encoder; prepare must come before start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try {
                mRecorder.prepare();
                mRecorder.start();
            }
            catch (Exception e) {
                // The microphone could not be had (busy, for example): nothing records, so the
                // recorder goes and stopRecording finds none.
                mRecorder.release();
                mRecorder = null;
                act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        else {
            // Without the permission nothing records. Instead, a Runnable that opens Alert with
            // the youCanRecordAudio message is stored in Tools.methodForRunning for other code to
            // run.
            Tools.methodForRunning = new Runnable() { public void run() {
                Intent intentAlert
                        = new Intent(act, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentAlert.putExtra("message", act.getString(R.string.youCanRecordAudio));
                act.startActivity(intentAlert);
            } };
        }
    }

    public void stopRecording(final Activity act) {
        // No recorder when the permission came after the last start or the start failed.
        if (mRecorder != null && ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The screen-on flag set in startRecording is cleared above, and the success flag is
            // set only once stop has worked: stop throws when no audio came yet (a quick second tap).
            try {
                mRecorder.stop();
                isSuccessfulRecording = true;
            } catch (RuntimeException e) {
            }
            mRecorder.release();
            mRecorder = null;
        }
    }
}
