// Stand-in for Google Play services, which needs the Google Play services app that no machine here has.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id, email, givenName, familyName;

    GoogleSignInAccount(String id, String email, String givenName, String familyName) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
