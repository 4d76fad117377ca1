package com.qihoo.safe.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.quinny898.library.persistentsearch.SearchBox;

/**
 * The app's search box: the persistent search box, whose logo text is also the hint of its field.
 */
public class HintSearchBox extends SearchBox {

    public HintSearchBox(Context context) {
        super(context);
    }

    public HintSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
