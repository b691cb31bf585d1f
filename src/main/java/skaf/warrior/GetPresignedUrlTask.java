/*
 * Generates a presigned S3 URL off the main thread for the first request passed to execute, and
 * returns its text. It also caches the URL in the "prefPresignedUrls" preferences under the
 * object's key, as url:::::millis. The Context is held only weakly.
 */
package skaf.warrior;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.lang.ref.WeakReference;
import java.net.URL;

public class GetPresignedUrlTask extends AsyncTask<GeneratePresignedUrlRequest, Void, String> {
    private WeakReference<Context> context;

    GetPresignedUrlTask(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(GeneratePresignedUrlRequest... generatePresignedUrlRequests) {
        try {
            Tools.checkCognitoCredentials(context.get());
            AmazonS3 s3 = Tools.createAmazonS3Client();
            URL url = s3.generatePresignedUrl(generatePresignedUrlRequests[0]);

            SharedPreferences prefs = context.get().getSharedPreferences("prefPresignedUrls",Context.MODE_PRIVATE);
            // The cached URL is kept until its own expiry or the current credentials', whichever is first
            String[] credentials = prefs.getString("CognitoCredentials", "0:::::0").split(":::::");
            SharedPreferences.Editor prefChange;
            prefChange = prefs.edit();
            // Only the first request is used. With no stored credentials, the default "0:::::0"
            // splits to ["0","0"], so the saved expiry is min(requestExpiry, 0) = 0.
            prefChange.putString(generatePresignedUrlRequests[0].getKey(), url.toString() + ":::::"
                    + Math.min(generatePresignedUrlRequests[0].getExpiration().getTime(), Long.parseLong(credentials[1])));
            prefChange.apply();

            return url.toString();
        }
        catch (AmazonClientException amazonClientException) {
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // An AWS client failure, or a stored credentials expiry that is not a number, lands here
        // and yields an empty string instead of a URL.
        return "";
    }

    @Override
    protected void onPostExecute(String url) {
    }
}
