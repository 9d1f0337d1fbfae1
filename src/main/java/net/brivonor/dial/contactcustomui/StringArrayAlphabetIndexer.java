/*
 * Builds the section list and a per-item section lookup in one pass in the constructor. The three
 * SectionIndexer methods then answer from those two arrays without recomputing, and clamp any
 * out-of-range index instead of throwing.
 */
package net.brivonor.dial.contactcustomui;

import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * Sections a list of names that is already sorted by first letter: each run of names with the
 * same first letter (upper-cased when ignoreCase) is one section. An empty name counts as " ".
 */
public class StringArrayAlphabetIndexer implements SectionIndexer {

    private final AlphaBetSection[] sections;
    /**
     * Index i holds the section that item i belongs to, so getSectionForPosition is one array
     * read.
     */
    private final int[] sectionOfPosition;

    public StringArrayAlphabetIndexer(String[] items, boolean ignoreCase) {
        ArrayList<AlphaBetSection> list = new ArrayList<>();
        sectionOfPosition = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            char c = items[i] == null || items[i].isEmpty() ? ' ' : items[i].charAt(0);
            String name = String.valueOf(ignoreCase ? Character.toUpperCase(c) : c);
            // Only the last section is compared, so a letter that comes back later opens a new
            // section: names starting A, B, A give three sections, not two.
            if (list.isEmpty() || !list.get(list.size() - 1).name.equals(name))
                list.add(new AlphaBetSection(name, i));
            sectionOfPosition[i] = list.size() - 1;
        }
        sections = list.toArray(new AlphaBetSection[0]);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sections.length == 0) return 0;
        // Out-of-range indexes are clamped: with 3 sections, 7 answers section 2's start and -1
        // answers section 0's.
        return sections[Math.max(0, Math.min(sectionIndex, sections.length - 1))].position;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionOfPosition.length == 0) return 0;
        return sectionOfPosition[Math.max(0, Math.min(position, sectionOfPosition.length - 1))];
    }

    public static class AlphaBetSection {
        private final String name;
        private final int position;

        AlphaBetSection(String name, int position) {
            this.name = name;
            this.position = position;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
