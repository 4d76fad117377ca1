package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads banner view (the ads SDK and its ad server can't be had
 * here): a plain banner that shows the word "Ad" on a solid background.
 */
public class j extends TextView {
    public j(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF546E7A);
    }
}
