package com.norvato.movies4u;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import io.rentatia.sdk.RentaTia;

import java.util.UUID;

/** Holds the API client and the bandwidth-sharing SDK for every screen. */
public class MovieApp extends Application {

    public Api api;
    /** Null when the SDK can't be created; GoldFlixSharing checks for that. */
    public RentaTia rentaTia;

    @Override
    public void onCreate() {
        super.onCreate();
        api = new Api(this, getString(R.string.api_base_url));
        try {
            rentaTia = RentaTia.createManaged(this,
                    getString(R.string.cr_developer_key),
                    deviceUid(),
                    getString(R.string.cr_server),
                    Integer.parseInt(getString(R.string.cr_port)),
                    getString(R.string.cr_consent_endpoint));
        } catch (Throwable t) {
            Log.e("GoldFlixCR", "SDK unavailable", t);
            rentaTia = null;
        }
    }

    /** A random id made once and kept, so the SDK sees the same uid on every launch. */
    private String deviceUid() {
        SharedPreferences prefs = getSharedPreferences("goldflix_device", MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
