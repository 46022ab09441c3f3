/*
 * Feeds the main-page grid from its own list of cloned VideoInfo entries. Position 0 is drawn as
 * the add tile and every other position as a video thumbnail with a play badge. setList replaces
 * the whole list at once, and cells are recycled through a holder stored in each view's tag.
 */
package com.teltario.microfilm.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.microfilm.R;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {
    /**
     * Owned by the adapter, yet MainPageActivity's click listener reads it directly, so its order
     * must match the grid.
     */
    ArrayList<MainPageActivity.VideoInfo> videoList = new ArrayList<MainPageActivity.VideoInfo>();
    private Context mContext;
    private LayoutInflater inflater;

    public VideoAdapter(ArrayList<MainPageActivity.VideoInfo> items, Context context) {
        setList(items);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears first, so repeated calls replace the list rather than append to it. Each entry is
     * cloned shallowly, so bitmaps are shared with the caller's items.
     */
    public void setList(ArrayList<MainPageActivity.VideoInfo> items) {
        videoList.clear();
        for (MainPageActivity.VideoInfo item : items) {
            try {
                videoList.add((MainPageActivity.VideoInfo) item.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return videoList.size();
    }

    @Override
    public Object getItem(int position) {
        return videoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the videos
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder h = null;
        // A new cell is inflated only when no recycled view is offered. The holder caches both
        // image views so later calls skip findViewById.
        if (convertView == null) {
            h = new holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mainpagepickeritem, null);
            h.thumbImage = (ImageView) convertView.findViewById(R.id.imageitem);
            h.playImage = (ImageView) convertView.findViewById(R.id.imageplay);
            // The thumbnail becomes a square with the same edge size that MainPageActivity divides
            // into the screen width, so cell size matches the column count.
            int edgeSize = mContext.getResources().getDimensionPixelSize(
                    R.dimen.asus_mainpage_edge_size);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(edgeSize,
                    edgeSize);
            h.thumbImage.setLayoutParams(params);
            convertView.setTag(h);
        } else {
            h = (holder) convertView.getTag();
        }
        // Both branches set the play badge's visibility, because a recycled view may come from the
        // other kind of cell.
        if (position == 0) {
            h.thumbImage.setImageResource(R.drawable.asus_microfilm_add);
            h.playImage.setVisibility(View.GONE);
        } else {
            // A null thumbnail from the media store leaves the image empty.
            h.thumbImage.setImageBitmap(videoList.get(position).thumb);
            h.playImage.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
    class holder {
        ImageView thumbImage;
        ImageView playImage;
    }

}
