/*
 * Chat bubble for an image or sticker message. create aligns the bubble right for own messages and
 * left otherwise. Ordinary images get center-crop and a bubble background; stickers get a fixed
 * 180 dp square with the date hidden. Local files and stickers load directly, while other keys
 * first get a presigned URL through CallbackForBackground. In both cases the callback hands the
 * URI to Glide. Tapping a non-sticker image opens MediaViewerChat with the whole urlsArray, and
 * saveImg builds a chooser that offers a save activity next to image viewers.
 */
package skaf.warrior;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatImageMessage extends ChatMessage {
    public String urlImg;
    /**
     * All image URLs passed to the viewer as "array", next to the tapped urlImg as "url".
     */
    public ArrayList<String> urlsArray = new ArrayList<>();
    public boolean isSticker = false;
    private View savedView = null;


    public void create(final ImageView img, final Activity context, TextView txtDate, LinearLayout wallpChatItem, LinearLayout imageMessage, LinearLayout triangle) {

        RequestOptions options = new RequestOptions().placeholder(R.drawable.progress_animation);
        if (isMe) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wallpChatItem.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            wallpChatItem.setLayoutParams(params);

            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) imageMessage.getLayoutParams();
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageMessage.setLayoutParams(relativeParams);

            params = (LinearLayout.LayoutParams) img.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            img.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) txtDate.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            txtDate.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) triangle.getLayoutParams();
            params.setMargins(16, 15, 35, 15);
            triangle.setLayoutParams(params);

            if (!isSticker) {
                options = options.centerCrop();
                wallpChatItem.setBackgroundResource(Tools.getDrawableInMessageColor(context));
            } else {
                txtDate.setVisibility(View.GONE);
                params = (LinearLayout.LayoutParams) img.getLayoutParams();
                // 180 dp is converted to pixels with the screen density; at density 2.0, for
                // example, the sticker becomes a 360 px square.
                params.height = params.width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics());
                img.setLayoutParams(params);
            }


        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wallpChatItem.getLayoutParams();
            params.gravity = Gravity.LEFT;
            wallpChatItem.setLayoutParams(params);

            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) imageMessage.getLayoutParams();
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageMessage.setLayoutParams(relativeParams);

            params = (LinearLayout.LayoutParams) img.getLayoutParams();
            params.gravity = Gravity.LEFT;
            img.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) txtDate.getLayoutParams();
            params.gravity = Gravity.LEFT;
            txtDate.setLayoutParams(params);


            params = (LinearLayout.LayoutParams) triangle.getLayoutParams();
            params.setMargins(35, 15, 16, 15);
            triangle.setLayoutParams(params);

            if (!isSticker) {
                options = options.centerCrop();
                wallpChatItem.setBackgroundResource(R.drawable.out_message2_bg);
            } else {
                txtDate.setVisibility(View.GONE);
                params = (LinearLayout.LayoutParams) img.getLayoutParams();
                params.height = params.width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics());
                img.setLayoutParams(params);
            }
        }
        // Copied into a local that is never reassigned, so the anonymous callback below can
        // capture the options chosen above.
        RequestOptions finalOptions = options;
        CallbackForBackground.Callback callback = new CallbackForBackground.Callback() {
            @Override
            public void callbackCall(String imgUri) {
                // The URI may arrive after the activity is gone, so Glide loads only when
                // Tools.isValidContextForGlide accepts the context.
                if (Tools.isValidContextForGlide(context)) {
                    Glide.with(context).load(imgUri).apply(finalOptions).into(img);
                }
            }
        };
        CallbackForBackground callbackForBackground = new CallbackForBackground(callback, context, urlImg);

        if (Tools.isFile(urlImg) || isSticker) {
            callbackForBackground.onEvent(urlImg);
        } else {
            Tools.putPresignedURL(callbackForBackground);
        }

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        // The sticker check sits inside the Runnable, so tapping a sticker still
                        // goes through Tools.verifyPermissions but opens nothing.
                        if (!isSticker) {
                            Intent intent = new Intent(context, MediaViewerChat.class);
                            intent.putExtra("url", urlImg);
                            intent.putExtra("array", urlsArray);
                            context.startActivity(intent);
                        }
                    }
                };
                Tools.verifyPermissions(context, run);

            }
        });

        txtDate.setText(dateTime);

    }

    

    @SuppressWarnings("unchecked")
    private void saveImg(Context context) {
        Intent intentSaveImg = new Intent(context, SaveImgChat.class);
        intentSaveImg.putExtra("urlImg", urlImg);

        Intent intentView = new Intent(Intent.ACTION_VIEW);
        Uri uriImage = Uri.parse(urlImg);
        if (new File(urlImg).isFile()) {
            uriImage = Uri.parse("file://" + urlImg);
        }

        intentView.setDataAndType(uriImage, "image/*");

        // From KitKat on, the chooser is built around the save intent, with every activity that
        // can view images added as an extra choice. Older versions do the reverse: the view intent
        // is the base and the save intent is the only extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent selector = Intent.createChooser(intentSaveImg, context.getString(R.string.chooserImgChat));
            List targetIntents = new ArrayList();
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intentView, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo currentInfo : list) {
                String packageName = currentInfo.activityInfo.packageName;
                Intent targeted = new Intent(intentView);
                // Each copy names exactly one activity, so choosing it opens that app directly
                // instead of asking again.
                targeted.setComponent(new ComponentName(currentInfo.activityInfo.packageName, currentInfo.activityInfo.name));
                targeted.setPackage(packageName);
                targeted.setDataAndType(uriImage, "image/*");
                targetIntents.add(targeted);
            }
            // EXTRA_INITIAL_INTENTS takes a Parcelable array, hence the raw list is copied into a
            // Parcelable[].
            selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) targetIntents.toArray(new Parcelable[]{}));
            context.startActivity(selector);
        } else {
            Intent selector = Intent.createChooser(intentView, context.getString(R.string.chooserImgChat));
            selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentSaveImg});
            context.startActivity(selector);
        }
    }

}
