/*
 * Defines a fixed theme. The constructor sets an 8000 ms start cut, a 3000 ms end cut and a
 * bundled icon, then calls init. initSrcTexture registers the user video, two effect clips and two
 * word images and keeps their indices. initVideoLayer uses those indices to stack layers whose
 * alpha, position and scale arrays hold value, time pairs. getPosX and getPosY turn 1280 by 720
 * pixel coordinates into the -1 to 1 range those position arrays use.
 */
package com.teltario.microfilm.script.video;

import android.content.Context;

import com.teltario.microfilm.R;

public class Nights extends VideoShow
{
    private int mUserVideoSrcIndex;
    private int mFastBokenSrcIndex;
    private int mFilmBurnSrcIndex;
    private int mWordNightSrcIndex;
    private int mWordUnforgettableSrcIndex;
    /**
     * Shared hold length; the start cut and every word-layer timeline below are built from it, so
     * changing it moves all those keyframes.
     */
    long fixed= 3000L;

    public Nights (Context context)
    {
        super(context, 700010001L);
        // 2 * (1000 + 3000) = 8000 ms; fixed already holds 3000 here because field initializers
        // run after super and before the rest of this body.
        mSelfStartCutDurationMs = 2L*(1000L+fixed);
        mSelfEndCutDurationMs = 3000L;
        mAsusLogoColorType = 1;

        this.mThemeIcon.IsResources = true;
        this.mThemeIcon.ThumbNailResources = R.drawable.video_show_icon_nights;

        // Runs only after the cut durations and the icon fields are assigned above.
        init();
    }

    @Override
    public int getMusicId () {
        return 101;
    }

    @Override
    public String getVideoShowName (boolean defaultNameEn) {
        return defaultNameEn ? getENString(R.string.video_show_nights) : mContext.getString(R.string.video_show_nights);
    }

    @Override
    public void initSrcTexture ()
    {
        // The fifth argument matches the layer durations below: 8000 for the user video and 10000
        // for the burn clip; the returned indices are what addVideoLayer takes.
        mUserVideoSrcIndex = addVideoSrcTexture(0, "user video path", 0, 0, mSelfStartCutDurationMs, false, true, false, 0);

        mFastBokenSrcIndex = addVideoSrcTexture(101, "VIde0-ShOW/nights/fast_boken_soft_light.mp4", 0, 0, 0, true, false, false, 0);

        mFilmBurnSrcIndex = addVideoSrcTexture(102, "VIde0-ShOW/nights/burn_add.mp4", 0, 0, mSelfStartCutDurationMs+2000, true, false, false, 0);

        mWordNightSrcIndex = addImgSrcTexture(103, "VIde0-ShOW/nights/wording_night.webp");

        mWordUnforgettableSrcIndex = addImgSrcTexture(104, "VIde0-ShOW/nights/wording_unforgettable.webp");

    }

    @Override
    public void initUserVideoBackgroundLayer() {
        super.initUserVideoBackgroundLayer();
    }

