package skaf.warrior;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens, the services and the lists.
 */
public class Tools {

    /**
     * Action waiting for the storage permission. PrincipalTabs runs it once the permission is
     * granted and then clears it.
     */
    public static Runnable methodForRunning;

    /**
     * Bucket that HandlerUploads writes to, so the presigned URLs read from the same place.
     */
    private static final String BUCKET = "filesocialchan1";
    private static final int THUMB_SIZE = 150;
    private static final int LAST_MSG_LENGTH = 30;

    /**
     * A HashMap whose get answers the value given at construction for a missing key, so counters
     * can be read before they are first put.
     */
    public static class DefaultHashMap<K, V> extends HashMap<K, V> {
        private final V defaultValue;

        public DefaultHashMap(V defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public V get(Object key) {
            return containsKey(key) ? super.get(key) : defaultValue;
        }
    }

    /** CONNECTIVITY **/

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Stays on screen until another snackbar replaces it, e.g. the one of snackBarInternet.
     */
    public static void snackBarNoInternet(Activity act, Context context) {
        Snackbar.make(act.findViewById(android.R.id.content), context.getString(R.string.snackNoInternet), Snackbar.LENGTH_INDEFINITE).show();
    }

    public static void snackBarInternet(Activity act, Context context) {
        Snackbar.make(act.findViewById(android.R.id.content), context.getString(R.string.snackInternetBack), Snackbar.LENGTH_LONG).show();
    }

    /** DEVICE AND ACCOUNT **/

    public static Dialog createProgressDia(Activity act) {
        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progressdialogs);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public static String getIdPhone(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Removes the account and profile values stored by PrincipalTabs, so a new login or sign-up
     * does not show the previous user's data.
     */
    public static void clearProfileInfo(Context context) {
        String[] keys = {"usernameUser", "emailUser", "nameUser", "statusUser", "countryUser", "cityUser", "genderUser",
                "videoUser", "pictureUser", "birthdayUser", "tCommentsUser", "likesUser", "dislikesUser",
                "localTimeZone", "isTrustworthy"};
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }

    /**
     * Sends delete_account for the stored username.
     */
    public static void deleteAccount(SharedPreferences sharedPreferences, Activity act) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", sharedPreferences.getString("usernameUser", ""));
        XmppServiceCommand.sendRPCMessage(act, params, "delete_account");
    }

    /**
     * Forgets the session: preferences and cached URLs are cleared, the XMPP connection is closed
     * and the welcome screen opens in a new task.
     */
    public static void resetApp(Activity act) {
        PreferenceManager.getDefaultSharedPreferences(act).edit().clear().apply();
        act.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE).edit().clear().apply();
        XmppServiceCommand.disconnect(act);
        Intent intent = new Intent(act, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }

    /**
     * Asks the server for a profile; RpcConnection opens ProfileDetailActivity with the answer.
     * posList -1 means the profile was not opened from a row of a list.
     */
    public static void getInfoNewProfile(String username, String owner, Context context) {
        getInfoNewProfile(username, owner, -1, context);
    }

    /**
     * posList goes with the request and comes back in the answer, so the profile screen can tell
     * the list which row changed.
     */
    public static void getInfoNewProfile(String username, String owner, int posList, Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", owner);
        params.put("friendUsername", username);
        params.put("posList", posList);
        XmppServiceCommand.sendRPCMessage(context, params, "get_info_profile");
    }

