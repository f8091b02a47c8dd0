// Stand-in for Google Play services, which needs the Google Play services app that no machine here has.
// The Google sign-in button, with its word on it.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Google");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
    }
}
