// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id): own code written from this app's calls.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * The instance id and push token of this install: made once at random, kept in memory and, once a
 * FirebaseMessagingService has given a context, in the app's preferences, where later runs find
 * them.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String PREFS = "firebaseInstanceId";

    private SharedPreferences prefs;
    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the store its preferences. A token already handed out in this process is kept and
     * saved; otherwise the saved one, if any, is used.
     */
    public synchronized void attach(Context context) {
        if (prefs != null) {
            return;
        }
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (id == null) {
            id = prefs.getString("id", null);
            token = prefs.getString("token", null);
        } else {
            save();
        }
    }

    /**
     * A finished task with the token, made now with the id if this install has none.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String resultToken;
        synchronized (this) {
            if (id == null) {
                id = UUID.randomUUID().toString();
                token = UUID.randomUUID().toString();
                if (prefs != null) {
                    save();
                }
            }
            resultToken = token;
        }
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return resultToken;
            }
        });
    }

    private void save() {
        prefs.edit().putString("id", id).putString("token", token).apply();
    }
}