    /**
     * Runs the action now if storage can be read and written. Otherwise it is kept in
     * methodForRunning and the permission is asked with request code 1.
     */
    public static void verifyPermissions(Activity act, Runnable run) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (ActivityCompat.checkSelfPermission(act, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(act, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            run.run();
        } else {
            methodForRunning = run;
            ActivityCompat.requestPermissions(act, permissions, QuickstartPreferences.DANGEROUS_PERMISSIONS);
        }
    }

    /** RPC **/

    /**
     * Converts the JSON into maps, nested objects as maps and arrays as lists, so new
     * JSONObject(map) gives the same JSON back.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        return value;
    }

    /**
     * Keeps the id of the last message the server accepted ("id_msg" of the send_msg answer).
     */
    public static void saveLastIdMsg(String json, Context context) {
        try {
            long idMsg = new JSONObject(json).getLong("id_msg");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastIdMsg", idMsg).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Next id for an upstream message: one more than the last one used or saved.
     */
    public static String getMsgId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long idMsg = sp.getLong("lastIdMsg", 0) + 1;
        sp.edit().putLong("lastIdMsg", idMsg).apply();
        return String.valueOf(idMsg);
    }

    /** S3 **/

    /**
     * Makes sure valid credentials are cached. They are stored as "<access key>:::::<expiry
     * millis>" under CognitoCredentials, and the presigned URLs cached afterwards expire no later.
     */
    public static void checkCognitoCredentials(Context context) {
        SharedPreferences sp = context.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
        String[] saved = sp.getString("CognitoCredentials", "0:::::0").split(":::::");
        if (System.currentTimeMillis() < Long.parseLong(saved[1])) return;
        CognitoCachingCredentialsProvider provider = MainApplication.getInstance().getCredentialsProvider();
        String accessKey = provider.getCredentials().getAWSAccessKeyId();
        long expiration = provider.getSessionCredentitalsExpiration().getTime();
        sp.edit().putString("CognitoCredentials", accessKey + ":::::" + expiration).apply();
    }

    /**
     * The endpoint is the setting warrior.s3.endpoint when given, reached with path-style
     * addresses.
     */
    public static AmazonS3 createAmazonS3Client() {
        AmazonS3Client s3 = new AmazonS3Client(MainApplication.getInstance().getCredentialsProvider(), Region.getRegion(Regions.US_EAST_1));
        String endpoint = System.getProperty("warrior.s3.endpoint");
        if (endpoint != null) {
            s3.setEndpoint(endpoint);
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3;
    }

    private static GeneratePresignedUrlRequest presignedRequest(String key) {
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(BUCKET, key);
        request.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));
        return request;
    }

    /**
     * Cached URL of the key, or "" when there is none or it has expired.
     */
    private static String cachedUrl(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
        String[] values = sp.getString(key, "0:::::0").split(":::::");
        return System.currentTimeMillis() < Long.parseLong(values[1]) ? values[0] : "";
    }

    /**
     * Hands the URL of callback.urlKey to the callback: at once when cached, else once a
     * PresignedUrlTask has made (and cached) it.
     */
    public static void putPresignedURL(CallbackForBackground callback) {
        String url = cachedUrl(callback.urlKey, callback.act);
        if (!url.isEmpty()) callback.onEvent(url);
        else new PresignedUrlTask(callback).execute(presignedRequest(callback.urlKey));
    }

    /**
     * Blocks until the URL is known; "" on failure.
     */
    public static String generatePresignedURL(String key, Context context) {
        String url = cachedUrl(key, context);
        if (!url.isEmpty()) return url;
        try {
            return new GetPresignedUrlTask(context).execute(presignedRequest(key)).get();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** FILES AND PICTURES **/

    public static boolean isFile(String path) {
        return new File(path).isFile();
    }

    /**
     * Mime type from the extension, "" when unknown.
     */
    public static String getMimeType(String url) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.US));
        if (type == null) type = URLConnection.guessContentTypeFromName(url);
        return type == null ? "" : type;
    }

