/*
 * Frame layout that fetches the context's layout inflater and adds one bare View as its child when
 * constructed.
 */
package com.teltario.microfilm.contentmanager.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class FontContentView extends FrameLayout {

    private Context mContext;

    private LayoutInflater mInflater;

    public FontContentView(Context context) {
        super(context);
        mContext = context;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A plain View draws nothing, so the frame shows blank.
        View view = new View(mContext);
        addView(view);
    }
}
