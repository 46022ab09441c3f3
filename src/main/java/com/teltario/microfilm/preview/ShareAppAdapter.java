package com.teltario.microfilm.preview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.mydraft.DraftUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareAppAdapter extends RecyclerView.Adapter<ShareAppAdapter.ViewHolder> implements View.OnClickListener {
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    private ArrayList<ResolveInfo> mAppInfoList;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private PackageManager mPackageManager;
    private boolean isAsusZ3Ultra = false;

    public static interface OnRecyclerViewItemClickListener {
        void onItemClick(View view , int position);
    }

    /**
     * Example: the array ["pkgB","share-via","pkgA"] with both apps installed gives the list
     * [pkgB, pkgA] and getItemCount 3, where position 2 is the trailing row. Matching is
     * case-insensitive, at most one ResolveInfo is kept per package, and packages that are not
     * installed are dropped.
     */
    public ShareAppAdapter(Context context , RecyclerView recyclerview, String[] sharedAppArray) {
        mContext = context;
        mRecyclerView = recyclerview;
        mAppInfoList = new ArrayList<ResolveInfo>();
        isAsusZ3Ultra = DraftUtils.isAsusZ3Ultra(mContext);
        mPackageManager = mContext.getPackageManager();
        Intent share = new Intent(Intent.ACTION_SEND);
        // The query runs once here, so apps installed later appear only after a new adapter is
        // built.
        List<ResolveInfo> avilableAppList = mPackageManager.queryIntentActivities(share.setType("video/*"), 0);
        for (int i = 0; i < sharedAppArray.length; i++) {
            if (sharedAppArray[i].equalsIgnoreCase("share-via")) {
                continue;
            }
            for (ResolveInfo resolveInfo : avilableAppList) {
                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(sharedAppArray[i])) {
                    mAppInfoList.add(resolveInfo);
                    Log.d("ShareAppAdapter", "packageName[" + i + "]= " + resolveInfo.activityInfo.packageName);
                    break;
                }
            }
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    // click event listener action
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // The position may be that of the trailing row, which equals the number of app entries
            // and has no ResolveInfo. It may also be RecyclerView.NO_POSITION for a view that is
            // not bound.
            int position = (int) mRecyclerView.getChildAdapterPosition(v);
            mOnItemClickListener.onItemClick(v, position);
        }

    }

    public ShareAppAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_default_app, parent, false);
        ShareAppAdapter.ViewHolder vh = new ShareAppAdapter.ViewHolder(view);
        // One listener instance serves every row; onClick tells the rows apart by adapter
        // position, not by the view.
        view.setOnClickListener(ShareAppAdapter.this);
        return vh;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mAppIcon;
        public TextView mAppName;

        public ViewHolder(View v) {
            super(v);
            mAppIcon = (ImageView) v.findViewById(R.id.app_icon);
            mAppName = (TextView) v.findViewById(R.id.app_name);
        }
    }

    // set view's data
    public void onBindViewHolder(ViewHolder holder, int position) {
        Drawable appIcon;
        CharSequence appName;

        // Every position before the last maps one-to-one onto the app list, and only the last
        // position uses the fixed share resources.
        if (position != getItemCount() - 1) {		// last item is ShareVia, thus, minus 1
            ResolveInfo resolveInfo = mAppInfoList.get(position);
            appIcon = resolveInfo.loadIcon(mPackageManager);
            appName = resolveInfo.loadLabel(mPackageManager);
        } else {
            appIcon = mContext.getResources().getDrawable(R.drawable.asus_ic_share_02);
            appName = mContext.getResources().getString(R.string.share);
        }
        holder.mAppIcon.setImageDrawable(appIcon);
        holder.mAppName.setText(appName);
    }

    // return size
    public int getItemCount() {
        // The extra 1 is the trailing share row, so the count is at least 1 even when no listed
        // app is installed.
        return mAppInfoList.size() + 1;			// 1 is ShareVia
    }

    /**
     * Valid only for positions below getItemCount() - 1; the trailing row has no entry in the
     * list.
     */
    public ResolveInfo getItem(int position) {
        return mAppInfoList.get(position);
    }
}