    /**
     * Downloads the picture (a URL or a local path) and shrinks it to fit in width x height;
     * null when it cannot be read. Must run off the main thread.
     */
    public static Bitmap getBitmapByUrl(int width, int height, String url) {
        try {
            InputStream in = new URL(isFile(url) ? "file://" + url : url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) return null;
            float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File createTempImg(Context context) {
        return createTempFile(context, Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
    }

    public static File createTempVid(Context context) {
        return createTempFile(context, Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
    }

    private static File createTempFile(Context context, String type, String prefix, String suffix) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) dir = context.getCacheDir();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            return File.createTempFile(prefix + timeStamp + "_", suffix, dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies what the Uri points at into the file and answers the file; null when it cannot be
     * read.
     */
    public static File copyToFile(Context context, Uri uri, File file) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            in.close();
            out.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Glide refuses destroyed activities, so late callbacks check this first.
     */
    public static boolean isValidContextForGlide(Context context) {
        if (context == null) return false;
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            return !act.isDestroyed() && !act.isFinishing();
        }
        return true;
    }

    /**
     * Loads the picture of the key into the view, or the default picture when the key is empty.
     * Thumbs (list rows) are loaded small.
     */
    public static void setPictureInBackground(String key, final Activity act, final ImageView imageView, boolean thumb) {
        if (!isValidContextForGlide(act)) return;
        RequestOptions options = new RequestOptions().placeholder(R.drawable.default_picture_tools).dontAnimate();
        final RequestOptions finalOptions = thumb ? options.override(THUMB_SIZE) : options;
        if (key.isEmpty()) {
            Glide.with(act).load(R.drawable.default_picture_tools).apply(finalOptions).into(imageView);
            return;
        }
        putPresignedURL(new CallbackForBackground(new CallbackForBackground.Callback() {
            @Override
            public void callbackCall(String uri) {
                if (isValidContextForGlide(act)) {
                    Glide.with(act).load(uri).apply(finalOptions).into(imageView);
                }
            }
        }, act, key));
    }

    /**
     * URL of the picture key, or "" (the default picture) when there is no key.
     */
    public static String getUrlPictureOrDefault(String key, Context context) {
        return key.isEmpty() ? "" : generatePresignedURL(key, context);
    }

    /**
     * The picture at the URL, or the default picture when there is none. Must run off the main
     * thread.
     */
    public static Bitmap getPictureOrDefaultBitmap(String url, Context context) {
        Bitmap bitmap = url.isEmpty() ? null : getBitmapByUrl(THUMB_SIZE, THUMB_SIZE, url);
        if (bitmap != null) return bitmap;
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.default_picture_tools);
        bitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, THUMB_SIZE, THUMB_SIZE);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Bubble of the own messages, from the colorChat setting.
     */
    public static int getDrawableInMessageColor(Context context) {
        switch (PreferenceManager.getDefaultSharedPreferences(context).getString("colorChat", "blue")) {
            case "green":
                return R.drawable.bubble_green;
            case "pink":
                return R.drawable.bubble_pink;
            case "yellow":
                return R.drawable.bubble_yellow;
            default:
                return R.drawable.bubble_blue;
        }
    }

    /** NOTIFICATIONS AND CHATS **/

    public static void cancelNotification(Context context, int idNot) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(idNot);
    }

    /**
     * Keeps the set of chats with unread messages and their count: reset removes the chat, else
     * it is added.
     */
    public static void updateCounterNoReadMsgs(Context context, String idChat, boolean reset) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> chats = new HashSet<>(sp.getStringSet(QuickstartPreferences.PREFERENCE_LAST_CHATS_KEY, new HashSet<String>()));
        if (reset) chats.remove(idChat);
        else chats.add(idChat);
        sp.edit().putStringSet(QuickstartPreferences.PREFERENCE_LAST_CHATS_KEY, chats)
                .putInt("countNotReadMsgs", chats.size()).apply();
    }

