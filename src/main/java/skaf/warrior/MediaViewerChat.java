/*
 * Shows the chat's images and videos full screen in a swipeable pager, and saves or deletes the
 * item on display. The list of paths or remote keys comes from the launching intent's "array"
 * extra, and the "getMediaItem" local broadcast appends to it. The inner adapter builds one page
 * per entry. It shows local files directly and resolves other entries through a
 * CallbackForBackground, either at once or through Tools.putPresignedURL. The adapter's
 * setPrimaryItem keeps curPosition, video playback and the save menu item in step with the visible
 * page, and the save and delete actions act on that state. Saves run on AsyncTasks that write into
 * the public Pictures directory and then ask the media scanner to index the new file.
 */
package skaf.warrior;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Muestra imágenes y vídeos del chat en pantalla completa
 */
public class MediaViewerChat extends AppCompatActivity {

    // Position of the media item currently shown
    private int curPosition = 0;
    /**
     * Built in onCreate before the receiver is registered, because onReceive calls
     * notifyDataSetChanged on it.
     */
    private ImageAdapter mCustomPagerAdapter;
    /**
     * Holds the options menu only after onCreateOptionsMenu inflates it; it stays null for profile
     * videos, and setPrimaryItem then leaves the menu alone.
     */
    private Menu menu;
    /**
     * Shared by the image tap handler, the media controller overrides and setPrimaryItem, which
     * each show or hide it.
     */
    private Toolbar toolbar;
    /**
     * Each index is a pager position, so getCount, instantiateItem and the save actions all read
     * this list by position.
     */
    private ArrayList<String> mediaFilesArray = new ArrayList<>();

