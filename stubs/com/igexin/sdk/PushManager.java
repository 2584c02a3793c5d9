// Stand-in for the push service SDK's entry point (com.igexin.sdk.PushManager): registers the app's
// push service and intent service, starts them, and gives this install a client id (made once and
// kept in the SharedPreferences file "push_client"). Nothing goes over the network.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;
    private Class<?> intentService;
    private String clientId;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** The service that receives the client id (extra "clientId") once the client is up. */
    public void registerPushIntentService(Context context, Class<?> service) {
        intentService = service;
    }

    public void initialize(Context context, Class<?> service) {
        SharedPreferences preferences = context.getSharedPreferences("push_client", Context.MODE_PRIVATE);
        String id = preferences.getString("clientId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("clientId", id).apply();
        }
        clientId = id;
        context.startService(new Intent(context, service));
        if (intentService != null) {
            context.startService(new Intent(context, intentService).putExtra("clientId", id));
        }
    }

    /** This install's client id; null before initialize. */
    public String getClientid(Context context) {
        return clientId;
    }
}
