package io.mattcarroll.hover;

import android.view.View;

/**
 * Stand-in for the Hover library's HoverMenu (the library can't be had here): a menu made of
 * sections, each a tab view with its content. a() is the menu's id, b() the section count,
 * a(int) and a(b_2) find a section by index and by id.
 */
public abstract class h {

    public abstract String a();

    public abstract int b();

    public abstract a_2 a(int index);

    public abstract a_2 a(b_2 sectionId);

    /** A section: its id, tab view and content. */
    public static class a_2 {
        private final b_2 id;
        final View tabView;
        final io.mattcarroll.hover.b_2 content;

        public a_2(b_2 id, View tabView, io.mattcarroll.hover.b_2 content) {
            this.id = id;
            this.tabView = tabView;
            this.content = content;
        }

        public b_2 a() {
            return id;
        }
    }

    /** A section id, equal to another with the same name. */
    public static class b_2 {
        private final String id;

        public b_2(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof b_2 && id.equals(((b_2) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
