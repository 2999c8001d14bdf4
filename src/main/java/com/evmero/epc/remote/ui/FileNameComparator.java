/*
 * Orders ImageGridItem entries by file name through the supplied Collator, so sorting follows that
 * collator's locale and strength rules instead of raw character codes.
 */
package com.evmero.epc.remote.ui;

import com.evmero.epc.remote.bean.ImageGridItem;

import java.text.Collator;
import java.util.Comparator;

/**
 * 文件名比较器，按 Collator 规则比较文件名。
 */
public final class FileNameComparator implements Comparator<ImageGridItem> {
    public final Collator collator;

    public FileNameComparator(Collator c) {
        collator = c;
    }

    @Override
    public final int compare(ImageGridItem f1, ImageGridItem f2) {
        return collator.compare(f1.getFileName(), f2.getFileName());
    }
}
