/*
 * Stand-in for Firebase Analytics, whose client needs Google Play services' measurement and a
 * configured app id: only the members that the plugins call. It keeps each user property of the app
 * in the SharedPreferences file PREFERENCES, where the app can read it back.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    public static final String PREFERENCES = "firebase.analytics.user_properties";

    private final Context context;

    private FirebaseAnalytics(Context context) { this.context = context.getApplicationContext(); }

    /**
     * A new instance on every call, where the library returns one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) { return new FirebaseAnalytics(context); }

    public void setUserProperty(String name, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(name, value).apply();
    }
}
