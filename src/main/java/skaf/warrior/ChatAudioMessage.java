package skaf.warrior;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class ChatAudioMessage extends ChatMessage implements MediaPlayer.OnPreparedListener, MediaControllerView.MediaPlayerControl {
    public String urlAudio;
    /**
     * Cache file that storeFile writes into; deleteTempAud removes it.
     */
    File temporalAudio = null;
    private MediaPlayer player = null;
    FrameLayout audioContainer;
    private MediaControllerView controller;
    private Activity activity;
    private boolean isLoaded = false;
    private int currentPostion = 0;
    private boolean isPlaying = false;


    public void create(Activity act, FrameLayout container, TextView txtDate, LinearLayout wallpChatItem, LinearLayout audio, LinearLayout triangle, MediaPlayer mediaPlayerMessage) {
        audioContainer = container;
        activity = act;
        // A new controller is made on each create call, because each call may pass a different
        // container to anchor it to.
        controller = new MediaControllerView(act);
        // isLoaded carries over between create calls, so a later call reuses the prepared player
        // and only reattaches the controller to the new container.
        if (isLoaded) {
            loadController();
        } else {
            releaseMp(); //il player di un create precedente non ancora pronto
            player = new MediaPlayer();
            loadMediaPlayer();
        }

        // The two branches mirror each other: own messages sit on the right with the user's bubble
        // color, the others on the left with a fixed background.
        if (isMe) {
            wallpChatItem.setBackgroundResource(Tools.getDrawableInMessageColor(act));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wallpChatItem.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            wallpChatItem.setLayoutParams(params);

            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) audio.getLayoutParams();
            // Passing 0 clears the opposite alignment rule, in case these layout params were last
            // set up for the other side.
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            audio.setLayoutParams(relativeParams);

            params = (LinearLayout.LayoutParams) container.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            container.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) txtDate.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            txtDate.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) triangle.getLayoutParams();
            // Raw pixel margins (left, top, right, bottom); the wider 30 sits on the right here
            // and on the left in the other branch.
            params.setMargins(11, 10, 30, 10);
            triangle.setLayoutParams(params);
        } else {
            wallpChatItem.setBackgroundResource(R.drawable.out_message2_bg);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wallpChatItem.getLayoutParams();
            params.gravity = Gravity.LEFT;
            wallpChatItem.setLayoutParams(params);

            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) audio.getLayoutParams();
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            audio.setLayoutParams(relativeParams);

            params = (LinearLayout.LayoutParams) container.getLayoutParams();
            params.gravity = Gravity.LEFT;
            container.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) txtDate.getLayoutParams();
            params.gravity = Gravity.LEFT;
            txtDate.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) triangle.getLayoutParams();
            params.setMargins(30, 10, 11, 10);
            triangle.setLayoutParams(params);
        }
        txtDate.setText(dateTime);


    }


    public void deleteTempAud() {
        if (temporalAudio != null) {
            temporalAudio.delete();
        }
    }


    public void releaseMp() {
        if (player != null) {
            // Any exception from release() is only logged, so create goes on to build the new
            // player regardless.
            try {
                player.release();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void loadController() {
        controller.setMediaPlayer(this);
        controller.setAnchorView(audioContainer);
        controller.showAlways();
    }


    private void loadMediaPlayer() {

        // The callback may run later, once a URL has been resolved, and reads the player field at
        // that time, so it uses whatever player is current then.
        CallbackForBackground.Callback callback = new CallbackForBackground.Callback() {
            @Override
            public void callbackCall(String audioUri) {
                // If setDataSource or prepareAsync throws, the error is only logged. onPrepared
                // never fires, so isLoaded stays false and no controller appears.
                try {
                    player.setDataSource(activity, Uri.parse(audioUri));
                    player.setOnPreparedListener(ChatAudioMessage.this);
                    player.prepareAsync();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        CallbackForBackground callbackForBackground = new CallbackForBackground(callback, activity, urlAudio);
        if (Tools.isFile(urlAudio)) {
            callbackForBackground.onEvent("file://" + urlAudio);
        } else {
            Tools.putPresignedURL(callbackForBackground);
        }

    }


    private void createAudFile(String extension) throws IOException {
        // createTempFile puts generated digits between "audio_" and the suffix, so the extension
        // "mp3" gives a name like audio_123.mp3 in the cache directory.
        temporalAudio = File.createTempFile("audio_", "." + extension, activity.getCacheDir());
    }


    /**
     * Downloads urlPath into a cache file on a background thread in 5 KB chunks; onPostExecute
     * then runs loadMediaPlayer on the main thread.
     */
    private void storeFile(final String urlPath) {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(urlPath);
                    URLConnection connection = url.openConnection();
                    connection.getContentLength();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());

                    connection.setReadTimeout(8000);
                    connection.setConnectTimeout(30000);

                    InputStream stream = connection.getInputStream();


                    BufferedInputStream bis = new BufferedInputStream(stream, 1024 * 5);
                    createAudFile(extension);
                    FileOutputStream fos = new FileOutputStream(temporalAudio);

                    byte[] byteArr = new byte[1024 * 5];

                    int read;
                    // read returns -1 at end of stream, and only the bytes actually read are
                    // written, so a short last chunk is copied exactly.
                    while ((read = bis.read(byteArr)) != -1) {
                        fos.write(byteArr, 0, read);
                    }

                    fos.flush();
                    fos.close();
                    bis.close();


                } catch (MalformedURLException e) {
                    e.printStackTrace();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onProgressUpdate(Integer... progress) {
            }

            @Override
            protected void onPostExecute(Void result) {
                loadMediaPlayer();
            }

        }.execute();


    }


    @Override
    public boolean isOnlyAudio() {
        return true;
    }


    @Override
    public void onPrepared(MediaPlayer player) {
        // The controller is attached only after preparation, because it asks for duration and
        // position, which a MediaPlayer cannot give before it is prepared.
        loadController();
        isLoaded = true;
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Buffering progress is not tracked, so this always reports 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Audio has no full-screen mode, so this reports false and the toggle below does nothing.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }


}
