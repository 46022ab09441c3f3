/*
 * Binds a Facebook NativeAd into an ad layout: cover media, icon, title, body, call-to-action
 * button and a fixed ad badge, then registers the layout for clicks. The view passed to the
 * constructor must contain the facebook_ad_* and adIcon ids. isFirst makes setFacebookAd take
 * effect once per instance; later calls do nothing.
 */
package com.teltario.microfilm.contentmanager.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

public class FacebookAd {
    private static final String TAG = GoogleAd.class.getName();

    private RelativeLayout adView;
    private TextView titleView;
    private TextView bodyView;
    private ImageView iconView;
    private ImageView adIconView;
    private MediaView mediaView;
    private Button installBtn;
    private View mLayoutResId;
    private Context mContext;
    private boolean isFirst = false;

    public FacebookAd(Context context, View view) {
        mLayoutResId = view;
        mContext = context;
        initView();
    }

    private void initView() {
        adView = (RelativeLayout) mLayoutResId.findViewById(R.id.facebook_ad_layout);
        iconView = (ImageView) mLayoutResId.findViewById(R.id.facebook_ad_little_icon);
        mediaView = (MediaView) mLayoutResId.findViewById(R.id.facebook_ad_thumb);
        titleView = (TextView) mLayoutResId.findViewById(R.id.facebook_ad_title);
        bodyView = (TextView) mLayoutResId.findViewById(R.id.facebook_ad_description);
        installBtn = (Button) mLayoutResId.findViewById(R.id.facebook_ad_install_button);
        adIconView = (ImageView) mLayoutResId.findViewById(R.id.adIcon);

        isFirst = true;
    }

    public void setFacebookAd(final NativeAd fbNativeAd) {
        // A null ad does not use up the one-time slot, so a later non-null ad can still be bound.
        if (fbNativeAd != null && isFirst == true) {
            isFirst = false;
            // Detaches the ad from any view it was registered to before, so the registration at
            // the end ties it only to this layout.
            fbNativeAd.unregisterView();
            adView.removeView(adView);
            fbNativeAd.getAdCoverImage();
            mediaView.setNativeAd(fbNativeAd);
            NativeAd.Image adIcon = fbNativeAd.getAdIcon();
            NativeAd.downloadAndDisplayImage(adIcon, iconView);
            installBtn.setText(fbNativeAd.getAdCallToAction());
            installBtn.setVisibility(View.VISIBLE);
            titleView.setText(fbNativeAd.getAdTitle());
            bodyView.setText(fbNativeAd.getAdBody());
            // After the first layout pass the listener removes itself and fixes the body to its
            // measured line count. Text that wraps to three lines becomes setLines(3), so the
            // view's height matches the text.
            ViewTreeObserver vto = bodyView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = bodyView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    bodyView.setLines(bodyView.getLineCount());
                }
            });
            // The badge bitmap is decoded from resources on every bind.
            Bitmap drawable_adIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.adicon);
            adIconView.setImageBitmap(drawable_adIcon);
            // Registration comes last, so the layout is fully filled when clicks are wired up.
            fbNativeAd.registerViewForInteraction(adView);
        }
    }
}
