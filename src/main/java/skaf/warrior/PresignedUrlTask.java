package skaf.warrior;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.net.URL;

public class PresignedUrlTask extends AsyncTask<GeneratePresignedUrlRequest, URL, String> {
    private CallbackForBackground callback;
    private SharedPreferences sharedPreferences;
    private Long expiration;

    PresignedUrlTask(CallbackForBackground callback) {
        // Presigned URLs are cached in this preference file, keyed by the callback's urlKey.
        sharedPreferences = callback.act.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute(){

    }

    @Override
    protected String doInBackground(GeneratePresignedUrlRequest... params){
        try {
            expiration = params[0].getExpiration().getTime();
            Tools.checkCognitoCredentials(callback.act);
            return Tools.createAmazonS3Client().generatePresignedUrl(params[0]).toString();
        } catch (AmazonClientException e) {
            // On failure the empty string is neither cached nor handed to the callback.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (!result.isEmpty()) runCallback(result);
    }


    // Caches the URL until the earlier of its own and the credentials' expiry, then hands it to the
    // callback
    private void runCallback(String url){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Example: stored credentials X:::::1700 and a URL expiring at 1800 cache url:::::1700. With
        // no stored credentials, the default yields an expiry of 0.
        String[] auxCognito = (sharedPreferences.getString("CognitoCredentials", "0:::::0")).split(":::::");
        editor.putString(callback.urlKey, url + ":::::" + Math.min(expiration, Long.parseLong(auxCognito[1])));
        editor.apply();
        callback.onEvent(url);
    }
}
