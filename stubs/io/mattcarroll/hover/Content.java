package io.mattcarroll.hover;

import android.view.View;

/**
 * Stand-in for the Hover library's section content (the library can't be had here): getView()
 * gives the view, isFullscreen() tells whether it fills the screen, onShown() and onHidden() are
 * called when it is shown and hidden.
 */
public interface Content {
    View getView();

    boolean isFullscreen();

    void onShown();

    void onHidden();
}
