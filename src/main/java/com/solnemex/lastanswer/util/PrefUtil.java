/*
 * Keeps the signed-in user's session in one private preferences file: a profile stored as JSON,
 * strings for the push token, phone, id, role and chat id, and a logged-in flag. Callers get the
 * one shared instance through getInstance. Each setter writes a single key through a shared editor
 * and commits it at once, and each getter reads its key back with an empty or false default.
 */
package com.solnemex.lastanswer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.solnemex.lastanswer.model.ProfileModel;

public class PrefUtil {

    /**
     * Created once in the constructor and reused for every write, so each commit also flushes
     * anything else staged on it.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    private static PrefUtil mInstance;
    private static final String PREF_NAME = "LastAns";
    private static final String USER = "user";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String USER_ID = "user_id";
    private static final String USER_PHONE = "user_phone";
    private static final String IS_LOGGED_IN = "is_loggedin";
    private static final String USER_ROLE = "user_role";
    private static final String CHAT_ID = "chat_id";

    private PrefUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * The instance is built from the first context passed in; later calls return it and ignore
     * their argument.
     */
    public static PrefUtil getInstance(Context context) {
        if (mInstance == null)
            return mInstance = new PrefUtil(context);
        else return mInstance;
    }

    public void setUser(ProfileModel profileModel) {
        String json = new Gson().toJson(profileModel);
        editor.putString(USER, json);
        editor.commit();
    }

    /**
     * With no profile stored, the read yields an empty string, which Gson turns into null, so
     * callers get null rather than an empty model.
     */
    public ProfileModel getUser() {
        String res = sharedPreferences.getString(USER, "");
        return new Gson().fromJson(res, ProfileModel.class);
    }

    public void setFcmToken(String fcmToken) {
        editor.putString(FCM_TOKEN, fcmToken).commit();
    }

    public String getFcmToken() {
        return sharedPreferences.getString(FCM_TOKEN, "");
    }

    public void setUserPhone(String phone) {
        editor.putString(USER_PHONE, phone).commit();
    }

    public String getUserPhone() {
        return sharedPreferences.getString(USER_PHONE, "");
    }

    public void setUserId(String id) {
        editor.putString(USER_ID, id).commit();
    }

    public String getUserId() {
        return sharedPreferences.getString(USER_ID, "");
    }

    public void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean(IS_LOGGED_IN, isLoggedIn).commit();
    }

    /**
     * Stays false until setLoggedIn has been called with true.
     */
    public boolean isLoggedIn() {
        return sharedPreferences.getBoolean(IS_LOGGED_IN, false);
    }

    public void setUserRole(String role) {
        editor.putString(USER_ROLE, role).commit();
    }

    public String getUserRole() {
        return sharedPreferences.getString(USER_ROLE, "");
    }

    public void setChatId(String chatId) {
        editor.putString(CHAT_ID, chatId).commit();
    }

    public String getChatId() {
        return sharedPreferences.getString(CHAT_ID, "");
    }
}
