package com.qihoo.safe.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.b.a.a.b_2;

/**
 * The app's search box: the persistent search box, whose logo text is also the hint of its field.
 */
public class HintSearchBox extends b_2 {

    public HintSearchBox(Context context) {
        super(context);
    }

    public HintSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
