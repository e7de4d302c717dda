/*
 * Groups Documents into date sections, kept in the order of the SectionInfo list given to the
 * constructor. Each document goes to the first section whose date is null or not later than the
 * document's date; otherwise it goes to the last section. Each section's list is sorted newest
 * first. Documents are identified by name, and a name already present in any section is not added
 * again. A single add sorts the target list at once, while a bulk add sorts every section once at
 * the end.
 */
package com.ralderia.home.photo2pdf.browser;

import com.pellenia.android.appframework.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * This class should be used to construct the
 * SectionListAdapter. It provides the functions
 * adding, removing, and sorting the Document items
 * on each section.
 *
 * Then the section list adapter can dispatch the
 * view and corresponding item for each group.
 */

public class SectionList {

    private List<InfoListPair> mSections = new ArrayList<>();

    /**
     * Creates one empty list per SectionInfo. At least one section is needed, because listForDate
     * falls back to the last section.
     */
    public SectionList(List<SectionInfo> sectionInfo) {
        for (SectionInfo info : sectionInfo) {
            mSections.add(new InfoListPair(info, new ArrayList<Document>()));
        }
    }

    public void add(Document document) {
        addDocumentAndSort(document, true);
    }

    public void add(List<Document> documents) {
        for (Document document : documents) {
            addDocumentAndSort(document, false);
        }
        sortAllSections();
    }

    public void remove(Document document) {
        removeDocumentAndSort(document);
    }

    public boolean isEmpty() {
        return documentCount() == 0;
    }

    public int documentCount() {
        int count = 0;
        for (InfoListPair section : mSections) {
            count += section.list.size();
        }
        return count;
    }

    public int sectionCount() {
        return mSections.size();
    }

    public int documentCountForSection(int section) {
        return mSections.get(section).list.size();
    }

    /**
     * Both indices must be in range, or the underlying List throws.
     */
    public Document getDocument(int section, int document) {
        return mSections.get(section).list.get(document);
    }

    public String sectionTitle(int section) {
        return mSections.get(section).info.getTitle();
    }

    private void addDocumentAndSort(Document document, boolean sort) {
        List<Document> list = listForDate(document.getDate());

        // This check is by name across all sections. find returns an index within a section, so
        // only -1 means the name is absent.
        if (find(document) == -1) {
            list.add(document);
            if (sort) {
                sort(list);
            }
        }
    }

    private void removeDocumentAndSort(Document document) {
        List<Document> list = listForDate(document.getDate());
        // Only the section chosen by the document's current date is searched, so removal depends
        // on that date placing it in the same section as when it was added.
        int index = find(list, document);
        if (index != -1) {
            list.remove(index);
        }
    }

    private void sortAllSections() {
        for (InfoListPair pair : mSections) sort(pair.list);
    }

    /*
      Sorts in descending order, meaning newest first.
     */
    private void sort(List<Document> list) {
        Collections.sort(list, new Comparator<Document>() {
            @Override
            public int compare(final Document l, final Document r) {
                final Date ld = l.getDate();
                final Date rd = r.getDate();
                if (ld == null || rd == null) {
                    // A null date sorts after any real date, and two nulls compare equal.
                    return ld == rd ? 0 : (ld == null ? 1 : -1);
                }
                // Arguments are reversed to give descending order. For example, dates of the 3rd
                // and the 5th sort as the 5th, then the 3rd.
                return rd.compareTo(ld);
            }
        });
    }

    private List<Document> listForDate(Date date) {
        if (date != null) {
            for (InfoListPair pair : mSections) {
                Date d = pair.info.getDate();
                // Sections are scanned in order and the first cutoff at or before the date wins.
                // With cutoffs [today at midnight, null], a document dated yesterday skips the
                // first section and lands in the second.
                if (d == null || d.compareTo(date) <= 0) {
                    return pair.list;
                }
            }
        }
        // Documents with a null date, or matching no cutoff, fall into the last section.
        return mSections.get(mSections.size() - 1).list;
    }

    private int find(List<Document> list, Document document) {
        int i = 0;
        for (Document d : list) {
            if (d.getDocumentName().equals(document.getDocumentName())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private int find(Document document) {
        for (InfoListPair section : mSections) {
            int index = find(section.list, document);
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    private class InfoListPair {
        SectionInfo info;
        List<Document> list;

        InfoListPair(SectionInfo info, List<Document> list) {
            this.info = info;
            this.list = list;
        }
    }

    public static class SectionInfo {
        private String mTitle;
        private Date mDate;

        /**
         * Package-private, so SectionInfo objects are only created inside this package.
         */
        SectionInfo(String title, Date date) {
            mTitle = title;
            mDate = date;
        }

        public String getTitle() {
            return mTitle;
        }

        public Date getDate() {
            return mDate;
        }
    }
}
