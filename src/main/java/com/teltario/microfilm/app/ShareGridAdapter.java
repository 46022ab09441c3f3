package com.teltario.microfilm.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.mydraft.DraftUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareGridAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ResolveInfo> mAppInfoList;
	private PackageManager mPackageManager;
	/**
	 * Cached result of the DraftUtils device check; getView reads it to enlarge icons in newly
	 * inflated cells.
	 */
	private boolean isAsusZ3Ultra = false;

	public ShareGridAdapter(Context _context, String[] packageNames) {
		mContext = _context;
        mAppInfoList = new ArrayList<ResolveInfo>();
        isAsusZ3Ultra = DraftUtils.isAsusZ3Ultra(mContext);
        mPackageManager = mContext.getPackageManager();

        String mimeType = "video/*";
        Intent i = new Intent(Intent.ACTION_SEND).setType(mimeType);
        List<ResolveInfo> shareApps = mPackageManager.queryIntentActivities(i, 0);

        // A name with no matching activity adds nothing: three names with one not installed give a
        // list of two and a count of three.
        for (int index = 0; index < packageNames.length; index++) {
            if (packageNames[index].equalsIgnoreCase("share-via")) {
                continue;
            }
            for (ResolveInfo info : shareApps) {
                if (info.activityInfo.packageName.equalsIgnoreCase(packageNames[index])) {
                    mAppInfoList.add(info);
                    Log.d("ShareGridAdapter", "packageName[" + index + "]= " + info.activityInfo.packageName);
                    // Keeps only the first activity per package; a name repeated in packageNames
                    // adds the same entry twice.
                    break;
                }
            }
        }

	}

	@Override
	public int getCount() {
		// The extra one is the trailing generic share cell.
		return mAppInfoList.size() +1;
	}

	@Override
	public Object getItem(int position) {
		// Valid only below mAppInfoList.size(); the last cell has no entry, so get would throw
		// there.
		return mAppInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		if (v == null) {
			view = inflater.inflate(R.layout.asus_share_grid_item_layout,
					null);
            ImageView iv = (ImageView) view.findViewById(R.id.share_grid_image);
            if (isAsusZ3Ultra) {
                try {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                    // Scales the dimension by 1.2 and truncates, e.g. 40px becomes 48px. This is
                    // done only at inflation, so recycled views keep the size.
                    int w = (int) (1.2f * mContext.getResources().getDimension(R.dimen.asus_share_grid_image_width));
                    int h = (int) (1.2f * mContext.getResources().getDimension(R.dimen.asus_share_grid_image_height));
                    lp.width = w;
                    lp.height = h;
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    iv.setLayoutParams(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		} else {
			view = v;
		}
		ImageView iv = (ImageView) view.findViewById(R.id.share_grid_image);
		// the last cell is the generic "share via" entry
		Drawable drawable = null;
		// With two apps, positions 0 and 1 show app icons and position 2 shows the generic icon.
		if (position != getCount() -1 ) {
			drawable = mAppInfoList.get(position).loadIcon(mPackageManager);
		} else {
			drawable = mContext.getResources().getDrawable(R.drawable.asus_ic_share_02);
		}
		iv.setImageDrawable(drawable);


		return view;
	}
}
