package io.mattcarroll.hover;

import android.view.View;

/**
 * Stand-in for the Hover library's HoverMenu (the library can't be had here): a menu made of
 * sections, each a tab view with its content. getId() is the menu's id, getSectionCount() the
 * section count, getSection(int) and getSection(SectionId) find a section by index and by id.
 */
public abstract class HoverMenu {

    public abstract String getId();

    public abstract int getSectionCount();

    public abstract Section getSection(int index);

    public abstract Section getSection(SectionId sectionId);

    /** A section: its id, tab view and content. */
    public static class Section {
        private final SectionId id;
        final View tabView;
        final Content content;

        public Section(SectionId id, View tabView, Content content) {
            this.id = id;
            this.tabView = tabView;
            this.content = content;
        }

        public SectionId getId() {
            return id;
        }
    }

    /** A section id, equal to another with the same name. */
    public static class SectionId {
        private final String id;

        public SectionId(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SectionId && id.equals(((SectionId) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