    @Override
    public void initVideoLayer ()
    {
        VideoLayer videoLayer = this.addVideoLayer(0, this.mUserVideoSrcIndex);
        // 7999 ms, with alpha keyed from 0 at 0 ms to 1 at 7999 ms.
        videoLayer.durationMs = mSelfStartCutDurationMs - 1L;
        videoLayer.alphaAtTimeMs = new float[]{0.0F, 0.0F, 1.0F, mSelfStartCutDurationMs - 1L};

        videoLayer = this.addVideoLayer(0, this.mFastBokenSrcIndex);
        videoLayer.filter = "Soft Light Blend";
        videoLayer.scaleType = 1;
        videoLayer.startTimeMs = 0L;
        videoLayer.durationMs = mSelfStartCutDurationMs+2000;
        // Stays at 0 until 9999 ms and reaches 0.5 at 10000 ms, the layer's last moment; the burn
        // layer below uses the same keys.
        videoLayer.alphaAtTimeMs = new float[]{0.0F, 0.0F,0.0F,mSelfStartCutDurationMs+2000-1,0.5F,mSelfStartCutDurationMs+2000};

        videoLayer = this.addVideoLayer(0, this.mFilmBurnSrcIndex);
        videoLayer.filter = "Add Blend";
        videoLayer.scaleType = 1;
        videoLayer.startTimeMs = 0L;
        videoLayer.durationMs = mSelfStartCutDurationMs+2000;
        videoLayer.alphaAtTimeMs = new float[]{0.0F, 0.0F,0.0F,mSelfStartCutDurationMs+2000-1,0.5F,mSelfStartCutDurationMs+2000};

        videoLayer = this.addVideoLayer(0, this.mFastBokenSrcIndex);
        videoLayer.scaleType = 1;
        videoLayer.durationMs = mSelfStartCutDurationMs+2000;
        // Reuses the bokeh clip without a blend filter: opaque through 8000 ms, keyed to 0 at
        // 10000 ms.
        videoLayer.alphaAtTimeMs = new float[]{
                1.0F, 0.0F,
                1.0F, mSelfStartCutDurationMs,
                0.0F, mSelfStartCutDurationMs+2000,
                0.0F, -(4000.0F),
                1.0F, -(2000.0F)
        };

        videoLayer = this.addVideoLayer(0, mWordNightSrcIndex);
        videoLayer.scaleType = 3;
        // Sums to 11003 ms, counted from a start at 1000 ms.
        videoLayer.durationMs = 1000L+fixed-1000L+1L+1000L+fixed-1000L+1000L+1L+1000L+1000L+fixed-1000L+1L;
        videoLayer.startTimeMs = 1000L;
        // Keys work out to 0 at 0, 1 at 1000, 1 at 3000, 0 at 3001, 0 at 4001, 1 at 5001, 1 at
        // 7001 and 0 at 7002, giving two visible spells, each ended by a 1 ms cut.
        videoLayer.alphaAtTimeMs = new float[]{0.0F, 0.0F,  1.0F, 1000,    1.0F, 1000L+fixed-1000L, 0.0F, 1000L+fixed-1000L+1L,0.0F,1000L+fixed-1000L+1L+1000L,1.0F,1000L+fixed-1000L+1L+1000L+1000L, 1.0F, 1000L+fixed-1000L+1L+1000L+1000L+fixed-1000L, 0.0F, 1000L+fixed-1000L+1L+1000L+1000L+fixed-1000L+1L};
        // The word sits at pixel (902, 347) until 3000 ms and at (718, 453) from 3001 ms;
        // getPosX(902) = 1804/1280 - 1 ≈ 0.409.
        videoLayer.xPositionAtTimeMs = new float[]{getPosX(902), 0.0F,getPosX(902), 1000L+fixed-1000L,getPosX(718),1000L+fixed-1000L+1L,getPosX(718),1000L+fixed-1000L+1L+1000L+1000L+fixed-1000L};
        videoLayer.yPositionAtTimeMs = new float[]{getPosY(347), 0.0F,getPosY(347), 1000L+fixed-1000L,getPosY(453),1000L+fixed-1000L+1L,getPosY(453),1000L+fixed-1000L+1L+1000L+1000L+fixed-1000L};

        videoLayer = this.addVideoLayer(0, mWordUnforgettableSrcIndex);
        videoLayer.scaleType = 3;
        // Sums to 12003 ms; alpha is 1 from 1000 to 4000, 0 at 4001, 1 from 5001 to 9001 and 0 at
        // 9002, and the position jumps from (550, 347) to (367, 453) at 4001.
        videoLayer.durationMs = 1000L+fixed+1L+1000L+fixed+1L+1000L+fixed+1L;
        videoLayer.alphaAtTimeMs = new float[]{0.0F, 0.0F,  1.0F, 1000,    1.0F, 1000L+fixed, 0.0F, 1000L+fixed+1L,1.0F,1000L+fixed+1L+1000L,1.0F,1000L+fixed+1L+1000L+fixed, 0.0F, 1000L+fixed+1L+1000L+fixed+1L};
        videoLayer.xPositionAtTimeMs = new float[]{getPosX(550), 0.0F,getPosX(550), 1000L+fixed,getPosX(367),1000L+fixed+1L,getPosX(367),1000L+fixed+1L+1000L+fixed};
        videoLayer.yPositionAtTimeMs = new float[]{getPosY(347), 0.0F,getPosY(347), 1000L+fixed,getPosY(453),1000L+fixed+1L,getPosY(453),1000L+fixed+1L+1000L+fixed};

        // Source indices -3 and -4 do not come from initSrcTexture; both layers last 3000 ms and
        // fade in over the first 1000 ms, and this first one is drawn at twice the scale.
        videoLayer = this.addVideoLayer(0, -3);
        videoLayer.durationMs = 3000L;
        videoLayer.xScaleAtTimeMs = new float[]{2.0F, 0.0F};
        videoLayer.yScaleAtTimeMs = new float[]{2.0F, 0.0F};
        videoLayer.xPositionAtTimeMs = new float[]{getPosX(1050), 0.0F};
        videoLayer.yPositionAtTimeMs = new float[]{getPosY(680), 0.0F};
        videoLayer.alphaAtTimeMs = new float[]{0.0F, 0.0F, 1.0F, 1000.0F};
        videoLayer = this.addVideoLayer(0, -4);
        videoLayer.durationMs = 3000L;
        videoLayer.xPositionAtTimeMs = new float[]{getPosX(342), 0.0F};
        videoLayer.yPositionAtTimeMs = new float[]{getPosY(675), 0.0F};
        videoLayer.alphaAtTimeMs = new float[]{0.0F, 0.0F, 1.0F, 1000.0F};
    }

    @Override
    protected void initVideoTransOver() {
        super.initVideoTransOver();
    }

    @Override
    public int getThemeFrameUs() {
        // Fixed at 7,500,000 µs (7.5 s), unlike CdnVideoShow, which returns a value set from
        // outside.
        return 7500000;
    }

    /**
     * Maps pixel 0..1280 onto -1..1, so 0 gives -1, 640 gives 0 and 1280 gives 1.
     */
    private float getPosX(float pixelX) {
        return (pixelX*2f)/1280f-1f;
    }

    /**
     * Maps pixel 0..720 onto 1..-1, so 0 gives 1 and 720 gives -1; 347 gives about 0.036.
     */
    private float getPosY(float pixelY) {
        // reverse Y
        return 1f-(pixelY*2f)/720f;
    }
}
