// Stand-in for Facebook Login, a sign-in service that can not be had here.
// Hands the login screen's result to the callback that the login button registered.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** The login screen gives the user's profile as the string extras of its result Intent. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            callback.onCancel();
            return true;
        }
        JSONObject profile = new JSONObject();
        try {
            for (String key : data.getExtras().keySet()) profile.put(key, data.getStringExtra(key));
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return true;
        }
        callback.onSuccess(new LoginResult(new AccessToken(profile)));
        return true;
    }
}
