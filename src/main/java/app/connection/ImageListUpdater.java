/*
 * A Runnable that is run later. Kind 0 refreshes the image grid of an ImageListManager's
 * activity; no other kind is built. The
 * incoming items are de-duplicated by file name, sorted with a FileNameComparator over a
 * Chinese-locale Collator and copied into the activity's imageItems, and then the adapter and the
 * select-all menu are refreshed. The manager's selected index and progress are updated afterwards,
 * even without an activity.
 */
package app.connection;

import com.evmero.epc.remote.bean.ImageGridItem;
import com.evmero.epc.remote.ui.DisplayImageActivity;
import com.evmero.epc.remote.ui.FileNameComparator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class ImageListUpdater implements Runnable {
    public final Object target;
    public final Object argument;
    /**
     * Fixed by the constructor: 0 for the manager form, 1 for the controller form. run casts
     * target and argument to match.
     */
    public final int kind;
    public final int index;

    public ImageListUpdater(ImageListManager manager, ArrayList<ImageGridItem> items, int index) {
        this.kind = 0;
        this.target = manager;
        this.argument = items;
        this.index = index;
    }

    @Override
    public final void run() {

        switch (kind) {
            // Reached for kind 1, the only other value the constructors set.
            default:
                break;
            case 0:
                ImageListManager manager = (ImageListManager) target;
                ArrayList<ImageGridItem> items = (ArrayList<ImageGridItem>) argument;
                DisplayImageActivity displayImageActivity = manager.activity;
                if (displayImageActivity != null) {
                    List<ImageGridItem> clickableList = displayImageActivity.imageItems;

                    HashSet<String> seenFileNames = new HashSet<>();
                    ArrayList<ImageGridItem> distinctList = new ArrayList<>();
                    // Keeps the first item for each file name and drops later duplicates and null
                    // or empty names, so [b, a, b, ""] becomes [b, a] before sorting.
                    for (ImageGridItem item : items) {
                        String fileName = item.getFileName();
                        if (fileName == null || fileName.isEmpty() || seenFileNames.contains(fileName)) {
                            continue;
                        }
                        seenFileNames.add(fileName);
                        distinctList.add(item);
                    }
                    Collator collator = Collator.getInstance(Locale.CHINA);
                    Comparator<ImageGridItem> fileNameComparator = new FileNameComparator(collator);
                    distinctList.sort(fileNameComparator);

                    // imageItems is cleared and refilled in place rather than replaced, so every
                    // reference to that list sees the new contents.
                    clickableList.clear();
                    clickableList.addAll(distinctList);

                    displayImageActivity.imageAdapter.notifyDataSetChanged();
                    displayImageActivity.updateSelectAllMenu();
                }

                // Runs even when the activity is null, so the manager still records the index.
                manager.receivedCount = index;
                if (manager.activity != null) {
                    manager.activity.updateImageListProgress(index, manager.totalCount);
                }

                break;

        }
    }
}
