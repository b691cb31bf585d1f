/*
 * Builds chooser intents for picking or capturing a picture, video or audio clip, and records
 * where a camera capture will write its file. makeAndGetChooserIntent chooses a MediaStore pick
 * intent and a capture intent from the string resource id passed in. It expands the pick intent
 * into one explicit intent per app that handles it, then appends any caller intents and the
 * capture intent, and wraps them all in one chooser. Building a picture or video capture intent
 * makes a temp file through Tools and stores its path in the public mCurrentPhotoPath or
 * mCurrentVideoPath.
 */
package skaf.warrior;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class HandlerIntentsFile {
    private final PackageManager packageManager;
    private final Context context;
    public String mCurrentPhotoPath = null;
    public String mCurrentVideoPath = null;

    HandlerIntentsFile(PackageManager packageManager, Context context) {
        this.packageManager = packageManager;
        this.context = context;
    }

    Intent makeAndGetChooserIntent(int typeIntent) {
        return makeAndGetChooserIntent(typeIntent,new ArrayList<Intent>());
    }

    Intent makeAndGetChooserIntent(int typeIntent, List<Intent> addKnownIntent) {
        Intent mainChooser;
        Intent captureIntent = null;
        boolean skipCapture = false;
        switch (typeIntent) {
            // profilePhoto falls through to sendPicture: the same pick and capture intents are
            // built, temp file included, but skipCapture keeps the camera out of the chooser.
            case R.string.profilePhoto:
                skipCapture = true;
            case R.string.sendPicture:
                // Cleared here and set again by createImageFile, so the path refers to the file
                // made for this chooser.
                mCurrentPhotoPath = null;
                mainChooser = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                mainChooser.setType("image/*");

                captureIntent = dispatchTakePictureIntent();
                break;
            case R.string.profileVideo:
            case R.string.sendVideo:
                mCurrentVideoPath = null;
                mainChooser = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                mainChooser.setType("video/*");

                captureIntent = dispatchTakeVideoIntent();
                break;
            case R.string.sendAudio:
                mainChooser = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

                captureIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                break;
            default:
                mainChooser = null;
                break;
        }

        List<Intent> chooserEntries = new ArrayList<>();
        // From Android M on, MATCH_ALL lists every matching activity rather than only the
        // default-filtered ones.
        List<ResolveInfo> resInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                packageManager.queryIntentActivities(mainChooser, PackageManager.MATCH_ALL) :
                packageManager.queryIntentActivities(mainChooser, 0);
        for (ResolveInfo resolver : resInfo) {
            String packageName = resolver.activityInfo.packageName;
            // Each copy is pinned to one app's activity, so the chooser shows each handler as its
            // own entry.
            Intent intent = new Intent(mainChooser);
            ComponentName componentName = new ComponentName(resolver.activityInfo.packageName, resolver.activityInfo.name);
            intent.setComponent(componentName);
            intent.setPackage(packageName);
            chooserEntries.add(intent);
        }
        chooserEntries.addAll(addKnownIntent);

        if (!skipCapture) chooserEntries.add(captureIntent);
        // The first entry becomes the chooser's target and the rest go in EXTRA_INITIAL_INTENTS.
        // For example, with two gallery apps plus a camera capture, the first gallery app is the
        // target, and the second gallery app and the capture are the extra choices.
        Intent chooserIntent = Intent.createChooser(chooserEntries.remove(0), context.getString(typeIntent));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserEntries.toArray(new Intent[0]));
        return chooserIntent;
    }

    private File createImageFile() {
        File image = Tools.createTempImg(context);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private File createVidFile() {
        File video = Tools.createTempVid(context);
        mCurrentVideoPath = video.getAbsolutePath();
        return video;
    }

    private Intent dispatchTakePictureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = createImageFile();
        // Continue only if the File was successfully created
        if (photoFile != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        return intent;
    }

    private Intent dispatchTakeVideoIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The limit is in seconds, so recorded clips stop at 90 s. The output file is only made
        // when the device reports a camera.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,90);
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            File videoFile = createVidFile();
            if (videoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            }
        }
        return intent;
    }
}
