/*
 * Lists ShareItem entries as rows of icon and app label, inflating single_share_item and reusing
 * rows through a ViewHolder kept in each row's tag. The same list backs the adapter's count and is
 * what getView reads by position.
 */
package com.teltario.microfilm.sharedialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.microfilm.R;

import java.util.ArrayList;

public class ShareListAdapter extends ArrayAdapter<ShareItem> {
    Activity mContext;
    ArrayList<ShareItem> mShareItemList;

    public ShareListAdapter (Activity context, ArrayList<ShareItem> shareItemList) {
        // The built-in layout passed here is never used for rows, since getView inflates its own.
        super(context, android.R.layout.simple_expandable_list_item_1, shareItemList);
        mContext = context;
        mShareItemList = shareItemList;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder vh;
        // A null convertView means no row is available for reuse, so one is inflated and its two
        // views are cached in the tag. Reused rows then skip findViewById.
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.single_share_item, null, true);
            vh = new ViewHolder();
            vh.iv = (ImageView) rowView.findViewById(R.id.share_item_icon);
            vh.tv = (TextView) rowView.findViewById(R.id.share_item_title);
            rowView.setTag(vh);
        } else {
            vh = (ViewHolder) rowView.getTag();
        }
        vh.iv.setImageDrawable(mShareItemList.get(position).icon);
        vh.tv.setText(mShareItemList.get(position).appName);
        return rowView;
    }

    static class ViewHolder {
        ImageView iv;
        TextView tv;
    }


}
