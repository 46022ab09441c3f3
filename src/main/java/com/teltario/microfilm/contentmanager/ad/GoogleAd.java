/*
 * Fills a NativeAppInstallAdView from a Google NativeAppInstallAd: each subview that exists gets
 * its content and is registered with the ad view, then the ad is attached. The view passed to the
 * constructor must contain google_ad_adview, and the children are looked up inside that view.
 * isFirst makes setInstallAd take effect once per instance.
 */
package com.teltario.microfilm.contentmanager.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

public class GoogleAd {
  private static final String TAG = GoogleAd.class.getName();

  private NativeAppInstallAdView adView;
  private ImageView iconView;
  private ImageView mediaView;
  private TextView titleView;
  private TextView bodyView;
  private Button ctaView;
  private ImageView adIconView;
  private View mLayoutResId;
  private Context mContext;
  private boolean isFirst = false;

  public GoogleAd(Context context, View view) {
    mLayoutResId = view;
    mContext = context;
    initView();
  }

  private void initView() {
    adView = (NativeAppInstallAdView) mLayoutResId.findViewById(R.id.google_ad_adview);
    iconView = (ImageView) adView.findViewById(R.id.google_ad_little_icon);
    mediaView = (ImageView) adView.findViewById(R.id.google_ad_thumb);
    titleView = (TextView) adView.findViewById(R.id.google_ad_title);
    bodyView = (TextView) adView.findViewById(R.id.google_ad_description);
    ctaView = (Button) adView.findViewById(R.id.google_ad_install_button);
    adIconView = (ImageView) adView.findViewById(R.id.adIcon);
    isFirst = true;
  }

  public void setInstallAd(NativeAppInstallAd googleNativeAd) {
    // A null ad returns before isFirst is cleared, so the instance can still bind a later ad.
    if (googleNativeAd == null) {
      Log.e(TAG, "No ad");
      return;
    }

    if (!(googleNativeAd instanceof NativeAppInstallAd)) {
      return;
    }

    if (isFirst == false) {
      return;
    }

    isFirst = false;

    adView.removeView(adView);

    // Subviews missing from the layout are skipped, and a missing icon drawable leaves the icon
    // view unregistered.
    if (iconView != null && googleNativeAd.getIcon().getDrawable() != null) {
      Drawable icon = googleNativeAd.getIcon().getDrawable();
      iconView.setImageDrawable(icon);
      adView.setIconView(iconView);
    }

    // Only the first image is shown; an empty list leaves the media view unset.
    if (googleNativeAd.getImages().size() > 0 && mediaView != null) {
      Drawable media = googleNativeAd.getImages().get(0).getDrawable();
      mediaView.setImageDrawable(media);
      adView.setImageView(mediaView);
    }

    if (titleView != null) {
      titleView.setText(googleNativeAd.getHeadline());
      adView.setHeadlineView(titleView);
    }

    if (bodyView != null) {
      bodyView.setText(googleNativeAd.getBody());
      adView.setBodyView(bodyView);
    }

    if (ctaView != null) {
      ctaView.setText(googleNativeAd.getCallToAction());
      adView.setCallToActionView(ctaView);
    }

    Bitmap drawable_adIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.adicon);
    adIconView.setImageBitmap(drawable_adIcon);
    // The view is made visible and setNativeAd is called only after every subview has been
    // registered, so the ad is attached with its final set of views.
    adView.setVisibility(View.VISIBLE);
    adView.setNativeAd(googleNativeAd);
  }
}