    /**
     * Tells ContactsListFragment that the chat changed: new last message, or the contact is gone.
     */
    public static void updateChatsList(String idChat, String lastMsg, boolean wasRemovedContact, Context context) {
        Intent intent = new Intent("updateChatsList");
        intent.putExtra("idChatFromNoti", idChat);
        intent.putExtra("lastMsg", lastMsg);
        intent.putExtra("wasRemovedContact", wasRemovedContact);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Tells ContactsListFragment the votes now given to the friend of the chat; the last message
     * stays.
     */
    public static void updateChatsList(String idChat, boolean wasLiked, boolean wasDisliked, Context context) {
        Intent intent = new Intent("updateChatsList");
        intent.putExtra("idChatFromNoti", idChat);
        intent.putExtra("lastMsg", "");
        intent.putExtra("wasLiked", wasLiked);
        intent.putExtra("wasDisliked", wasDisliked);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Votes for the friend ("update_vote" with "like" or "dislike"), or takes back the vote given
     * ("remove_vote").
     */
    public static void sendVote(Context context, String username, String friendUsername, boolean like, boolean takeBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("friendUsername", friendUsername);
        if (!takeBack) params.put("vote", like ? "like" : "dislike");
        XmppServiceCommand.sendRPCMessage(context, params, takeBack ? "remove_vote" : "update_vote");
    }

    public static String truncateLastMsg(String msg) {
        return msg.length() > LAST_MSG_LENGTH ? msg.substring(0, LAST_MSG_LENGTH) + "..." : msg;
    }

    /**
     * Text shown for a last message: the codes msg_image, msg_video, msg_audio and msg_sticker
     * stand for media, anything else is the text itself.
     */
    public static String selectLastMsg(String lastMsg, Context context) {
        switch (lastMsg) {
            case "msg_image":
                return context.getString(R.string.msg_image, getEmojiByUnicode(128247));
            case "msg_video":
                return context.getString(R.string.msg_video, getEmojiByUnicode(127909));
            case "msg_audio":
                return context.getString(R.string.msg_audio, getEmojiByUnicode(127908));
            case "msg_sticker":
                return context.getString(R.string.msg_sticker, getEmojiByUnicode(128126));
            default:
                return lastMsg;
        }
    }

    /** TEXT AND DATES **/

    public static String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    public static String decodeBase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * "5 minutes ago" style text for a UTC date "yyyy-MM-dd HH:mm:ss" (a "T" may separate the
     * time); "" when the date cannot be read.
     */
    public static String getTimeAgo(String date, Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long time = format.parse(date.replace('T', ' ')).getTime();
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Year, month (1-12) and day of a birthday written "year/month/day", or null.
     */
    private static int[] parseBirthday(String birthday) {
        String[] parts = birthday.split("[/-]");
        if (parts.length < 3) return null;
        try {
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Greets the user on the birthday, once a year (the year is kept in wasUpdateBirthday).
     */
    public static void checkHasBirthday(String birthday, Activity act) {
        int[] date = parseBirthday(birthday);
        Calendar today = Calendar.getInstance();
        if (date == null || date[1] != today.get(Calendar.MONTH) + 1 || date[2] != today.get(Calendar.DAY_OF_MONTH)) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
        if (sp.getInt("wasUpdateBirthday", 0) == today.get(Calendar.YEAR)) return;
        sp.edit().putInt("wasUpdateBirthday", today.get(Calendar.YEAR)).apply();
        new AlertDialog.Builder(act)
                .setMessage(act.getString(R.string.happyBirthday, getEmojiByUnicode(0x1f382)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Default age filter: five years either side of the user's age, within 14 to 90; the whole
     * range when the birthday is unknown.
     */
    public static int[] rangeAgePred(String birthday) {
        int[] date = parseBirthday(birthday);
        if (date == null) return new int[]{14, 90};
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - date[0];
        if (today.get(Calendar.MONTH) + 1 < date[1] || (today.get(Calendar.MONTH) + 1 == date[1] && today.get(Calendar.DAY_OF_MONTH) < date[2])) age--;
        return new int[]{Math.max(14, Math.min(90, age - 5)), Math.min(90, Math.max(14, age + 5))};
    }

    /** LISTS **/

    /**
     * Appends the new rows (first argument) after the rows already held (second argument).
     */
    public static JSONArray concatenateJsonArray(JSONArray newRows, JSONArray rows) {
        for (int i = 0; i < newRows.length(); i++) rows.put(newRows.opt(i));
        return rows;
    }

    public static JSONArray removeJSONArray(JSONArray array, int index) {
        array.remove(index);
        return array;
    }

    /**
     * Puts the row first, as the most recently updated chat.
     */
    public static JSONArray addJSONArray(JSONArray array, JSONObject row) {
        JSONArray result = new JSONArray();
        result.put(row);
        for (int i = 0; i < array.length(); i++) result.put(array.opt(i));
        return result;
    }

    /**
     * Puts the row right after the chats that still have unread messages.
     */
    public static JSONArray addJSONArrayUnreadMsgs(JSONArray array, JSONObject row) {
        JSONArray result = new JSONArray();
        int i = 0;
        while (i < array.length() && array.optJSONObject(i).optBoolean("is_new_message")) result.put(array.opt(i++));
        result.put(row);
        while (i < array.length()) result.put(array.opt(i++));
        return result;
    }

    /**
     * The person2__id of each row, in the rows' order.
     */
    public static List<String> jsonArrayToList(JSONArray array) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) ids.add(array.optJSONObject(i).optString("person2__id"));
        return ids;
    }

    public static <T> ArrayList<T> iteratorToList(Iterator<T> iterator) {
        ArrayList<T> list = new ArrayList<>();
        while (iterator.hasNext()) list.add(iterator.next());
        return list;
    }

    /**
     * The list of the key, put in the map first when missing, so additions to it are kept.
     */
    public static ArrayList<String> mapGetOrDefault(Map<Integer, ArrayList<String>> map, int key) {
        if (!map.containsKey(key)) map.put(key, new ArrayList<String>());
        return map.get(key);
    }

    /** VIEWS **/

    public static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void hideKeyboard(Activity act) {
        View view = act.getCurrentFocus();
        if (view == null) view = new View(act);
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sets the listener on the view and on every view inside it, so a touch anywhere on the
     * SearchView reaches it.
     */
    public static void setSearchViewOnClickListener(View view, View.OnTouchListener listener) {
        view.setOnTouchListener(listener);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setSearchViewOnClickListener(((ViewGroup) view).getChildAt(i), listener);
            }
        }
    }
}
