/*
 * Keeps the signed-in account (uid, e-mail and the server's token) in the app's private
 * preferences, so a sign-in survives restarts. Only Api reads and writes it.
 */
package com.bravolor.app;

import android.content.Context;
import android.content.SharedPreferences;

final class SecureSession {
    private final SharedPreferences store;
    SecureSession(Context context){ store=context.getSharedPreferences("session",Context.MODE_PRIVATE); }
    /**
     * Returns "" for a key that was never saved or was cleared.
     */
    String get(String key){ return store.getString(key,""); }
    void save(String uid,String email,String token){ store.edit().putString("uid",uid).putString("email",email).putString("token",token).apply(); }
    void clear(){ store.edit().clear().apply(); }
}
