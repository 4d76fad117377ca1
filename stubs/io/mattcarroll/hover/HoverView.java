package io.mattcarroll.hover;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the Hover library's view host (the library can't be had here): it shows the tab of
 * the menu's first section; a tap on the tab shows the section's content below it and calls the
 * content's onShown(), another tap hides it and calls onHidden().
 */
public class HoverView extends LinearLayout {
    private HoverMenu.Section section;
    private View content;

    public HoverView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setMenu(HoverMenu menu) {
        removeAllViews();
        section = menu.getSection(0);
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
            content = section.content.getView();
            addView(content);
            section.content.onShown();
        } else {
            section.content.onHidden();
            removeView(content);
            content = null;
        }
    }
}
