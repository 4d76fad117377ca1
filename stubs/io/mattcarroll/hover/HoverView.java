package io.mattcarroll.hover;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the Hover library's view host (the library can't be had here): it shows the tab of
 * the menu's first section; a tap on the tab shows the section's content below it and calls the
 * content's c() (shown), another tap hides it and calls d() (hidden).
 */
public class HoverView extends LinearLayout {
    private h.a_2 section;
    private View content;

    public HoverView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setMenu(h menu) {
        removeAllViews();
        section = menu.a(0);
        content = null;
        addView(section.tabView);
        section.tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    private void toggle() {
        if (content == null) {
            content = section.content.a();
            addView(content);
            section.content.c();
        } else {
            section.content.d();
            removeView(content);
            content = null;
        }
    }
}
