/*
 * Shows banner images from a list of drawable resource ids, one page per entry, and gives every
 * image the same click listener.
 */
package com.teltario.microfilm.banner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MainActivity;

import java.util.List;

public class HomeImagePagerAdapter extends ImagePagerAdapter{
    private MainActivity mActivity;

    public HomeImagePagerAdapter(MainActivity activity, List<Object> imageIds,View.OnClickListener onClickListener){
        super(imageIds,onClickListener);
        mActivity = activity;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, so changed ids show up at once.
        return POSITION_NONE;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = LayoutInflater.from(mActivity.getActivity()).inflate(R.layout.image_list_item, container, false);
        }
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) view.findViewById(R.id.banner_item_image);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.banner_item_progressbar);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.imageView.setOnClickListener(onClickListener);
        holder.progressBar.setVisibility(View.GONE);
        view.setTag(position);
        // Entries must be Integer resource ids; getPosition wraps the position in loop mode, so
        // with three ids position 7 shows entry 1.
        holder.imageView.setImageResource((Integer) imageIdList.get(getPosition(position)));
        return view;
    }

    private static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }
}
