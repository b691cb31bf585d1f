/*
 * Runs the app's media paths against the S3 endpoint and credentials server that Servers.start()
 * brings up before every test. It covers uploads through HandlerUploads, including a multipart
 * upload and a failed upload that a later BlankActivity launch finishes. It also covers presigned
 * URLs cached in the prefPresignedUrls preferences as url:::::expiry, the MediaViewerChat viewer
 * for pictures and videos, saving, video capture and the picture in a people-list row. Background
 * work is driven by polling helpers that run the main looper and sleep until a condition holds or
 * WAIT runs out. Tests that need the activities the app starts, or the chat connection, go through
 * Host.
 */
package skaf.warrior;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.github.chrisbanes.photoview.PhotoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Media in the S3 stand-in (J13/J14 storage, credentials from the Cognito/STS stand-in): uploads
 * through HandlerUploads, presigned URLs cached until they or the credentials expire, the media
 * viewer (J14), saving, video capture and the profile pictures of the list rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStorageTest {

    /**
     * Upper bound in milliseconds, here 20 s, for every polling loop in this class. A loop that
     * runs out goes on to its assert, which then fails with the last value seen.
     */
    private static final long WAIT = 20000;
    private Context app;

    /**
     * Runs before every test, so the servers and the app context are ready before the first upload
     * or RPC.
     */
    @Before
    public void servers() throws Exception {
        Servers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void uploadsReachTheStandInAndTheNextLaunchResumesAFailedOne() throws Exception {
        String key = "files/" + name() + ".png";
        File picture = picture();
        // upload polls until the transfer reaches COMPLETED or FAILED, or WAIT runs out, so a null
        // result here means no final state arrived in time.
        assertEquals(TransferState.COMPLETED, upload(key, picture));
        // Both bucket names of the app lead to the stored object.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), read(System.getProperty("warrior.s3.endpoint") + "/media-bucket/" + key));

        File video = new File(app.getCacheDir(), name() + ".mp4");
        // 6 × 1024 × 1024 + 77 = 6,291,533 bytes, above the 5 MB line in the assert message, so
        // HandlerUploads must send the file in parts. The extra 77 bytes leave a short last part.
        byte[] data = new byte[6 * 1024 * 1024 + 77];
        Arrays.fill(data, (byte) 7);
        Files.write(video.toPath(), data);
        String videoKey = "files/" + video.getName();
        assertEquals("over 5 MB: multipart", TransferState.COMPLETED, upload(videoKey, video));
        // The second bucket name, read back from the same object key.
        assertArrayEquals(data, read(System.getProperty("warrior.s3.endpoint") + "/filesocialchan1/" + videoKey));

        String endpoint = System.getProperty("warrior.s3.endpoint");
        String failedKey = "files/" + name() + ".png";
        // Keeps the endpoint's host but points it at port 9, which the assert message treats as
        // out of reach. The finally block restores the endpoint so later uploads and reads reach
        // the server again.
        System.setProperty("warrior.s3.endpoint", "http://" + new URL(endpoint).getHost() + ":9");
        try {
            assertEquals("S3 out of reach", TransferState.FAILED, upload(failedKey, picture));
        } finally {
            System.setProperty("warrior.s3.endpoint", endpoint);
        }
        // Launching BlankActivity is what must pick up the failed transfer. The loop polls the
        // object at the working endpoint until it appears, since the resumed upload runs in the
        // background.
        Robolectric.buildActivity(BlankActivity.class).setup();
        byte[] stored = null;
        long end = System.currentTimeMillis() + WAIT;
        // read answers null while the object is missing (a FileNotFoundException), so the loop
        // keeps going until the bytes arrive or WAIT runs out.
        while (stored == null && System.currentTimeMillis() < end) {
            idle();
            stored = read(endpoint + "/filesocialchan1/" + failedKey);
        }
        assertArrayEquals("BlankActivity resumed the upload", Files.readAllBytes(picture.toPath()), stored);
    }

    @Test
    public void presignedUrlIsCachedUntilItOrTheCredentialsExpire() throws Exception {
        String key = "files/" + name() + ".png";
        File picture = picture();
        upload(key, picture);
        // presigned also stores credentials under CognitoCredentials and the URL under its key,
        // both as value:::::expiry in milliseconds.
        String url = presigned(key);
        SharedPreferences urls = app.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
        long expiry = Long.parseLong(urls.getString("CognitoCredentials", "").split(":::::")[1]);
        // The credential expiry must lie more than 30 × 60000 = 1,800,000 ms ahead, so the cached
        // URL below is not dropped for expired credentials.
        assertTrue("credentials of the Cognito/STS stand-in with a real expiry", expiry > System.currentTimeMillis() + 30 * 60000);
        assertEquals(url + ":::::" + expiry, urls.getString(key, ""));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), read(url));

        final String[] again = {null};
        // The callback is filled in before putPresignedURL returns, with no looper run, which
        // shows that a valid cached URL is handed on synchronously.
        Tools.putPresignedURL(new CallbackForBackground(new CallbackForBackground.Callback() {
            @Override
            public void callbackCall(String uri) {
                again[0] = uri;
            }
        }, app, key));
        assertEquals("reused at once", url, again[0]);
        assertEquals(url, Tools.generatePresignedURL(key, app));

        // An expiry of 1 ms after the epoch is long past, so the next request must not reuse the
        // entry and must make a new URL that really serves the object.
        urls.edit().putString(key, "http://expired.example/x:::::1").apply();
        String renewed = presigned(key);
        assertNotEquals("http://expired.example/x", renewed);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), read(renewed));

        CognitoCachingCredentialsProvider provider = MainApplication.getInstance().getCredentialsProvider();
        // 7200 s is two hours. Both cached entries are then removed so the next URL is signed with
        // these refreshed credentials. The cached expiry must still be no more than one hour,
        // 3,600,000 ms, ahead, because the URL itself lasts only an hour.
        provider.setSessionDuration(7200);
        provider.refresh();
        urls.edit().remove(key).remove("CognitoCredentials").apply();
        presigned(key);
        assertTrue("credentials for two hours, the URL for one: cached for one",
                Long.parseLong(urls.getString(key, "").split(":::::")[1]) <= System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
    }

    @Test
    public void aPresignedUrlThatCannotBeMadeIsNeitherCachedNorHandedOn() throws Exception {
        SharedPreferences urls = app.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
        // Waits until credentials have been cached at least once before clearing both the provider
        // and the cached entry, so the request below has to sign in again.
        long end = System.currentTimeMillis() + WAIT;
        while (!urls.contains("CognitoCredentials") && System.currentTimeMillis() < end) idle();
        MainApplication.getInstance().getCredentialsProvider().clearCredentials();
        urls.edit().remove("CognitoCredentials").apply();
        String key = "files/" + name() + ".png", proxyPort = System.getProperty("https.proxyPort");
        final String[] url = {null};
        // Sets the HTTPS proxy port to 9 so the sign-in request cannot get through, and restores
        // the previous value in finally.
        System.setProperty("https.proxyPort", "9");
        try {
            Tools.putPresignedURL(new CallbackForBackground(new CallbackForBackground.Callback() {
                @Override
                public void callbackCall(String uri) {
                    url[0] = uri;
                }
            }, app, key));
            // putPresignedURL works through an AsyncTask here, so finishTasks lets it end and its
            // posted result run before the asserts. Afterwards there must be neither a callback
            // value nor a cached entry for the key.
            finishTasks();
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
        assertNull("sign-in out of reach: no URL", url[0]);
        assertFalse(urls.contains(key));
    }

    @Test
    public void viewerShowsAPictureSavesItAndTakesMorePages() throws Exception {
        String key = "files/" + name() + ".png";
        upload(key, picture());
        // Saving writes to public external storage, so both storage permissions are granted before
        // the viewer is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, MediaViewerChat.class).putExtra("url", key)
                .putStringArrayListExtra("array", new ArrayList<>(Arrays.asList(key)));
        ActivityController<MediaViewerChat> controller = Robolectric.buildActivity(MediaViewerChat.class, intent).setup();
        MediaViewerChat viewer = controller.get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager creates its pages after layout, so waitForChild polls until page 0 exists. For
        // a picture that page is a PhotoView.
        PhotoView photo = (PhotoView) waitForChild(pager, 0);
        long end = System.currentTimeMillis() + WAIT;
        while (!(photo.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) idle();
        assertTrue("Glide loaded the picture from the stand-in", photo.getDrawable() instanceof BitmapDrawable);

        // Saved pictures are expected in a "Schateen Images" folder under the public Pictures
        // directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Schateen Images");
        shadowOf(viewer).clickMenuItem(R.id.save_image);
        end = System.currentTimeMillis() + WAIT;
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) idle();
        assertEquals(app.getString(R.string.savedImage), ShadowToast.getTextOfLatestToast());
        File[] saved = dir.listFiles();
        // Exactly one file, and ImageIO must be able to decode it, so a file with other bytes
        // fails.
        assertEquals(1, saved.length);
        assertNotNull("a picture", ImageIO.read(saved[0]));

        // A getMediaItem broadcast adds one page to the open viewer's pager. After the viewer is
        // destroyed, a second broadcast must leave the count at 2.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("getMediaItem").putExtra("item", "files/next.mp4"));
        idle();
        assertEquals("getMediaItem appends a page", 2, pager.getAdapter().getCount());
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("getMediaItem").putExtra("item", "files/last.mp4"));
        idle();
        assertEquals("a closed viewer takes none", 2, pager.getAdapter().getCount());
    }

    @Test
    public void savingWhatTheServerDoesNotHoldIsNotToldAsSaved() throws Exception {
        // The key is never uploaded, so the server holds nothing for it. Saving must then end with
        // some toast other than the saved-image text.
        String key = "files/" + name() + ".png";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, MediaViewerChat.class).putExtra("url", key)
                .putStringArrayListExtra("array", new ArrayList<>(Arrays.asList(key)));
        MediaViewerChat viewer = Robolectric.buildActivity(MediaViewerChat.class, intent).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.save_image);
        finishTasks();
        assertNotEquals(app.getString(R.string.savedImage), ShadowToast.getTextOfLatestToast());

        // A presigned URL for a video that was never uploaded. SaveVidChat must show only the
        // downloading toast and no success.
        String video = Tools.generatePresignedURL("files/" + name() + ".mp4", app);
        Robolectric.buildActivity(SaveVidChat.class, new Intent(app, SaveVidChat.class).putExtra("urlVideo", video)).setup();
        finishTasks();
        assertEquals(app.getString(R.string.dowloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCameraIsToldWhereToWriteATakenVideo() {
        // With the camera feature present, the chooser's EXTRA_INTENT is the video-capture intent.
        // Its EXTRA_OUTPUT must be the file at mCurrentVideoPath.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        HandlerIntentsFile files = new HandlerIntentsFile(app.getPackageManager(), app);
        Intent camera = files.makeAndGetChooserIntent(R.string.sendVideo).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        assertEquals(Uri.fromFile(new File(files.mCurrentVideoPath)), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void viewerPlaysSavesAndDeletesAVideo() throws Exception {
        String key = "files/" + name() + ".mp4";
        File video = new File(app.getCacheDir(), "v.mp4");
        // 20,000 zero bytes are enough here. The viewer and the download only carry bytes and
        // never decode them.
        Files.write(video.toPath(), new byte[20000]);
        upload(key, video);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Host collects the activities the app starts. Its constructor also stops any Host an
        // earlier test left running and starts a new LocalBroadcastManager.
        Host host = new Host();
        Intent intent = new Intent(app, MediaViewerChat.class).putExtra("url", key)
                .putStringArrayListExtra("array", new ArrayList<>(Arrays.asList(key)));
        MediaViewerChat viewer = Robolectric.buildActivity(MediaViewerChat.class, intent).setup().get();
        // A video page is a LinearLayout whose child 0 is the VideoView. The loop waits until a
        // URI is set, which must equal a presigned URL for the key.
        VideoView videoView = (VideoView) ((LinearLayout) waitForChild(viewer.findViewById(R.id.pager), 0)).getChildAt(0);
        long end = System.currentTimeMillis() + WAIT;
        while (shadowOf(videoView).getVideoURIString() == null && System.currentTimeMillis() < end) idle();
        assertEquals(Tools.generatePresignedURL(key, app), shadowOf(videoView).getVideoURIString());

        shadowOf(viewer).clickMenuItem(R.id.save_video);
        assertEquals(app.getString(R.string.dowloading), ShadowToast.getTextOfLatestToast());
        // The download ends by starting AlertReproduceVideo. Its url extra is the local file path,
        // which must lie in "Schateen Videos" under public Pictures and hold the uploaded bytes.
        Intent play = host.waitFor(AlertReproduceVideo.class, WAIT);
        assertNotNull("a just-saved video is offered", play);
        File saved = new File(play.getStringExtra("url"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Schateen Videos"), saved.getParentFile());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must use the low-importance channel.
        assertEquals("the download notification, in a channel BlankActivity makes", QuickstartPreferences.channelLow,
                shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        Robolectric.buildActivity(AlertReproduceVideo.class, play).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog reopens the viewer on the local file with isLocalVideo set. For
        // such a video the toolbar offers delete instead of save.
        Intent local = host.waitFor(MediaViewerChat.class, WAIT);
        assertTrue(local.getBooleanExtra("isLocalVideo", false));
        MediaViewerChat localViewer = Robolectric.buildActivity(MediaViewerChat.class, local).setup().get();
        idle();
        Menu menu = ((Toolbar) localViewer.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.save_video));
        assertNotNull(menu.findItem(R.id.delete_video));
        // Delete must remove the file and close the viewer.
        shadowOf(localViewer).clickMenuItem(R.id.delete_video);
        assertFalse(saved.exists());
        assertTrue(localViewer.isFinishing());
    }

    @Test
    public void peopleRowShowsTheThumbnailMadeFromTheUploadedPicture() throws Exception {
        // host.stop runs in finally so the connection and services this test opens do not carry
        // over into the next test, even when an assert fails.
        Host host = new Host();
        try {
            peopleRow(host);
        } finally {
            host.stop();
        }
    }

    /** Another member uploads a picture (the server keeps it and its thumbnail); the people list shows it. */
    private void peopleRow(Host host) throws Exception {
        // BlankActivity must start MainActivity. waitFor pumps the services and activities the
        // launch starts while it waits.
        Robolectric.buildActivity(BlankActivity.class).setup();
        assertNotNull(host.waitFor(MainActivity.class, WAIT));
        String other = name(), me = name(), country = name();
        // Registers a second member, gives that member a random country and a picture with its
        // thumbnail, and then registers this test's own user.
        rpc("register", "username", other, "passw", "secret", "email", other + "@mail.example", "idAndroid", name());
        rpc("saveProfile", "username", other, "name", Tools.encodeBase64("Eva"), "country", Tools.encodeBase64(country));
        String key = "files/" + other + ".png", thumb = "files/thumb_" + other + ".png";
        upload(key, picture());
        rpc("update_profile_image", "username", other, "profile_picture", key);
        rpc("update_profile_image_thumb", "username", other, "profile_picture_thumb", thumb);
        rpc("register", "username", me, "passw", "secret", "email", me + "@mail.example", "idAndroid", name());
        // Waits for two EditProfileActivity starts, matching the two registrations. waitFor
        // removes each match from Host.started, so the second call needs a second start.
        assertNotNull(host.waitFor(EditProfileActivity.class, WAIT));
        assertNotNull(host.waitFor(EditProfileActivity.class, WAIT));

        // Filtering on the random country means the only row showing that text belongs to the
        // member registered above.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usernameUser", me).putBoolean("first_config_filters", true)
                .putString("filterPeopleFrom", country).apply();
        PrincipalTabs tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        ImageView picture = null;
        long end = System.currentTimeMillis() + WAIT;
        // Each pass pumps the app, finds the view showing the country and takes the row's img view
        // from that view's parent. The loop ends once Glide has put a bitmap into it or WAIT runs
        // out.
        while ((picture == null || !(picture.getDrawable() instanceof BitmapDrawable)) && System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(20);
            ArrayList<View> rows = new ArrayList<>();
            tabs.getWindow().getDecorView().findViewsWithText(rows, country, View.FIND_VIEWS_WITH_TEXT);
            picture = rows.isEmpty() ? null : (ImageView) ((View) rows.get(0).getParent()).findViewById(R.id.img);
        }
        assertTrue("the row shows the picture loaded by Glide", picture.getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Key/value pairs in order. An odd count ends in ArrayIndexOutOfBoundsException on the last
     * key.
     */
    private void rpc(String method, String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        XmppServiceCommand.sendRPCMessage(app, params, method);
    }

    private static String name() {
        // "m" followed by the first 8 characters of a random UUID: 9 characters, different on
        // every call, used for keys, users and countries.
        return "m" + UUID.randomUUID().toString().substring(0, 8);
    }

    private File picture() throws Exception {
        // A 320×240 RGB image with one filled 200×100 rectangle at (40, 40), written as PNG into
        // the cache directory, so every picture decodes and has real content.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(40, 40, 200, 100);
        File file = new File(app.getCacheDir(), name() + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Uploads through HandlerUploads and answers the final state. */
    private TransferState upload(String key, File file) throws Exception {
        // One-element array so the anonymous listener can store the latest state. The answer is
        // null if no state arrived before WAIT, or the last state seen if the transfer never
        // finished.
        final TransferState[] state = {null};
        HandlerUploads.uploadFile(app, key, file, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState s) {
                state[0] = s;
            }

            @Override
            public void onProgressChanged(int id, long done, long total) {
            }

            @Override
            public void onError(int id, Exception e) {
                e.printStackTrace();
            }
        });
        long end = System.currentTimeMillis() + WAIT;
        while (state[0] != TransferState.COMPLETED && state[0] != TransferState.FAILED && System.currentTimeMillis() < end) idle();
        return state[0];
    }

    /** The presigned URL Tools.putPresignedURL hands on. */
    private String presigned(String key) throws Exception {
        // Null when no URL arrives within WAIT, for example when the URL cannot be made.
        final String[] url = {null};
        Tools.putPresignedURL(new CallbackForBackground(new CallbackForBackground.Callback() {
            @Override
            public void callbackCall(String uri) {
                url[0] = uri;
            }
        }, app, key));
        long end = System.currentTimeMillis() + WAIT;
        while (url[0] == null && System.currentTimeMillis() < end) idle();
        return url[0];
    }

    /**
     * Returns null if the child never appears in time, because getChildAt answers null for an
     * index outside the range.
     */
    private static View waitForChild(android.view.ViewGroup group, int index) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (group.getChildCount() <= index && System.currentTimeMillis() < end) idle();
        return group.getChildAt(index);
    }

    /** The object at the URL, null when there is none. */
    private static byte[] read(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole body in 8 KB chunks. Only FileNotFoundException, which HttpURLConnection
        // throws for a missing object, turns into null; any other I/O error propagates.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (FileNotFoundException e) {
            return null;
        }
        return out.toByteArray();
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted. */
    private static void finishTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one after another, so this empty marker finishes only after
        // every task queued before it. get throws TimeoutException after WAIT. idle then runs the
        // results those tasks posted to the main looper.
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
        mark.get(WAIT, TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * Runs everything due on the main looper, then sleeps 20 ms so background threads can move on
     * between polls.
     */
    private static void idle() throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
