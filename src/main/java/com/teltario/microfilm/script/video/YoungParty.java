/*
 * Builds a fixed video theme: a layered composition of 20000 ms, repeating layers around the
 * user's video, plus two layers of 3000 ms from sources -3 and -4. The constructor sets theme
 * fields on VideoShow and then calls init(). initSrcTexture registers one video source and eleven
 * image sources and stores each returned index in a field, and initVideoLayer passes those fields
 * to addVideoLayer, so sources must be registered before layers use them. Every animated property
 * is a flat float array of value, time pairs, and getPosX and getPosY turn 1280 by 720 pixel
 * coordinates into the -1 to 1 range those arrays use.
 */
package com.teltario.microfilm.script.video;

import android.content.Context;

import com.teltario.microfilm.R;

/**
 * Overrides fill in theme data through VideoShow fields and helpers; the only state this class
 * keeps is the twelve source indices below.
 */
public class YoungParty extends VideoShow {
    /**
     * Index returned by addVideoSrcTexture in initSrcTexture and passed to addVideoLayer wherever
     * a layer shows the user video; until initSrcTexture runs it holds Java's default 0.
     */
    private int mUserVideoSrcIndex;
    /**
     * The image indices follow the same rule, one per asset, registered in field order with ids
     * 101 to 111.
     */
    private int mMotionQuadrilateralSrcIndex;
    private int mMotionRectangleSrcIndex;
    private int mWordingColorfulSrcIndex;
    private int mWordingColorfulLife15SrcIndex;
    private int mWordingEnjoySrcIndex;
    private int mWordingEnjoyOutlineSrcIndex;
    private int mWordingGoSrcIndex;
    private int mWordingLifeSrcIndex;
    private int mWordingNowSrcIndex;
    private int mWordingFramePartySrcIndex;
    private int mWordingMaskPartySrcIndex;

    /**
     * Theme fields are assigned before init() is called, so they already hold these values for the
     * whole of that call.
     */
    public YoungParty(Context context) {
        // The long value is handed to VideoShow unchanged; nothing in this class reads it again.
        super(context, 700010002L);
        mSelfStartCutDurationMs = 0;
        mSelfEndCutDurationMs = 0;
        mAsusLogoColorType = 1;
        // The icon is given as a drawable resource id, and IsResources is set alongside it to mark
        // that form.
        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = R.drawable.video_show_icon_young_party;
        init();
    }

    @Override
    public int getMusicId() {
        // Constant for this theme; it does not depend on any state.
        return 102;
    }

    @Override
    public String getVideoShowName(boolean isDefaultNameEn) {
        // Both branches read the same resource: getENString when isDefaultNameEn is true,
        // otherwise the context's getString for the current locale.
        return isDefaultNameEn ? getENString(R.string.video_show_young_party) :
                mContext.getString(R.string.video_show_young_party);
    }

    /**
     * Registers the single video source first, then eleven images with ids 101 to 111 and their
     * asset paths; each returned index is kept in its field, so changing an asset means editing
     * only its path here.
     */
    @Override
    public void initSrcTexture() {
        // User video.
        mUserVideoSrcIndex = addVideoSrcTexture(0, "user video path", 0, 0, 0,
                false, true, false, 0);
        // Img part.
        mMotionQuadrilateralSrcIndex = addImgSrcTexture(101, "VIde0-ShOW/young-party/motion_quadrilateral.webp");
        // Ids rise by one per image in field order, from 101 for the quadrilateral to 111 for the
        // party mask.
        mMotionRectangleSrcIndex = addImgSrcTexture(102, "VIde0-ShOW/young-party/motion_rectangle.webp");
        mWordingColorfulSrcIndex = addImgSrcTexture(103, "VIde0-ShOW/young-party/wording_colorful.webp");
        mWordingColorfulLife15SrcIndex = addImgSrcTexture(104, "VIde0-ShOW/young-party/wording_colorfullife_15.webp");
        mWordingEnjoySrcIndex = addImgSrcTexture(105, "VIde0-ShOW/young-party/wording_enjoy.webp");
        mWordingEnjoyOutlineSrcIndex = addImgSrcTexture(106, "VIde0-ShOW/young-party/wording_enjoy_outline.webp");
        mWordingGoSrcIndex = addImgSrcTexture(107, "VIde0-ShOW/young-party/wording_go.webp");
        mWordingLifeSrcIndex = addImgSrcTexture(108, "VIde0-ShOW/young-party/wording_life.webp");
        mWordingNowSrcIndex = addImgSrcTexture(109, "VIde0-ShOW/young-party/wording_now.webp");
        mWordingFramePartySrcIndex = addImgSrcTexture(110, "VIde0-ShOW/young-party/wordingframe_party_f.webp");
        mWordingMaskPartySrcIndex = addImgSrcTexture(111, "VIde0-ShOW/young-party/wordingmask_party_fix.webp");
    }

    @Override
    public void initUserVideoBackgroundLayer() {
        // Defers entirely to VideoShow; this theme builds its own background layers in
        // initVideoLayer.
        super.initUserVideoBackgroundLayer();
    }

