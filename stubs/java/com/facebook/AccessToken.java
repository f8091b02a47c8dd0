// Stand-in for Facebook Login, a sign-in service that can not be had here.
// The token of a signed-in user; it carries the user's profile as the login gave it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }
}