    /**
     * Appends at the end, so existing positions and the current page keep their indexes while
     * getCount grows by one per broadcast.
     */
    private BroadcastReceiver itemMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaFilesArray.add(intent.getStringExtra("item"));
            mCustomPagerAdapter.notifyDataSetChanged();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_viewer_chat);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


       // The start page is the index of the "url" extra in the list, matched with equals.
       if(getIntent().getExtras()!=null) {
           mediaFilesArray.addAll(getIntent().getStringArrayListExtra("array"));
           curPosition = mediaFilesArray.indexOf(getIntent().getExtras().getString("url"));
       }

        mCustomPagerAdapter = new ImageAdapter(this);
        ViewPager mViewPager;

        // Set up the ViewPager with the media adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mCustomPagerAdapter);
        // Registered after setAdapter so that any broadcast finds an adapter to notify; the action
        // string must match the sender's.
        LocalBroadcastManager.getInstance(this).registerReceiver(itemMediaReceiver,
                new IntentFilter("getMediaItem"));
        mViewPager.setCurrentItem(curPosition);


    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate, so no
        // broadcast reaches the adapter of a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(itemMediaReceiver);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Profile videos get no menu at all. A local video keeps delete but loses save_video, and
        // any other media loses delete; setPrimaryItem later swaps save_image and save_video per
        // page.
        if(!getIntent().getExtras().getBoolean("isProfileVideo", false)) {
            getMenuInflater().inflate(R.menu.menu_chat_viewer, menu);
            if(getIntent().getExtras().getBoolean("isLocalVideo", false))
                menu.removeItem(R.id.save_video);
            else
                menu.removeItem(R.id.delete_video);
            // Kept so the adapter can add and remove items as pages change.
            this.menu = menu;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The save runs inside a Runnable handed to Tools.verifyPermissions; true is returned as
        // soon as it is handed over.
        if (id == R.id.save_image) {
            Tools.verifyPermissions(this, new Runnable() {
                @Override
                public void run() {
                    saveImage();
                }
            });
            return true;
        }
        else if (id == R.id.save_video) {
            Tools.verifyPermissions(this, new Runnable() {
                @Override
                public void run() {
                    saveVideo();
                }
            });
            return true;
        }
        else if(id==R.id.delete_video){
            // Deletes the file at the first list entry, ignoring whether the delete succeeds, then
            // broadcasts a media scan of its URI before closing the viewer.
            File file= new File(mediaFilesArray.get(0));
            file.delete();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
            finish();
            return true;
        }else if(id==android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Downloads the current item as a bitmap and stores it as a JPEG under Pictures/Schateen
     * Images. A toast appears only when every step succeeded.
     */
    private void saveImage() {
        final Context context = getApplicationContext();
        // The URL is built on the calling thread from curPosition at tap time, so the page shown
        // when the user chose save is the one saved.
        final String urlImg = Tools.generatePresignedURL(mediaFilesArray.get(curPosition), context);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {

                try {
                    Bitmap bitmap = Tools.getBitmapByUrl(584, 700, urlImg);


                    String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    File myDir = new File(root + "/Schateen Images");
                    // The result of mkdirs is not checked; an existing directory is reused.
                    myDir.mkdirs();

                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                    // Names follow yyyyMMdd_HHmmss plus .jpg, the encoding used below. Two saves in
                    // the same second map to the same file, and the second overwrites the first.
                    String imgNewName = timeStamp + ".jpg";
                    File file = new File(myDir, imgNewName);
                    FileOutputStream fos = new FileOutputStream(file);
                    // The image is always encoded as JPEG at quality 90.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();

                    // The scan request lets gallery apps list the new file.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    context.sendBroadcast(intent);
                    return true;


                } catch (Exception e) {
                    // Any failure, including a null bitmap at compress, ends here and yields
                    // false, so no toast is shown.
                    e.printStackTrace();
                }
                return false;
            }

            protected void onPostExecute(Boolean saved) {
                if (saved) Toast.makeText(context, context.getString(R.string.savedImage), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Streams the current video into Pictures/Schateen Videos, updates a progress notification
     * along the way and then opens the saved copy in AlertReproduceVideo.
     */
    private void saveVideo() {
        final Context context = getApplicationContext();
        final String pathVideo = Tools.generatePresignedURL(mediaFilesArray.get(curPosition), context);
        final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder and manager are captured by the task so that onProgressUpdate reuses one
        // notification.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, QuickstartPreferences.channelLow);
        mBuilder.setContentTitle(context.getString(R.string.videoDownload))
                .setContentText(context.getString(R.string.dowloading))
                .setSmallIcon(R.mipmap.ic_launcher);
        Toast.makeText(context, context.getString(R.string.dowloading), Toast.LENGTH_LONG).show();

        new AsyncTask<Void, Integer, File>() {
            @Override
            public File doInBackground(Void... params) {

                try {
                    URL url;

                    if (new File(pathVideo).isFile())
                        url = new URL("file://" + pathVideo);
                    else
                        url = new URL(pathVideo);

                    URLConnection ucon = url.openConnection();
                    // Set before getContentLength, which connects.
                    ucon.setReadTimeout(8000);
                    ucon.setConnectTimeout(30000);
                    // This is -1 when the length is unknown, and the loop's guard then suppresses
                    // progress.
                    int lenghtOfFile = ucon.getContentLength();

                    // The saved copy takes its extension from the source URL.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());

                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bufferInStream = new BufferedInputStream(is, 5120);

                    String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    File myDir = new File(root + "/Schateen Videos");
                    myDir.mkdirs();

                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                    String vidNewName = timeStamp + "." + extension;
                    File file = new File(myDir, vidNewName);

                    FileOutputStream fos = new FileOutputStream(file);
                    // The read buffer matches the 5120-byte stream buffer.
                    byte data[] = new byte[5120];
                    int total = 0;
                    int count;
                    int progress = 0;
                    // Notification id for this download
                    int notificationId = (int) System.currentTimeMillis();
                    // Percent example: for a 10240-byte file, total is 5120 after the first
                    // 5120-byte read, so p is 50. Progress is published only when the percentage
                    // moves, carrying the value from the previous read and the notification id; not
                    // at all when the length is unknown (-1).
                    while ((count = bufferInStream.read(data)) != -1) {
                        total += count;
                        // A float division keeps the fraction. For example, 2560 of 10240 bytes
                        // gives 25, and with a length of -1 the value is negative and unused.
                        int p = (int) ((total / (float) lenghtOfFile) * 100f);
                        if (lenghtOfFile > 0 && progress != p)
                            publishProgress(progress, notificationId);
                        progress = p;
                        fos.write(data, 0, count);
                    }

                    fos.flush();
                    fos.close();

                    bufferInStream.close();

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    context.sendBroadcast(intent);

                    return file;


                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                return null;
            }


            // Index 0 is the percentage and index 1 the notification id. Once 99 arrives, the
            // notification is cancelled rather than left at a full bar.
            protected void onProgressUpdate(Integer... progress) {
                mBuilder.setProgress(100, progress[0], false);
                mNotifyManager.notify(progress[1], mBuilder.build());
                if (progress[0] == 99) {
                    mNotifyManager.cancel(progress[1]);
                }
            }


            // When doInBackground returned null, file.getPath throws, the catch swallows it and no
            // viewer opens.
            protected void onPostExecute(File file) {

                try {
                    Intent videoViewer = new Intent(MediaViewerChat.this, AlertReproduceVideo.class);
                    videoViewer.putExtra("url", file.getPath());
                    startActivity(videoViewer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }



   /**
    * Builds one page per list entry: a zoomable PhotoView for image MIME types, otherwise a
    * VideoView in a LinearLayout with its own MediaController.
    */
   public class ImageAdapter extends PagerAdapter {

        private Context context;
        /**
         * Both maps are keyed by pager position and filled only for video pages, so setPrimaryItem
         * can reach each controller and its video.
         */
        private Map<Integer,MediaController> mapMediaC=new HashMap<>();
        private Map<Integer,VideoView> mapVideoV=new HashMap<>();

        private ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this for the page in front, so curPosition here drives the save
            // actions and the autostart check in onPrepared.
            MediaViewerChat.this.curPosition = position;

            // Every other video page has its controls hidden and its playback paused; the current
            // one gets show(0), which keeps the controls up until hide is called.
            for(Map.Entry<Integer,MediaController> entry: mapMediaC.entrySet()){
                if(entry.getKey()!=position) {
                    entry.getValue().hide();
                    mapVideoV.get(entry.getKey()).pause();
                }else{
                    entry.getValue().show(0);
                }

            }
            // Reset after the loop because hiding another page's controller sets the toolbar to
            // GONE, and the map order may run that after the current page's show.
            toolbar.setVisibility(View.VISIBLE);

            if(MediaViewerChat.this.menu !=null) {
                // This uses the same MIME test as instantiateItem, so the menu offers save_image
                // on image pages and save_video on video pages.
                if (Tools.getMimeType(mediaFilesArray.get(position)).contains("image")) {
                    menu.removeItem(R.id.save_video);
                    if (menu.findItem(R.id.save_image) == null)
                        menu.add(Menu.NONE, R.id.save_image, Menu.NONE, context.getString(R.string.saveImage)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    menu.removeItem(R.id.save_image);
                    // A local video never gets save_video back, matching the removal in
                    // onCreateOptionsMenu.
                    if (menu.findItem(R.id.save_video) == null
                            && !getIntent().getExtras().getBoolean("isLocalVideo", false))
                        menu.add(Menu.NONE, R.id.save_video, Menu.NONE, context.getString(R.string.saveVideo)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mediaFilesArray.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own root view, which instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            if (Tools.getMimeType(mediaFilesArray.get(position)).contains("image")) {
                final PhotoView imageView = new PhotoView(context, null);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(toolbar.getVisibility()==View.VISIBLE)
                            toolbar.setVisibility(View.GONE);
                        else
                            toolbar.setVisibility(View.VISIBLE);
                    }
                });
                imageView.setBackgroundColor(getResources().getColor(R.color.black));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Glide loads whatever URL the callback receives into this page's view.
                final CallbackForBackground.Callback callbackImage = new CallbackForBackground.Callback() {
                    @Override
                    public void callbackCall(String urlImg) {
                        Glide.with(context)
                                .load(urlImg)
                                .into (imageView);
                    }
                };
                CallbackForBackground urlCallback = new CallbackForBackground(callbackImage, context, mediaFilesArray.get(position));
                // A local file is passed straight to onEvent; any other entry has its callback
                // handed to Tools.putPresignedURL to get a URL.
                if (Tools.isFile(mediaFilesArray.get(position)))
                    urlCallback.onEvent(mediaFilesArray.get(position));
                else
                    Tools.putPresignedURL(urlCallback);
                container.addView(imageView);
                return imageView;
            } else {

                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout.setBackgroundColor(Color.BLACK);

                final MediaController mediaController;


                // onTouchEvent returns false, so the touch is not consumed and passes to the
                // enclosing layout, whose click listener toggles the controls.
                final VideoView videoView = new VideoView(context) {
                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                         performClick();
                         return false;
                    }

                    @Override
                    public boolean performClick() {
                        super.performClick();
                        return false;
                    }
                };

                final CallbackForBackground.Callback callbackVideo = new CallbackForBackground.Callback() {
                    @Override
                    public void callbackCall(String urlVideo) {
                        videoView.setVideoURI(Uri.parse(urlVideo));

                    }
                };
                CallbackForBackground urlCallback = new CallbackForBackground(callbackVideo, context, mediaFilesArray.get(position));
                if (Tools.isFile(mediaFilesArray.get(position)))
                    urlCallback.onEvent(mediaFilesArray.get(position));
                else
                    Tools.putPresignedURL(urlCallback);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;
                videoView.setLayoutParams(layoutParams);

                // Keeps the toolbar visibility in sync with the media controls
                mediaController = new MediaController(context) {
                    @Override
                    public void show() {
                        toolbar.setVisibility(View.VISIBLE);
                        super.show();
                    }

                    @Override
                    public void show(int timeout) {
                        toolbar.setVisibility(View.VISIBLE);
                        super.show(timeout);
                    }

                    @Override
                    public void hide() {
                        toolbar.setVisibility(View.GONE);
                        super.hide();
                    }
                };
                // The toolbar's visibility stands in for the controls' state, since the overrides
                // set both together.
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(toolbar.getVisibility()==View.VISIBLE)
                            mediaController.hide();
                        else
                            mediaController.show();
                    }
                });
                mediaController.setAnchorView(videoView);
                mediaController.setMediaPlayer(videoView);
                videoView.setMediaController(mediaController);

                linearLayout.addView(videoView);
                // Registered under this position so setPrimaryItem can pause the video or show its
                // controls when the current page changes.
                mapMediaC.put(position,mediaController);
                mapVideoV.put(position,videoView);
                container.addView(linearLayout);
                videoView.pause();
                // Playback starts on prepare only if this page is still the current one, so pages
                // built ahead of time stay paused.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if(MediaViewerChat.this.curPosition==position)
                         videoView.start();
                    }
                });
                return linearLayout;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only video pages are LinearLayouts, so only they have a controller entry to drop.
            container.removeView((View) object);
            if(object instanceof LinearLayout){
                mapMediaC.remove(position);
            }
        }
    }




}
