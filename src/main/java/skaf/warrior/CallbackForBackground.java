/*
 * Pairs a Callback with the context and the media key it serves. onEvent forwards a resolved URI
 * to that callback; Tools.putPresignedURL and the chat message classes pass it between them.
 */
package skaf.warrior;

import android.content.Context;

public class CallbackForBackground {
    private Callback callback;
    public Context act;
    public String urlKey;

    public boolean avoidRepeat = false;


    CallbackForBackground(Callback callback, Context act, String urlKey) {
        this.callback = callback;
        this.act = act;
        this.urlKey = urlKey;
    }


    void onEvent(String uri) {
        callback.callbackCall(uri);
    }


    interface Callback {
        void callbackCall(String uri);
    }

}
