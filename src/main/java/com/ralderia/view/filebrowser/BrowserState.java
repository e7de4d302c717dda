/*
 * Sorts file entries by a numeric order kept as mutable state. compare reads that order on every
 * call, so a change takes effect at the next sort. Half the order picks the key and its parity
 * picks the direction.
 */
package com.ralderia.view.filebrowser;

import com.ralderia.view.filebrowser.list.FileItem;

import java.util.Comparator;

/**
 * Sort state of a file list, used as the comparator that orders it. Folders come before files;
 * within each, the order is by name (0 A to Z, 1 Z to A), time (2 oldest first, 3 newest first)
 * or size (4 smallest first, 5 largest first). The lists' sort menus (date, name, size) map their
 * rows to 2/3, 0/1 and 4/5.
 */
public class BrowserState implements Comparator<FileItem> {
    private int order = 0;

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSortType(int order) {
        setOrder(order);
    }

    public int getOrder() {
        return order;
    }

    @Override
    public int compare(FileItem a, FileItem b) {
        // Mixed folder and file pairs return here before any key is compared, so a reversed order
        // still never puts files ahead of folders.
        boolean folderA = (a.type & 0x10) != 0;
        boolean folderB = (b.type & 0x10) != 0;
        if (folderA != folderB) {
            return folderA ? -1 : 1;
        }
        int result;
        // Example: order 5 gives 5/2 = 2, the size key, and 5%2 = 1, so the result is negated; an
        // order of 6 or more falls to name ascending.
        switch (order / 2) {
            case 1:
                result = compareLong(a.lastModifyTime, b.lastModifyTime);
                break;
            case 2:
                result = compareLong(a.length, b.length);
                break;
            default:
                String nameA = a.name == null ? "" : a.name;
                String nameB = b.name == null ? "" : b.name;
                result = nameA.compareToIgnoreCase(nameB);
                break;
        }
        return order % 2 == 0 ? result : -result;
    }

    /**
     * Compares without subtracting, so large times or sizes cannot overflow the int result.
     */
    private static int compareLong(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
