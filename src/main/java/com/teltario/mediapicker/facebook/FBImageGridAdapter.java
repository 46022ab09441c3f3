/*
 * Feeds one FBAlbum's images into a grid of square thumbnails, each with a selection button.
 * getView binds every cell and casts items to FBVideo or FBImage according to Tool's video flag.
 * The button count is how often the item's id appears in the listener's candidate list. Button
 * changes go to the listener first and, when accepted, are copied into FBDataCenter's shared
 * selection list.
 */
package com.teltario.mediapicker.facebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.mediapicker.ImageAdapterListener;
import com.teltario.mediapicker.R;
import com.teltario.mediapicker.SelectedButton;
import com.teltario.mediapicker.SquareImageView;
import com.teltario.mediapicker.Tool;

import java.util.ArrayList;
import java.util.Collections;

public class FBImageGridAdapter extends BaseAdapter implements SelectedButton.SelectedButtonListener,SquareImageView.SquareImageListener {

    private LayoutInflater layoutInflater;
    /**
     * Starts as a new FBAlbum rather than null, and clear resets to one, so getCount always has an
     * album to ask.
     */
    private FBAlbum album = new FBAlbum();
    private ImageAdapterListener listener = null;

    /**
     * Caches the cell's views in its tag so recycled cells skip findViewById.
     */
    static class ViewHolder {
        SquareImageView image;
        SelectedButton button;
    }

    public FBImageGridAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    public void setFBAlbum(FBAlbum _album) {
        album = _album;
        notifyDataSetChanged();
    }

    public void clear() {
        album = new FBAlbum();
        notifyDataSetChanged();
    }

    public void setFBImageGridAdapterListener(ImageAdapterListener l) {
        listener = l;
    }

    public int getCount() {
        return album.getImages().size();
    }

    public Object getItem(int position) {
        // Returns null for an empty album; otherwise an out-of-range position throws from get.
        return (album.getImages().size() == 0 ? null : album.getImages().get(position));
    }

    public long getItemId(int position) {
        // The row id is the item's hashCode.
        return ((FBImage) album.getImages().get(position)).hashCode();
    }

    /**
     * Recycles convertView through its holder. Image, index and listeners are rebound on every
     * call, because a recycled cell may have shown another item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_grid, parent, false);
            holder = new ViewHolder();
            holder.image = (SquareImageView) convertView.findViewById(R.id.image);
            holder.button = (SelectedButton) convertView.findViewById(R.id.selected_button);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The flag is read on every call, so while video mode is on every item in the album must
        // be an FBVideo for the cast to succeed.
        if(Tool.getIsVideoshow())
        {
            FBVideo image = (FBVideo) album.getImages().get(position);

            holder.image.loading(image);
            holder.image.setSquareImageListener(this);

            holder.button.setImageData(image);
            holder.button.setIndex(position);
            holder.button.setSelectedButtonListener(this);

            if ( listener != null ) {
                ArrayList<String> idList = listener.candidateIDList();
                if ( idList != null ) {
                    // Counts matching ids, so an id listed twice gives 2. Setting it without a
                    // callback keeps binding from triggering onSelectedButtonStateChange.
                    int selectCount = Collections.frequency(idList, image.getId());
                    holder.button.setSelectedWithNotCallBack(selectCount);
                }
            }
            // Passes the video's length string to the button for display.
            holder.button.setVideoLengthAndShadowIfNeedFromFaceBook(image.getVideoLength());
        }

        else
        {
            FBImage image = (FBImage) album.getImages().get(position);

            holder.image.loading(image);
            holder.image.setSquareImageListener(this);

            holder.button.setImageData(image);
            holder.button.setIndex(position);
            holder.button.setSelectedButtonListener(this);

            if ( listener != null ) {
                ArrayList<String> idList = listener.candidateIDList();
                if ( idList != null ) {
                    // Same counting as in video mode: the number of times this id is in the
                    // candidate list.
                    int selectCount = Collections.frequency(idList, image.getId());
                    holder.button.setSelectedWithNotCallBack(selectCount);
                }
            }
        }

        return convertView;
    }

    public void onSquareImageClicked(SquareImageView imageView, Object data) {
    }

    /**
     * Returns the listener's answer, or true without a listener. The shared selection list is
     * updated only when the listener accepts the change.
     */
    public boolean onSelectedButtonStateChange(boolean selected, Object imageData) {
        boolean result = true;
        FBImage image = null;

        if ( imageData instanceof FBImage ) {
            image = (FBImage)imageData;
        }

        if ( listener != null ) {
            result = listener.selectedButtonSelected(selected,
                    image.getId(), image.getThumbnailUrl(), image.getSourceUrl());
        }

        // On acceptance, a select adds the image to the shared list (no duplicates) and a deselect
        // removes it, by instance or else by id.
        if ( result && selected ) {
            FBDataCenter.defaultChenter().selectImage(image);
            FBDataCenter.defaultChenter().getSelectData().indexOf(image);
        } else if ( result ) {
            FBDataCenter.defaultChenter().getSelectData().indexOf(image);
            FBDataCenter.defaultChenter().unselectImage(image);
        }

        return result;
    }

    /**
     * Forwards thumbnail and source URLs. Nothing happens for data that is not an FBImage or when
     * no listener is set.
     */
    public void showDetailButtonDidClicked(Object imageData) {
        if ( imageData instanceof FBImage ) {
            FBImage image = (FBImage)imageData;

            if ( listener != null ) {
                listener.showDetailButtonDidClicked(image.getThumbnailUrl(), image.getSourceUrl());
            }
        }
    }

    /**
     * Delegates to the album, and returns false when the album is null.
     */
    public boolean containsImageID(String id) {
        if ( album != null )
            return album.containsImageID(id);

        return false;
    }
}
