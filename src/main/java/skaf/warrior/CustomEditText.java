/*
 * Emoji edit box that lets keyboards commit images. It declares image MIME types and wraps the
 * input connection, so committed content becomes a "sendSticker" local broadcast that carries the
 * content's link URL.
 */
package skaf.warrior;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vanniktech.emoji.EmojiEditText;

public class CustomEditText extends EmojiEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);

        String[] mimeTypes = {"image/*"};
        EditorInfoCompat.setContentMimeTypes(editorInfo, mimeTypes);
        EditorInfoCompat.getContentMimeTypes(editorInfo);

        final InputConnectionCompat.OnCommitContentListener callback = new InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                // Only a link can be sent as a sticker; content without one is rejected.
                if (inputContentInfo.getLinkUri() == null) { return false; }
                // From API 25, when the keyboard passes the read-permission flag, permission is
                // requested first; a failure rejects the content.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                        try {
                            inputContentInfo.requestPermission();
                        } catch (Exception e) {
                            return false; 
                        }
                    }
                }
                // Only the link string is broadcast, under "sendSticker", to whichever local
                // receiver handles it.
                Intent intent = new Intent("sendSticker");
                intent.putExtra("url", inputContentInfo.getLinkUri().toString());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                // Permission is released straight away, since nothing here reads the content
                // itself.
                inputContentInfo.releasePermission();
                return true;
            }
        };

        // The wrapper sends commitContent calls to the callback and passes every other call to the
        // original connection.
        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }
}
