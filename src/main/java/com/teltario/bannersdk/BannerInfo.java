package com.teltario.bannersdk;

/**
 * One banner of the ad network: the offer and affiliate ids taken from the click URL, the click
 * URL itself (asking for JSON) and the banner image URL.
 */
public class BannerInfo {

    private String mOfferId;
    private String mAffId;
    private String mClickUrl;
    private String mImgUrl;

    public BannerInfo(String offerId, String affId, String clickUrl, String imgUrl) {
        mOfferId = offerId;
        mAffId = affId;
        mClickUrl = clickUrl;
        mImgUrl = imgUrl;
    }
}
