package io.mattcarroll.hover;

import android.view.View;

/**
 * Stand-in for the Hover library's section content (the library can't be had here): a() gives the
 * view, b() tells whether it fills the screen, c() and d() are called when it is shown and hidden.
 */
public interface b_2 {
    View a();

    boolean b();

    void c();

    void d();
}
