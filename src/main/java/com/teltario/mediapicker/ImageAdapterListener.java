package com.teltario.mediapicker;

import java.util.ArrayList;

/**
 * What the grid adapters (local, Facebook, Drive) ask of the picker: to take or drop an item,
 * to show one in the viewer, and which items are already picked.
 */
public interface ImageAdapterListener {
    /**
     * Returns false when the item is refused, for example because the limit is reached.
     */
    boolean selectedButtonSelected(boolean selected, String imageID, String thumbnailUrl, String sourceUrl);

    void showDetailButtonDidClicked(String thumbnailUrl, String sourceUrl);

    /** Thumbnails of the picked items, in pick order, a path once per pick. */
    ArrayList<String> candidateList();

    /** Ids of the picked items, in pick order, an id once per pick. */
    ArrayList<String> candidateIDList();
}