    /**
     * addVideoLayer(parent, source) takes 0 for the top level or another layer's getLayerIndex()
     * to nest under it, so every parent here is created before its children. Times are either
     * literal milliseconds such as 3000 or values from getDurationMs, whose last two arguments
     * step like seconds and frames, with frames running 0 to 29 before the seconds advance.
     * Literal times stay put if getDurationMs changes.
     */
    @Override
    public void initVideoLayer() {
        // Up to (2, 0) the scale steps 1, 1.02, 1.04, 1.02 on consecutive frames, so it pulses
        // once every four frames. Two keys of 1 at (2, 0) and (7, 1) hold it steady between them.
        // It then rises to 1.2 at (10, 0), holds until (11, 1) and returns to 1 at (14, 0).
        float[] beatScale = {
                1f, getDurationMs(0, 0, 0, 0),
                1.02f, getDurationMs(0, 0, 0, 1),
                1.04f, getDurationMs(0, 0, 0, 2),
                1.02f, getDurationMs(0, 0, 0, 3),
                1f, getDurationMs(0, 0, 0, 4),
                1.02f, getDurationMs(0, 0, 0, 5),
                1.04f, getDurationMs(0, 0, 0, 6),
                1.02f, getDurationMs(0, 0, 0, 7),
                1f, getDurationMs(0, 0, 0, 8),
                1.02f, getDurationMs(0, 0, 0, 9),
                1.04f, getDurationMs(0, 0, 0, 10),
                1.02f, getDurationMs(0, 0, 0, 11),
                1f, getDurationMs(0, 0, 0, 12),
                1.02f, getDurationMs(0, 0, 0, 13),
                1.04f, getDurationMs(0, 0, 0, 14),
                1.02f, getDurationMs(0, 0, 0, 15),
                1f, getDurationMs(0, 0, 0, 16),
                1.02f, getDurationMs(0, 0, 0, 17),
                1.04f, getDurationMs(0, 0, 0, 18),
                1.02f, getDurationMs(0, 0, 0, 19),
                1f, getDurationMs(0, 0, 0, 20),
                1.02f, getDurationMs(0, 0, 0, 21),
                1.04f, getDurationMs(0, 0, 0, 22),
                1.02f, getDurationMs(0, 0, 0, 23),
                1f, getDurationMs(0, 0, 0, 24),
                1.02f, getDurationMs(0, 0, 0, 25),
                1.04f, getDurationMs(0, 0, 0, 26),
                1.02f, getDurationMs(0, 0, 0, 27),
                1f, getDurationMs(0, 0, 0, 28),
                1.02f, getDurationMs(0, 0, 0, 29),
                1.04f, getDurationMs(0, 0, 1, 0),
                1.02f, getDurationMs(0, 0, 1, 1),
                1f, getDurationMs(0, 0, 1, 2),
                1.02f, getDurationMs(0, 0, 1, 3),
                1.04f, getDurationMs(0, 0, 1, 4),
                1.02f, getDurationMs(0, 0, 1, 5),
                1f, getDurationMs(0, 0, 1, 6),
                1.02f, getDurationMs(0, 0, 1, 7),
                1.04f, getDurationMs(0, 0, 1, 8),
                1.02f, getDurationMs(0, 0, 1, 9),
                1f, getDurationMs(0, 0, 1, 10),
                1.02f, getDurationMs(0, 0, 1, 11),
                1.04f, getDurationMs(0, 0, 1, 12),
                1.02f, getDurationMs(0, 0, 1, 13),
                1f, getDurationMs(0, 0, 1, 14),
                1.02f, getDurationMs(0, 0, 1, 15),
                1.04f, getDurationMs(0, 0, 1, 16),
                1.02f, getDurationMs(0, 0, 1, 17),
                1f, getDurationMs(0, 0, 1, 18),
                1.02f, getDurationMs(0, 0, 1, 19),
                1.04f, getDurationMs(0, 0, 1, 20),
                1.02f, getDurationMs(0, 0, 1, 21),
                1f, getDurationMs(0, 0, 1, 22),
                1.02f, getDurationMs(0, 0, 1, 23),
                1.04f, getDurationMs(0, 0, 1, 24),
                1.02f, getDurationMs(0, 0, 1, 25),
                1f, getDurationMs(0, 0, 1, 26),
                1.02f, getDurationMs(0, 0, 1, 27),
                1.04f, getDurationMs(0, 0, 1, 28),
                1.02f, getDurationMs(0, 0, 1, 29),
                1f, getDurationMs(0, 0, 2, 0),

                1f, getDurationMs(0, 0, 7, 1),
                1.2f, getDurationMs(0, 0, 10, 0),
                1.2f, getDurationMs(0, 0, 11, 1),
                1f, getDurationMs(0, 0, 14, 0),
        };
        // BackGroud.
        VideoLayer backGroud = addVideoLayer(0, mUserVideoSrcIndex);
        // Every layer in this method that sets durationMs uses 20000 and isRepeat, except the two
        // 3000 ms layers at the end.
        backGroud.durationMs = 20000;
        backGroud.isRepeat = true;
        // The same array object drives both axes, so the zoom stays uniform and any edit to
        // beatScale changes x and y together.
        backGroud.xScaleAtTimeMs = beatScale;
        backGroud.yScaleAtTimeMs = beatScale;
        // BackGroud mask.
        VideoLayer backGroudMask = addVideoLayer(0, -2);
        // The top byte 0xff makes the colour fully opaque, so when this layer shows is set only by
        // alphaAtTimeMs.
        backGroudMask.solidColorARGB = 0xffff2efd;
        backGroudMask.filter = "overlay blend";
        backGroudMask.durationMs = 20000;
        backGroudMask.isRepeat = true;
        // Off through 1999 ms, on from 2000 to 3000, off from 3001. Paired keys 1 ms apart turn
        // each change into a step; a wider gap would spread it into a fade.
        backGroudMask.alphaAtTimeMs = new float[]{
                0f, 1999,
                1.0f, 2000,
                1.0f, 3000,
                0f, 3001
        };
        // Party text layer Group.
        VideoLayer partyTextLayerGroup = addVideoLayer(0, -1);
        // Parent for a second user-video copy, the cut-out shaders and masks, and the party
        // wording; its alpha and position move all of them together.
        partyTextLayerGroup.durationMs = 20000;
        partyTextLayerGroup.isRepeat = true;
        // Visible from 1000 to 3000 ms, from (7, 1) to 10000 ms, and from (11, 1) to 18000 ms. The
        // key of 0 at (11, 1) minus 1 holds alpha at zero through the gap after 10001; without it
        // alpha would ramp up across the whole gap.
        partyTextLayerGroup.alphaAtTimeMs = new float[] {
                0f, 999,
                1.0f, 1000,
                1.0f, 3000,
                0f, 3001,
                1.0f, getDurationMs(0, 0, 7, 1),
                1.0f, 10000,
                0f, 10001,
                0f, getDurationMs(0, 0, 11, 1) - 1,
                1.0f, getDurationMs(0, 0, 11, 1),
                1.0f, 18000,
                0f, 18001,
        };
        // Slides from the centre, 0, to getPosX(470) = 940 / 1280 - 1 = -0.265625 between (7, 1)
        // and (10, 0), then snaps back to 0 one millisecond later.
        partyTextLayerGroup.xPositionAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 7, 1),
                getPosX(470),getDurationMs(0, 0, 10, 0),
                0, getDurationMs(0, 0, 10, 0) + 1
        };
        // Moves from 0 to getPosY(405) = 1 - 810 / 720 = -0.125 by (13, 29), holds until (14, 6),
        // drifts to getPosY(477) = -0.325 by (18, 0) and snaps back to 0 a millisecond after.
        partyTextLayerGroup.yPositionAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 11, 1),
                getPosY(405), getDurationMs(0, 0, 13, 29),
                getPosY(405), getDurationMs(0, 0, 14, 6),
                getPosY(477), getDurationMs(0, 0, 18, 0),
                0, getDurationMs(0, 0, 18, 0) + 1
        };
        // The return value is not kept, so this copy of the user video keeps whatever settings
        // addVideoLayer gives it.
        addVideoLayer(partyTextLayerGroup.getLayerIndex(), mUserVideoSrcIndex);
        // One array object is shared by cutShader00, partyCutMask00, cutShaderLtr00 and
        // partyCutMaskLtr00. All four switch on at (7, 1) and off at 10001, and an edit here
        // changes all of them.
        float[] partyCutSpace00Alpha = new float[] {
                0.0f, getDurationMs(0, 0, 7, 1) - 1,
                1.0f, getDurationMs(0, 0, 7, 1),
                1.0f, 10000,
                0, 10001
        };
        VideoLayer cutShader00 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        cutShader00.solidColorARGB = 0xffffd921;
        cutShader00.filter = "Color Blend";
        cutShader00.durationMs = 20000;
        cutShader00.isRepeat = true;
        cutShader00.alphaAtTimeMs = partyCutSpace00Alpha;
        // This clipping-mask group holds a solid layer and the quadrilateral image. It sits at
        // getPosX(170) = -0.734375, the mirror of getPosX(1110) = 0.734375 used by
        // partyCutMaskLtr00.
        VideoLayer partyCutMask00 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -1);
        partyCutMask00.filter = "Clipping Mask";
        partyCutMask00.durationMs = 20000;
        partyCutMask00.isRepeat = true;
        partyCutMask00.alphaAtTimeMs = partyCutSpace00Alpha;
        // A single value, time pair keyed at 0 gives a constant value.
        partyCutMask00.xPositionAtTimeMs = new float[] {
                getPosX(170), 0
        };
        // Unlike their parent, clipLayer00 and cutMask00 set no duration or repeat.
        VideoLayer clipLayer00 = addVideoLayer(partyCutMask00.getLayerIndex(), -2);
        clipLayer00.solidColorARGB = 0xff00ff00;
        VideoLayer cutMask00 = addVideoLayer(partyCutMask00.getLayerIndex(), mMotionQuadrilateralSrcIndex);
        cutMask00.scaleType = 3;
        // Shared by partyCutMask01 and partyCutMask00Ltr: on from (11, 1) until (18, 0), off one
        // millisecond later.
        float[] partyCutSpace01Alpha = new float[] {
                0.0f, getDurationMs(0, 0, 11, 1) - 1,
                1.0f, getDurationMs(0, 0, 11, 1),
                1.0f, getDurationMs(0, 0, 18, 0),
                0, getDurationMs(0, 0, 18, 0) + 1
        };
        // cutShader01 to cutShader06 form a colour chain. Each rises from 0 to 1 over the same
        // keys where the previous one falls from 1 to 0, passing through (11, 17), (12, 4), (12,
        // 23), (13, 29) and (14, 6), and the last one holds until (18, 0).
        VideoLayer cutShader01 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        cutShader01.solidColorARGB = 0xff2bb6f6;
        cutShader01.filter = "Color Blend";
        cutShader01.durationMs = 20000;
        cutShader01.isRepeat = true;
        // The first link steps on at (11, 1) instead of ramping, then fades out by (11, 17) while
        // cutShader02 fades in.
        cutShader01.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 11, 1) - 1,
                1.0f, getDurationMs(0, 0, 11, 1),
                0, getDurationMs(0, 0, 11, 17),
        };
        VideoLayer cutShader02 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        cutShader02.solidColorARGB = 0xff62e5a8;
        cutShader02.filter = "Color Blend";
        cutShader02.durationMs = 20000;
        cutShader02.isRepeat = true;
        // Rises over the same keys where cutShader01 falls, then falls by (12, 4).
        cutShader02.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 11, 1),
                1.0f, getDurationMs(0, 0, 11, 17),
                0, getDurationMs(0, 0, 12, 4),
        };
        VideoLayer cutShader03 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        cutShader03.solidColorARGB = 0xffecf355;
        cutShader03.filter = "Color Blend";
        cutShader03.durationMs = 20000;
        cutShader03.isRepeat = true;
        // Takes over from cutShader02 between (11, 17) and (12, 4).
        cutShader03.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 11, 17),
                1.0f, getDurationMs(0, 0, 12, 4),
                0, getDurationMs(0, 0, 12, 23),
        };
        VideoLayer cutShader04 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        cutShader04.solidColorARGB = 0xffd96381;
        cutShader04.filter = "Color Blend";
        cutShader04.durationMs = 20000;
        cutShader04.isRepeat = true;
        // Takes over from cutShader03 between (12, 4) and (12, 23).
        cutShader04.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 12, 4),
                1.0f, getDurationMs(0, 0, 12, 23),
                0, getDurationMs(0, 0, 13, 29),
        };
        VideoLayer cutShader05 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        cutShader05.solidColorARGB = 0xff4b3ff6;
        cutShader05.filter = "Color Blend";
        cutShader05.durationMs = 20000;
        cutShader05.isRepeat = true;
        // Takes over from cutShader04 between (12, 23) and (13, 29), then falls by (14, 6).
        cutShader05.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 12, 23),
                1.0f, getDurationMs(0, 0, 13, 29),
                0, getDurationMs(0, 0, 14, 6),
        };
        VideoLayer cutShader06 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        cutShader06.solidColorARGB = 0xfff340ff;
        cutShader06.filter = "Color Blend";
        cutShader06.durationMs = 20000;
        cutShader06.isRepeat = true;
        // The last link rises between (13, 29) and (14, 6) and then stays on until (18, 0),
        // matching the close of partyCutSpace01Alpha.
        cutShader06.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 13, 29),
                1.0f, getDurationMs(0, 0, 14, 6),
                1.0f, getDurationMs(0, 0, 18, 0),
                0, getDurationMs(0, 0, 18, 0) + 1
        };
        // Fixed at getPosY(755) = 1 - 1510 / 720 ≈ -1.097, just below the -1 edge. This mirrors
        // getPosY(-35) ≈ 1.097, used by partyCutMask00Ltr.
        VideoLayer partyCutMask01 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -1);
        partyCutMask01.filter = "Clipping Mask";
        partyCutMask01.filterOptionalParameters = new double[] {44, 44, 44};
        partyCutMask01.durationMs = 20000;
        partyCutMask01.isRepeat = true;
        partyCutMask01.alphaAtTimeMs = partyCutSpace01Alpha;
        partyCutMask01.yPositionAtTimeMs = new float[] {
                getPosY(755), 0
        };
        VideoLayer clipLayer01 = addVideoLayer(partyCutMask01.getLayerIndex(), -2);
        clipLayer01.solidColorARGB = 0xff00ff00;
        VideoLayer cutMask01 = addVideoLayer(partyCutMask01.getLayerIndex(), mMotionRectangleSrcIndex);
        cutMask01.scaleType = 3;
        cutMask01.durationMs = 20000;
        cutMask01.isRepeat = true;
        // Turns from 15 to 0 between (13, 29) and (14, 6), over the same keys where cutShader06
        // fades in and the group holds at getPosY(405). The mirrored cutMaskLtr01 turns from 195
        // to 180, the same motion offset by 180.
        cutMask01.zRotationAtTimeMs = new float[] {
                15f, getDurationMs(0, 0, 13, 29),
                0f, getDurationMs(0, 0, 14, 6)
        };
        // The six shaders are created from 06 down to 01. The lines that follow only set fields on
        // these objects, so their own order does not matter.
        VideoLayer partyShader06 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        VideoLayer partyShader05 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        VideoLayer partyShader04 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        VideoLayer partyShader03 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        VideoLayer partyShader02 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        VideoLayer partyShader01 = addVideoLayer(partyTextLayerGroup.getLayerIndex(), -2);
        partyShader01.solidColorARGB = 0xffff6464;
        partyShader02.solidColorARGB = 0xfffbc451;
        partyShader03.solidColorARGB = 0xfffff35e;
        partyShader04.solidColorARGB = 0xff9aff80;
        partyShader05.solidColorARGB = 0xff00acff;
        partyShader06.solidColorARGB = 0xffd570ff;
        partyShader01.durationMs = 20000;
        partyShader02.durationMs = 20000;
        partyShader03.durationMs = 20000;
        partyShader04.durationMs = 20000;
        partyShader05.durationMs = 20000;
        partyShader06.durationMs = 20000;
        // All six start at 1000 ms, the time at which partyTextLayerGroup's first visible window
        // opens.
        partyShader01.startTimeMs = 1000;
        partyShader02.startTimeMs = 1000;
        partyShader03.startTimeMs = 1000;
        partyShader04.startTimeMs = 1000;
        partyShader05.startTimeMs = 1000;
        partyShader06.startTimeMs = 1000;
        partyShader01.isRepeat = true;
        partyShader02.isRepeat = true;
        partyShader03.isRepeat = true;
        partyShader04.isRepeat = true;
        partyShader05.isRepeat = true;
        partyShader06.isRepeat = true;
        // Each shader holds 1 over a window of five frames and drops to 0 one frame later. 01
        // covers frames 0 to 5, 02 covers 5 to 10, and so on to 06 at (0, 25) to (1, 0), so the
        // colours take turns from 01 to 06.
        partyShader01.alphaAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 0, 0),
                1.0f, getDurationMs(0, 0, 0, 5),
                0f, getDurationMs(0, 0, 0, 6)
        };
        partyShader02.alphaAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 0, 5),
                1.0f, getDurationMs(0, 0, 0, 10),
                0f, getDurationMs(0, 0, 0, 11)
        };
        partyShader03.alphaAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 0, 10),
                1.0f, getDurationMs(0, 0, 0, 15),
                0f, getDurationMs(0, 0, 0, 16)
        };
        partyShader04.alphaAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 0, 15),
                1.0f, getDurationMs(0, 0, 0, 20),
                0f, getDurationMs(0, 0, 0, 21)
        };
        partyShader05.alphaAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 0, 20),
                1.0f, getDurationMs(0, 0, 0, 25),
                0f, getDurationMs(0, 0, 0, 26)
        };
        partyShader06.alphaAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 0, 25),
                1.0f, getDurationMs(0, 0, 1, 0),
                0f, getDurationMs(0, 0, 1, 1)
        };
        // Party mask.
        VideoLayer partyMask = addVideoLayer(partyTextLayerGroup.getLayerIndex(), mWordingMaskPartySrcIndex);
        // This image acts as a mask inside the group and is keyed off right after 3000 ms.
        partyMask.filter = "Layer Mask";
        partyMask.durationMs = 20000;
        partyMask.isRepeat = true;
        // The keys at 3000 and 3001 switch it from full alpha to 0 in one step.
        partyMask.alphaAtTimeMs = new float[] {
                1.0f, 3000,
                0f, 3001
        };
        // Party text.
        VideoLayer partyText = addVideoLayer(partyTextLayerGroup.getLayerIndex(), mWordingFramePartySrcIndex);
        partyText.scaleType = 0;
        partyText.durationMs = 20000;
        partyText.isRepeat = true;
        // Shown only from 2000 to 3000 ms, the same window as backGroudMask.
        partyText.alphaAtTimeMs = new float[] {
                0f, 1999,
                1.0f, 2000,
                1.0f, 3000,
                0f, 3001
        };
        // Cut space layer Group.
        VideoLayer cutSpaceLayerGroup00 = addVideoLayer(0, -1);
        // Mirrors partyTextLayerGroup about the frame centre. It uses the same alpha windows
        // except for 1000 to 3000 ms. Its x goes to getPosX(810) = 0.265625 where the other goes
        // to -0.265625, and its y goes to getPosY(315) = 0.125 and getPosY(243) = 0.325, the
        // negatives of the values for 405 and 477.
        cutSpaceLayerGroup00.durationMs = 20000;
        cutSpaceLayerGroup00.isRepeat = true;
        cutSpaceLayerGroup00.alphaAtTimeMs = new float[] {
                0f, getDurationMs(0, 0, 7, 1) - 1,
                1.0f, getDurationMs(0, 0, 7, 1),
                1.0f, 10000,
                0f, 10001,
                0f, getDurationMs(0, 0, 11, 1) - 1,
                1.0f, getDurationMs(0, 0, 11, 1),
                1.0f, 18000,
                0f, 18001,
        };
        cutSpaceLayerGroup00.xPositionAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 7, 1),
                getPosX(810),getDurationMs(0, 0, 10, 0),
                0, getDurationMs(0, 0, 10, 0) + 1
        };
        cutSpaceLayerGroup00.yPositionAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 11, 1),
                getPosY(315), getDurationMs(0, 0, 13, 29),
                getPosY(315), getDurationMs(0, 0, 14, 6),
                getPosY(243), getDurationMs(0, 0, 18, 0),
                0, getDurationMs(0, 0, 18, 0) + 1
        };
        // This second copy of the user video belongs to the mirrored group.
        addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), mUserVideoSrcIndex);
        VideoLayer cutShaderLtr00 = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -2);
        cutShaderLtr00.solidColorARGB = 0xffffd921;
        cutShaderLtr00.filter = "Color Blend";
        cutShaderLtr00.durationMs = 20000;
        cutShaderLtr00.isRepeat = true;
        cutShaderLtr00.alphaAtTimeMs = partyCutSpace00Alpha;
        VideoLayer partyCutMaskLtr00 = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -1);
        partyCutMaskLtr00.filter = "Clipping Mask";
        partyCutMaskLtr00.durationMs = 20000;
        partyCutMaskLtr00.isRepeat = true;
        partyCutMaskLtr00.alphaAtTimeMs = partyCutSpace00Alpha;
        // getPosX(1110) = 2220 / 1280 - 1 = 0.734375, the opposite of partyCutMask00's -0.734375.
        partyCutMaskLtr00.xPositionAtTimeMs = new float[] {
                getPosX(1110), 0
        };
        VideoLayer clipLayerLtr00 = addVideoLayer(partyCutMaskLtr00.getLayerIndex(), -2);
        clipLayerLtr00.solidColorARGB = 0xff00ff00;
        VideoLayer cutMaskLtr00 = addVideoLayer(partyCutMaskLtr00.getLayerIndex(), mMotionQuadrilateralSrcIndex);
        cutMaskLtr00.scaleType = 3;
        // The 180 rotation mirrors cutMask00, which sets no rotation.
        cutMaskLtr00.zRotationAtTimeMs = new float[] {
                180f, 0f
        };
        // The Ltr shaders repeat the colours and keys of cutShader01 to cutShader06 exactly. A
        // change to one chain needs the same change in the other, or the two halves stop matching.
        VideoLayer cutShader01Ltr = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -2);
        cutShader01Ltr.solidColorARGB = 0xff2bb6f6;
        cutShader01Ltr.filter = "Color Blend";
        cutShader01Ltr.durationMs = 20000;
        cutShader01Ltr.isRepeat = true;
        cutShader01Ltr.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 11, 1) - 1,
                1.0f, getDurationMs(0, 0, 11, 1),
                0, getDurationMs(0, 0, 11, 17),
        };
        VideoLayer cutShader02Ltr = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -2);
        cutShader02Ltr.solidColorARGB = 0xff62e5a8;
        cutShader02Ltr.filter = "Color Blend";
        cutShader02Ltr.durationMs = 20000;
        cutShader02Ltr.isRepeat = true;
        cutShader02Ltr.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 11, 1),
                1.0f, getDurationMs(0, 0, 11, 17),
                0, getDurationMs(0, 0, 12, 4),
        };
        VideoLayer cutShader03Ltr = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -2);
        cutShader03Ltr.solidColorARGB = 0xffecf355;
        cutShader03Ltr.filter = "Color Blend";
        cutShader03Ltr.durationMs = 20000;
        cutShader03Ltr.isRepeat = true;
        cutShader03Ltr.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 11, 17),
                1.0f, getDurationMs(0, 0, 12, 4),
                0, getDurationMs(0, 0, 12, 23),
        };
        VideoLayer cutShader04Ltr = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -2);
        cutShader04Ltr.solidColorARGB = 0xffd96381;
        cutShader04Ltr.filter = "Color Blend";
        cutShader04Ltr.durationMs = 20000;
        cutShader04Ltr.isRepeat = true;
        cutShader04Ltr.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 12, 4),
                1.0f, getDurationMs(0, 0, 12, 23),
                0, getDurationMs(0, 0, 13, 29),
        };
        VideoLayer cutShader05Ltr = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -2);
        cutShader05Ltr.solidColorARGB = 0xff4b3ff6;
        cutShader05Ltr.filter = "Color Blend";
        cutShader05Ltr.durationMs = 20000;
        cutShader05Ltr.isRepeat = true;
        cutShader05Ltr.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 12, 23),
                1.0f, getDurationMs(0, 0, 13, 29),
                0, getDurationMs(0, 0, 14, 6),
        };
        VideoLayer cutShader06Ltr = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -2);
        cutShader06Ltr.solidColorARGB = 0xfff340ff;
        cutShader06Ltr.filter = "Color Blend";
        cutShader06Ltr.durationMs = 20000;
        cutShader06Ltr.isRepeat = true;
        cutShader06Ltr.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 13, 29),
                1.0f, getDurationMs(0, 0, 14, 6),
                1.0f, getDurationMs(0, 0, 18, 0),
                0, getDurationMs(0, 0, 18, 0) + 1
        };
        // Uses partyCutSpace01Alpha and the same filter parameters as partyCutMask01, so both
        // rectangle masks show over the same window.
        VideoLayer partyCutMask00Ltr = addVideoLayer(cutSpaceLayerGroup00.getLayerIndex(), -1);
        partyCutMask00Ltr.filter = "Clipping Mask";
        partyCutMask00Ltr.filterOptionalParameters = new double[] {44, 44, 44};
        partyCutMask00Ltr.durationMs = 20000;
        partyCutMask00Ltr.isRepeat = true;
        partyCutMask00Ltr.alphaAtTimeMs = partyCutSpace01Alpha;
        // getPosY(-35) = 1 + 70 / 720 ≈ 1.097, just above the top edge.
        partyCutMask00Ltr.yPositionAtTimeMs = new float[] {
                getPosY(-35), 0
        };
        VideoLayer clipLayerLtr01 = addVideoLayer(partyCutMask00Ltr.getLayerIndex(), -2);
        clipLayerLtr01.solidColorARGB = 0xff00ff00;
        VideoLayer cutMaskLtr01 = addVideoLayer(partyCutMask00Ltr.getLayerIndex(), mMotionRectangleSrcIndex);
        cutMaskLtr01.scaleType = 3;
        cutMaskLtr01.durationMs = 20000;
        cutMaskLtr01.isRepeat = true;
        // Turns from 195 to 180, mirroring cutMask01's 15 to 0 over the same keys.
        cutMaskLtr01.zRotationAtTimeMs = new float[] {
                195f, getDurationMs(0, 0, 13, 29),
                180f, getDurationMs(0, 0, 14, 6)
        };
        // Face now.
        float[] faceAlpha= new float[] {
                0.0f, 4999,
                1.0f, 5000,
                1.0f, 7000,
                0f, 7001
        };
        // backGroudNow's colour 0x3cfdff2e has alpha byte 0x3c = 60, about 24% opacity, unlike the
        // opaque colours elsewhere in this method.
        VideoLayer FaceNowGroup = addVideoLayer(0, -1);
        VideoLayer backGroudNow = addVideoLayer(FaceNowGroup.getLayerIndex(), -2);
        backGroudNow.solidColorARGB = 0x3cfdff2e;
        FaceNowGroup.durationMs = 20000;
        FaceNowGroup.isRepeat = true;
        // faceAlpha is shared with WordingNow, so the group and that wording appear together from
        // 5000 to 7000 ms.
        FaceNowGroup.alphaAtTimeMs = faceAlpha;
        // Both axes grow from 0.4 to 1.2 by (5, 15). By (7, 0) x falls to 0.2 while y falls only
        // to 0.7, so the group is squashed unevenly while it turns 90 degrees over the same keys.
        FaceNowGroup.xScaleAtTimeMs = new float[]{
                0.4f, getDurationMs(0, 0, 5, 0),
                1.2f, getDurationMs(0, 0, 5, 15),
                0.2f, getDurationMs(0, 0, 7, 0),
        };
        FaceNowGroup.yScaleAtTimeMs = new float[]{
                0.4f, getDurationMs(0, 0, 5, 0),
                1.2f, getDurationMs(0, 0, 5, 15),
                0.7f, getDurationMs(0, 0, 7, 0),
        };
        FaceNowGroup.zRotationAtTimeMs = new float[]{
                0f, getDurationMs(0, 0, 5, 15),
                90f, getDurationMs(0, 0, 7, 0),
        };
        VideoLayer WordingNow = addVideoLayer(0, mWordingNowSrcIndex);
        WordingNow.scaleType = 3;
        WordingNow.durationMs = 20000;
        WordingNow.isRepeat = true;
        WordingNow.alphaAtTimeMs = faceAlpha;
        // Shown from (7, 1) to 8000 ms, as the face group closes.
        VideoLayer WordingGo = addVideoLayer(0, mWordingGoSrcIndex);
        WordingGo.scaleType = 3;
        WordingGo.durationMs = 20000;
        WordingGo.isRepeat = true;
        WordingGo.alphaAtTimeMs = new float[] {
                0.0f, getDurationMs(0, 0, 7, 1) - 1,
                1.0f, getDurationMs(0, 0, 7, 1),
                1.0f, 8000,
                0f, 8001
        };
        //Colorful text.
        VideoLayer WordingColorful = addVideoLayer(0, mWordingColorfulSrcIndex);
        WordingColorful.scaleType = 3;
        WordingColorful.durationMs = 20000;
        WordingColorful.isRepeat = true;
        WordingColorful.isKeepComplete = true;
        // Position, scale and alpha all switch at (10, 21). Before it the image sits at x 0 and
        // getPosY(603) = -0.675 at full size. One millisecond later it moves to getPosX(450) =
        // -0.296875 and getPosY(649) ≈ -0.803, at scale 0.6.
        WordingColorful.xPositionAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 10, 21),
                getPosX(450), getDurationMs(0, 0, 10, 21) + 1,
        };
        WordingColorful.yPositionAtTimeMs = new float[]{
                getPosY(603), getDurationMs(0, 0, 10, 21),
                getPosY(649), getDurationMs(0, 0, 10, 21) + 1,
        };
        WordingColorful.xScaleAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 10, 21),
                0.6f, getDurationMs(0, 0, 10, 21) + 1,
        };
        WordingColorful.yScaleAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 10, 21),
                0.6f, getDurationMs(0, 0, 10, 21) + 1,
        };
        // Two windows: alone from (10, 1) to (10, 10), then again from (10, 21) to (11, 0) in the
        // smaller placement.
        WordingColorful.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 10, 1) - 1,
                1.0f, getDurationMs(0, 0, 10, 1),
                1.0f, getDurationMs(0, 0, 10, 10),
                0f, getDurationMs(0, 0, 10, 10) + 1,
                0.0f, getDurationMs(0, 0, 10, 21) - 1,
                1.0f, getDurationMs(0, 0, 10, 21),
                1.0f, getDurationMs(0, 0, 11, 0),
                0f, getDurationMs(0, 0, 11, 0) + 1,
        };
        VideoLayer WordingLife = addVideoLayer(0, mWordingLifeSrcIndex);
        WordingLife.scaleType = 3;
        WordingLife.durationMs = 20000;
        WordingLife.isRepeat = true;
        WordingLife.isKeepComplete = true;
        // Uses the same y and scale keys as WordingColorful, with x at getPosX(990) = 0.546875, so
        // the two words share one line after (10, 21).
        WordingLife.xPositionAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 10, 21),
                getPosX(990), getDurationMs(0, 0, 10, 21) + 1,
        };
        WordingLife.yPositionAtTimeMs = new float[]{
                getPosY(603), getDurationMs(0, 0, 10, 21),
                getPosY(649), getDurationMs(0, 0, 10, 21) + 1,
        };
        WordingLife.xScaleAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 10, 21),
                0.6f, getDurationMs(0, 0, 10, 21) + 1,
        };
        WordingLife.yScaleAtTimeMs = new float[]{
                1.0f, getDurationMs(0, 0, 10, 21),
                0.6f, getDurationMs(0, 0, 10, 21) + 1,
        };
        // The first window, (10, 11) to (10, 20), follows WordingColorful's, so the words show one
        // after the other before they appear together at (10, 21).
        WordingLife.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 10, 11) - 1,
                1.0f, getDurationMs(0, 0, 10, 11),
                1.0f, getDurationMs(0, 0, 10, 20),
                0f, getDurationMs(0, 0, 10, 20) + 1,
                0.0f, getDurationMs(0, 0, 10, 21) - 1,
                1.0f, getDurationMs(0, 0, 10, 21),
                1.0f, getDurationMs(0, 0, 11, 0),
                0f, getDurationMs(0, 0, 11, 0) + 1,
        };
        VideoLayer WordingColorfulLife = addVideoLayer(0, mWordingColorfulLife15SrcIndex);
        WordingColorfulLife.scaleType = 3;
        WordingColorfulLife.durationMs = 20000;
        WordingColorfulLife.isRepeat = true;
        WordingColorfulLife.isKeepComplete = true;
        // Visible from (11, 1), when the colour chains start, until (14, 0).
        WordingColorfulLife.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 11, 1) - 1,
                1.0f, getDurationMs(0, 0, 11, 1),
                1.0f, getDurationMs(0, 0, 14, 0),
                0f, getDurationMs(0, 0, 14, 0) + 1,
        };
        // Fixed at getPosX(415) = -0.3515625 and getPosY(554) = 1 - 1108 / 720 ≈ -0.539.
        WordingColorfulLife.xPositionAtTimeMs = new float[]{getPosX(415), 0};
        WordingColorfulLife.yPositionAtTimeMs = new float[]{getPosY(554), 0};
        // Grows from 0.8 to 1.0 across its whole visible window on both axes.
        WordingColorfulLife.xScaleAtTimeMs = new float[]{
                0.8f, getDurationMs(0, 0, 11, 1),
                1.0f, getDurationMs(0, 0, 14, 0)
        };
        WordingColorfulLife.yScaleAtTimeMs = new float[]{
                0.8f, getDurationMs(0, 0, 11, 1),
                1.0f, getDurationMs(0, 0, 14, 0)
        };
        // Enjoy text.
        float[] enjoyAlpha00 = new float[] {
                0.0f, getDurationMs(0, 0, 14, 1) - 1,
                1.0f, getDurationMs(0, 0, 14, 1),
                1.0f, getDurationMs(0, 0, 19, 29),
                0f, getDurationMs(0, 0, 19, 29) + 1
        };
        // Jitter offsets of at most 0.03, keyed every three frames from (14, 1). The list starts
        // at 0 and returns to 0 after (19, 29). Since getPosX spreads 1280 px over a span of 2,
        // 0.03 moves the layer 19.2 px sideways, and with getPosY's 720 px it moves 10.8 px
        // vertically.
        float[] enjoyPosit = new float[] {
                0f, getDurationMs(0, 0, 14, 1),
                0.01f, getDurationMs(0, 0, 14, 4),
                -0.01f, getDurationMs(0, 0, 14, 7),
                -0.02f, getDurationMs(0, 0, 14, 10),
                0.01f, getDurationMs(0, 0, 14, 13),
                0.03f, getDurationMs(0, 0, 14, 16),
                -0.02f, getDurationMs(0, 0, 14, 19),
                0.03f, getDurationMs(0, 0, 14, 22),
                0.02f, getDurationMs(0, 0, 14, 25),
                -0.01f, getDurationMs(0, 0, 14, 28),
                -0.03f, getDurationMs(0, 0, 15, 1),
                -0.01f, getDurationMs(0, 0, 15, 4),
                0.01f, getDurationMs(0, 0, 15, 7),
                0.03f, getDurationMs(0, 0, 15, 10),
                0.01f, getDurationMs(0, 0, 15, 13),
                0.03f, getDurationMs(0, 0, 15, 16),
                -0.01f, getDurationMs(0, 0, 15, 19),
                0.02f, getDurationMs(0, 0, 15, 22),
                0.01f, getDurationMs(0, 0, 15, 25),
                0.02f, getDurationMs(0, 0, 15, 28),
                -0.02f, getDurationMs(0, 0, 16, 1),
                0.01f, getDurationMs(0, 0, 16, 4),
                0.02f, getDurationMs(0, 0, 16, 7),
                -0.01f, getDurationMs(0, 0, 16, 10),
                0.01f, getDurationMs(0, 0, 16, 13),
                -0.02f, getDurationMs(0, 0, 16, 16),
                -0.03f, getDurationMs(0, 0, 16, 19),
                0.02f, getDurationMs(0, 0, 16, 22),
                -0.02f, getDurationMs(0, 0, 16, 25),
                0.01f, getDurationMs(0, 0, 16, 28),
                -0.01f, getDurationMs(0, 0, 17, 1),
                0.01f, getDurationMs(0, 0, 17, 4),
                -0.03f, getDurationMs(0, 0, 17, 7),
                -0.01f, getDurationMs(0, 0, 17, 10),
                0.02f, getDurationMs(0, 0, 17, 13),
                0.01f, getDurationMs(0, 0, 17, 16),
                -0.02f, getDurationMs(0, 0, 17, 19),
                0.02f, getDurationMs(0, 0, 17, 22),
                0.01f, getDurationMs(0, 0, 17, 25),
                -0.01f, getDurationMs(0, 0, 17, 28),
                0f, getDurationMs(0, 0, 18, 1),
                0.01f, getDurationMs(0, 0, 18, 4),
                -0.01f, getDurationMs(0, 0, 18, 7),
                -0.02f, getDurationMs(0, 0, 18, 10),
                0.01f, getDurationMs(0, 0, 18, 13),
                0.03f, getDurationMs(0, 0, 18, 16),
                -0.02f, getDurationMs(0, 0, 18, 19),
                0.03f, getDurationMs(0, 0, 18, 22),
                0.02f, getDurationMs(0, 0, 18, 25),
                -0.01f, getDurationMs(0, 0, 18, 28),
                -0.03f, getDurationMs(0, 0, 19, 1),
                -0.01f, getDurationMs(0, 0, 19, 4),
                0.01f, getDurationMs(0, 0, 19, 7),
                0.03f, getDurationMs(0, 0, 19, 10),
                0.01f, getDurationMs(0, 0, 19, 13),
                0.03f, getDurationMs(0, 0, 19, 16),
                -0.01f, getDurationMs(0, 0, 19, 19),
                0.02f, getDurationMs(0, 0, 19, 22),
                0.01f, getDurationMs(0, 0, 19, 25),
                0.02f, getDurationMs(0, 0, 19, 28),
                0f, getDurationMs(0, 0, 19, 29) + 1,
        };
        // A different sequence with the same range and keys, so the outline jitters apart from the
        // fill instead of moving with it.
        float[] enjoyPosit01 = new float[] {
                0f, getDurationMs(0, 0, 14, 1),
                -0.01f, getDurationMs(0, 0, 14, 4),
                -0.02f, getDurationMs(0, 0, 14, 7),
                0.01f, getDurationMs(0, 0, 14, 10),
                0.03f, getDurationMs(0, 0, 14, 13),
                -0.02f, getDurationMs(0, 0, 14, 16),
                0.03f, getDurationMs(0, 0, 14, 19),
                0.02f, getDurationMs(0, 0, 14, 22),
                -0.01f, getDurationMs(0, 0, 14, 25),
                0.01f, getDurationMs(0, 0, 14, 28),
                -0.01f, getDurationMs(0, 0, 15, 1),
                0.01f, getDurationMs(0, 0, 15, 4),
                0.03f, getDurationMs(0, 0, 15, 7),
                0.01f, getDurationMs(0, 0, 15, 10),
                0.03f, getDurationMs(0, 0, 15, 13),
                -0.01f, getDurationMs(0, 0, 15, 16),
                0.02f, getDurationMs(0, 0, 15, 19),
                0.01f, getDurationMs(0, 0, 15, 22),
                0.02f, getDurationMs(0, 0, 15, 25),
                -0.03f, getDurationMs(0, 0, 15, 28),
                0.01f, getDurationMs(0, 0, 16, 1),
                0.02f, getDurationMs(0, 0, 16, 4),
                -0.01f, getDurationMs(0, 0, 16, 7),
                0.01f, getDurationMs(0, 0, 16, 10),
                -0.02f, getDurationMs(0, 0, 16, 13),
                -0.03f, getDurationMs(0, 0, 16, 16),
                0.02f, getDurationMs(0, 0, 16, 19),
                -0.02f, getDurationMs(0, 0, 16, 22),
                0.01f, getDurationMs(0, 0, 16, 25),
                -0.02f, getDurationMs(0, 0, 16, 28),
                0.01f, getDurationMs(0, 0, 17, 1),
                -0.03f, getDurationMs(0, 0, 17, 4),
                -0.01f, getDurationMs(0, 0, 17, 7),
                0.02f, getDurationMs(0, 0, 17, 10),
                0.01f, getDurationMs(0, 0, 17, 13),
                -0.02f, getDurationMs(0, 0, 17, 16),
                0.02f, getDurationMs(0, 0, 17, 19),
                0.01f, getDurationMs(0, 0, 17, 22),
                -0.01f, getDurationMs(0, 0, 17, 25),
                -0.01f, getDurationMs(0, 0, 17, 28),
                0f, getDurationMs(0, 0, 18, 1),
                -0.01f, getDurationMs(0, 0, 18, 4),
                -0.02f, getDurationMs(0, 0, 18, 7),
                0.01f, getDurationMs(0, 0, 18, 10),
                0.03f, getDurationMs(0, 0, 18, 13),
                -0.02f, getDurationMs(0, 0, 18, 16),
                0.03f, getDurationMs(0, 0, 18, 19),
                0.02f, getDurationMs(0, 0, 18, 22),
                -0.01f, getDurationMs(0, 0, 18, 25),
                0.01f, getDurationMs(0, 0, 18, 28),
                -0.01f, getDurationMs(0, 0, 19, 1),
                0.01f, getDurationMs(0, 0, 19, 4),
                0.03f, getDurationMs(0, 0, 19, 7),
                0.01f, getDurationMs(0, 0, 19, 10),
                0.03f, getDurationMs(0, 0, 19, 13),
                -0.01f, getDurationMs(0, 0, 19, 16),
                0.02f, getDurationMs(0, 0, 19, 19),
                0.01f, getDurationMs(0, 0, 19, 22),
                0.02f, getDurationMs(0, 0, 19, 25),
                -0.03f, getDurationMs(0, 0, 19, 28),
                0f, getDurationMs(0, 0, 19, 29) + 1,
        };
        VideoLayer WordingEnjoy = addVideoLayer(0, mWordingEnjoySrcIndex);
        WordingEnjoy.scaleType = 3;
        WordingEnjoy.filter = "Add Blend";
        WordingEnjoy.durationMs = 20000;
        WordingEnjoy.isRepeat = true;
        // enjoyAlpha00 is shared with WordingEnjoyOutline, so fill and outline are both visible
        // from (14, 1) to (19, 29).
        WordingEnjoy.alphaAtTimeMs = enjoyAlpha00;
        WordingEnjoy.xPositionAtTimeMs = enjoyPosit;
        // The same array drives x and y, so each offset moves the text diagonally by equal amounts
        // in position units.
        WordingEnjoy.yPositionAtTimeMs = enjoyPosit;
        VideoLayer WordingEnjoyOutline = addVideoLayer(0, mWordingEnjoyOutlineSrcIndex);
        WordingEnjoyOutline.scaleType = 3;
        WordingEnjoyOutline.durationMs = 20000;
        WordingEnjoyOutline.isRepeat = true;
        WordingEnjoyOutline.alphaAtTimeMs = enjoyAlpha00;
        // The outline uses enjoyPosit01 rather than enjoyPosit, which shifts it against the fill.
        WordingEnjoyOutline.xPositionAtTimeMs = enjoyPosit01;
        WordingEnjoyOutline.yPositionAtTimeMs = enjoyPosit01;
        // ASUS logo
        VideoLayer asus = addVideoLayer(0, -3);
        // 3000 ms with no repeat, the same length as getThemeFrameUs's 3000000 microseconds.
        asus.durationMs = 3000;
        // A constant scale of 2.0 on both axes.
        asus.xScaleAtTimeMs = new float[] {
                2.0f, 0,
        };
        asus.yScaleAtTimeMs = new float[] {
                2.0f, 0,
        };
        // getPosX(1050) = 0.640625 and getPosY(680) = 1 - 1360 / 720 ≈ -0.889, toward the lower
        // right.
        asus.xPositionAtTimeMs = new float[] {
                getPosX(1050), 0,
        };
        asus.yPositionAtTimeMs = new float[] {
                getPosY(680), 0,
        };
        // Fades from 0 to 1 over the first 1000 ms of the layer's time.
        asus.alphaAtTimeMs = new float[]{
                0, 0,
                1.0f, 1000,
        };
        // ASUS slogan
        VideoLayer sloganlayer = addVideoLayer(0, -4);
        // Same 3000 ms length and no repeat as the layer above.
        sloganlayer.durationMs = 3000;
        // getPosX(342) = -0.465625 and getPosY(675) = -0.875, toward the lower left.
        sloganlayer.xPositionAtTimeMs = new float[] {
                getPosX(342), 0,
        };
        sloganlayer.yPositionAtTimeMs = new float[] {
                getPosY(675), 0,
        };
        // The same fade-in as the layer above, so both reach full alpha together at 1000 ms.
        sloganlayer.alphaAtTimeMs = new float[]{
                0, 0,
                1.0f, 1000,
        };
    }

    @Override
    protected void initVideoTransOver() {
        // Defers entirely to VideoShow's transition setup.
        super.initVideoTransOver();
    }

    @Override
    public int getThemeFrameUs() {
        // 3000000 microseconds is 3000 ms, the length of the two layers at the end of
        // initVideoLayer and the time at which several early alpha windows close.
        return 3000000;
    }

    /**
     * Maps a pixel x on a 1280-wide frame to the -1 to 1 range: 0 px gives -1, 640 gives 0 and
     * 1280 gives 1. Input outside 0 to 1280 passes through unclamped, so 1300 gives 1.03125.
     */
    private float getPosX(float px) {
        return px * 2 / 1280f - 1;
    }

    /**
     * Maps a pixel y on a 720-high frame and flips it, so 0 px gives 1, 360 gives 0 and 720 gives
     * -1. Values outside the frame pass through unclamped, as with -35 giving about 1.097.
     */
    private float getPosY(float py) {
        return 1 - py * 2 / 720f;
    }
}
