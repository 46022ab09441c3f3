/*
 * Composes a fixed video theme: the user's clip is shown through animated shape masks, followed by
 * overlays, a title and a closing logo and slogan. The constructor sets cut durations and a
 * thumbnail, then calls init(). initSrcTexture registers each video and image source and stores
 * the returned index in a field. initVideoLayer later reads those fields to build a tree of
 * layers, so the sources must be registered first. Children are nested by passing a parent's
 * getLayerIndex() to addVideoLayer, and alpha, scale and position are keyframe arrays that
 * alternate a value and a time, mostly on a repeating 10000 ms span.
 */
package com.teltario.microfilm.script.video;

import android.content.Context;

import com.teltario.microfilm.R;

public class Sports extends VideoShow {
    /**
     * Each index field holds the value returned when its source is registered in initSrcTexture,
     * and only initVideoLayer reads it; until initSrcTexture runs, every one is still the int
     * default 0.
     */
    private int mFrontAnimationSrcIndex;
    private int mUserVideoSrcIndex;
    private int mTitleSrcIndex;
    private int mS_1_SrcIndex;
    private int mS_1_2_SrcIndex;
    private int mS_2_SrcIndex;
    private int mS_3_1_SrcIndex;
    private int mS_3_2_SrcIndex;
    private int mS_3_3_SrcIndex;
    private int mS_45_SrcIndex;
    private int mS_6_SrcIndex;
    private int mS_8_SrcIndex;
    private int mS_9_SrcIndex;

    /**
     * The zero cut durations, the logo colour type and the drawable thumbnail are all assigned
     * before init() is called, so they are already set while init() runs.
     */
    public Sports(Context context) {
        super(context, 700010003L);

        mSelfStartCutDurationMs = 0;
        mSelfEndCutDurationMs = 0;
        mAsusLogoColorType = 1;

        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = R.drawable.video_show_icon_sports;

        init();
    }

    @Override
    public void initSrcTexture() {
        // Every asset path below is this prefix plus a file name, so the folder is named in one
        // place.
        String framePath = "VIde0-ShOW/sports/";

        // The user video source is registered first, and four layers in initVideoLayer reuse its
        // index: the base layer, the zoomed copies under both input groups and the copy under the
        // saturation layer.
        mUserVideoSrcIndex = addVideoSrcTexture(0, "user video path", 0, 0, 0, false, true, false, 0);
        mFrontAnimationSrcIndex = addVideoSrcTexture(101, framePath + "front_animation.mp4", 0, 10000, 0, true, false, false, 0);
        mTitleSrcIndex = addVideoSrcTexture(102, framePath + "title.mp4", 0, 0, 0, true, false, true, 30000 - getDurationMs(0, 0, 0, 101));

        // Image ids run from 103 to 112 in registration order. The s06 and s09 shapes are
        // registered once here and then reused by three and two mask layers.
        mS_1_SrcIndex = addImgSrcTexture(103, framePath + "s01_1shape.webp");
        mS_1_2_SrcIndex = addImgSrcTexture(104, framePath + "s01_2shape.webp");
        mS_2_SrcIndex = addImgSrcTexture(105, framePath + "s02shape.webp");
        mS_3_1_SrcIndex = addImgSrcTexture(106, framePath + "s03_1shape.webp");
        mS_3_2_SrcIndex = addImgSrcTexture(107, framePath + "s03_2shape.webp");
        mS_3_3_SrcIndex = addImgSrcTexture(108, framePath + "s03_3shape.webp");
        mS_6_SrcIndex = addImgSrcTexture(109, framePath + "s06_1_shape.webp");
        mS_8_SrcIndex = addImgSrcTexture(110, framePath + "s08_shape.webp");
        mS_9_SrcIndex = addImgSrcTexture(111, framePath + "s09_1shape.webp");
        mS_45_SrcIndex = addImgSrcTexture(112, framePath + "s045_shape.webp");
    }

    @Override
    public void initUserVideoBackgroundLayer() {
        super.initUserVideoBackgroundLayer();
    }

    @Override
    public void initVideoLayer() {
        // The first top-level layer is the unmodified user video, added under parent 0 before any
        // group.
        addVideoLayer(0, mUserVideoSrcIndex);

        // input 1
        float s2AlphaTime[] = new float[]{
                1.0f, 0,
                1.0f, getDurationMs(0, 0, 2, 0),
                0.0f, getDurationMs(0, 0, 2, 0) + 1,
                0.0f, getDurationMs(0, 0, 3, 0) - 1,

                1.0f, getDurationMs(0, 0, 3, 0),
                1.0f, getDurationMs(0, 0, 4, 20),
                0.0f, getDurationMs(0, 0, 4, 20) + 1,
                0.0f, getDurationMs(0, 0, 6, 0) - 1,

                1.0f, getDurationMs(0, 0, 6, 0),
                1.0f, getDurationMs(0, 0, 6, 29),
                0.0f, getDurationMs(0, 0, 6, 29) + 1,
                0.0f, getDurationMs(0, 0, 8, 0) - 1,

                1.0f, getDurationMs(0, 0, 8, 0),
                1.0f, getDurationMs(0, 0, 8, 29),
                0.0f, getDurationMs(0, 0, 8, 29) + 1
        };

        // This group has no source (-1); its children are a zoomed user video, a saturation layer
        // and a clipping group. Times are written here as the last two getDurationMs arguments,
        // e.g. (4,20). s2AlphaTime keeps the group on from 0 to (2,0), from (3,0) to (4,20), from
        // (6,0) to (6,29) and from (8,0) to (8,29). Each switch puts two keyframes 1 ms apart, so
        // a change spans a single millisecond.
        VideoLayer inputLayer = addVideoLayer(0, -1);
        inputLayer.isRepeat = true;
        // Most layers pair durationMs 10000 with isRepeat, so their keyframes are written against
        // one repeating 10000 ms span.
        inputLayer.durationMs = 10000;
        inputLayer.alphaAtTimeMs = s2AlphaTime;

        // input 2
        float s1ScaleTime1[] = new float[]{
                1.15f, getDurationMs(0, 0, 0, 0),
                1.15f, getDurationMs(0, 0, 4, 00) - 1,
                1.00f, getDurationMs(0, 0, 4, 00),
                1.60f, getDurationMs(0, 0, 4, 14),
                1.60f, getDurationMs(0, 0, 4, 17),
                1.00f, getDurationMs(0, 0, 4, 20),
                1.00f, getDurationMs(0, 0, 6, 00) - 1,
                1.15f, getDurationMs(0, 0, 6, 0)
        };

        // s1ScaleTime1 holds 1.15 until just before (4,0), drops to 1.00, zooms to 1.60 by (4,14),
        // holds until (4,17), returns to 1.00 at (4,20) and goes back to 1.15 at (6,0).
        VideoLayer s2TempLayer = addVideoLayer(inputLayer.getLayerIndex(), mUserVideoSrcIndex);
        s2TempLayer.durationMs = 10000;
        s2TempLayer.isRepeat = true;
        // One array drives both x and y, so the zoom stays uniform. lightLayer is given the same
        // array below.
        s2TempLayer.xScaleAtTimeMs = s1ScaleTime1;
        s2TempLayer.yScaleAtTimeMs = s1ScaleTime1;


        // The saturation group holds a second copy of the user video. It is visible only from
        // (8,0) to (8,29), the last window of s2AlphaTime, and it uses the same zoom array as
        // s2TempLayer so the two copies line up.
        VideoLayer lightLayer = addVideoLayer(inputLayer.getLayerIndex(), -1);
        lightLayer.filter = "Saturation";
        lightLayer.filterOptionalParameters = new double[]{0.7f};
        lightLayer.isRepeat = true;
        lightLayer.durationMs = 10000;
        lightLayer.xScaleAtTimeMs = s1ScaleTime1;
        lightLayer.yScaleAtTimeMs = s1ScaleTime1;
        lightLayer.alphaAtTimeMs = new float[]{
                0.f, getDurationMs(0, 0, 8, 0) - 1,
                1.f, getDurationMs(0, 0, 8, 0),
                1.f, getDurationMs(0, 0, 8, 29),
                0.f, getDurationMs(0, 0, 8, 29) + 1
        };
        addVideoLayer(lightLayer.getLayerIndex(), mUserVideoSrcIndex);

        // The Clipping Mask group gets a solid-colour layer as its first child, then every
        // shape-image layer added with its index. Each shape's alpha window falls inside one of
        // the group's own windows: the s01 shapes before (2,0), s03 in (3,0)–(3,29), s045 in
        // (4,0)–(4,20), s06 in (6,0)–(6,28) and s08 in (8,0)–(8,29).
        VideoLayer redCutLayer = addVideoLayer(inputLayer.getLayerIndex(), -1);
        redCutLayer.filter = "Clipping Mask";
        redCutLayer.durationMs = 10000;
        redCutLayer.isRepeat = true;
        // This is the same array object held by inputLayer, so a change to s2AlphaTime moves both
        // layers' windows together.
        redCutLayer.alphaAtTimeMs = s2AlphaTime;
        // The two -2 layers are the only ones given solidColorARGB; 0xFF00FF00 read as ARGB is
        // opaque green. This child sets no duration or keyframes of its own.
        VideoLayer redColorS2 = addVideoLayer(redCutLayer.getLayerIndex(), -2);
        redColorS2.solidColorARGB = 0xFF00FF00;


        // The first s01 shape jumps back and forth 25 px on each axis between (191, 567) and (216,
        // 542) until (2,0). For example, getPosX(191) = 382/1280 − 1 ≈ −0.702 and getPosY(567) = 1
        // − 1134/720 = −0.575.
        VideoLayer ratioTypeCenterCutS1 = addVideoLayer(redCutLayer.getLayerIndex(), mS_1_SrcIndex);
        ratioTypeCenterCutS1.scaleType = 3;
        ratioTypeCenterCutS1.durationMs = 10000;
        ratioTypeCenterCutS1.isRepeat = true;
        ratioTypeCenterCutS1.xPositionAtTimeMs = new float[]{
                getPosX(191f), getDurationMs(0, 0, 0, 0),
                getPosX(216f), getDurationMs(0, 0, 0, 7),
                getPosX(191f), getDurationMs(0, 0, 0, 15),
                getPosX(216f), getDurationMs(0, 0, 0, 23),
                getPosX(191f), getDurationMs(0, 0, 1, 01),
                getPosX(216f), getDurationMs(0, 0, 1, 9),
                getPosX(191f), getDurationMs(0, 0, 1, 16),
                getPosX(216f), getDurationMs(0, 0, 1, 23),
                getPosX(191f), getDurationMs(0, 0, 2, 00)

        };
        ratioTypeCenterCutS1.yPositionAtTimeMs = new float[]{
                getPosY(567f), getDurationMs(0, 0, 0, 0),
                getPosY(542f), getDurationMs(0, 0, 0, 7),
                getPosY(567f), getDurationMs(0, 0, 0, 15),
                getPosY(542f), getDurationMs(0, 0, 0, 23),
                getPosY(567f), getDurationMs(0, 0, 1, 01),
                getPosY(542f), getDurationMs(0, 0, 1, 9),
                getPosY(567f), getDurationMs(0, 0, 1, 16),
                getPosY(542f), getDurationMs(0, 0, 1, 23),
                getPosY(567f), getDurationMs(0, 0, 2, 00)
        };
        // This shape mirrors the first one: x moves left from 1141 to 1116 while y moves down from
        // 171 to 196 at the same keyframe times, so the two shapes move in opposite directions in
        // step.
        VideoLayer ratioTypeCenterCutS2 = addVideoLayer(redCutLayer.getLayerIndex(), mS_1_2_SrcIndex);
        ratioTypeCenterCutS2.scaleType = 3;
        ratioTypeCenterCutS2.durationMs = 10000;
        ratioTypeCenterCutS2.isRepeat = true;
        ratioTypeCenterCutS2.xPositionAtTimeMs = new float[]{
                getPosX(1141f), getDurationMs(0, 0, 0, 0),
                getPosX(1116f), getDurationMs(0, 0, 0, 7),
                getPosX(1141f), getDurationMs(0, 0, 0, 15),
                getPosX(1116f), getDurationMs(0, 0, 0, 23),
                getPosX(1141f), getDurationMs(0, 0, 1, 01),
                getPosX(1116f), getDurationMs(0, 0, 1, 9),
                getPosX(1141f), getDurationMs(0, 0, 1, 16),
                getPosX(1116f), getDurationMs(0, 0, 1, 23),
                getPosX(1141f), getDurationMs(0, 0, 2, 00)

        };
        ratioTypeCenterCutS2.yPositionAtTimeMs = new float[]{
                getPosY(171f), getDurationMs(0, 0, 0, 0),
                getPosY(196f), getDurationMs(0, 0, 0, 7),
                getPosY(171f), getDurationMs(0, 0, 0, 15),
                getPosY(196f), getDurationMs(0, 0, 0, 23),
                getPosY(171f), getDurationMs(0, 0, 1, 01),
                getPosY(196f), getDurationMs(0, 0, 1, 9),
                getPosY(171f), getDurationMs(0, 0, 1, 16),
                getPosY(196f), getDurationMs(0, 0, 1, 23),
                getPosY(171f), getDurationMs(0, 0, 2, 00)
        };
        // input 3
        float s1AlphaTime[] = new float[]{
                1.0f, getDurationMs(0, 0, 2, 0),
                0.0f, getDurationMs(0, 0, 2, 0) + 1
        };
        // Both s01 layers hold one shared array that is fully visible at (2,0) and off 1 ms later,
        // so editing it changes both.
        ratioTypeCenterCutS1.alphaAtTimeMs = s1AlphaTime;
        ratioTypeCenterCutS2.alphaAtTimeMs = s1AlphaTime;


        // Three s03 shapes slide right between (3,0) and (3,29): 454→509, 1114→1130 and 330→365.
        // They fade in at staggered starts of (3,0), (3,5) and (3,10) and all switch off 1 ms
        // after (3,29).
        VideoLayer s3CutMask1 = addVideoLayer(redCutLayer.getLayerIndex(), mS_3_1_SrcIndex);
        VideoLayer s3CutMask2 = addVideoLayer(redCutLayer.getLayerIndex(), mS_3_2_SrcIndex);
        VideoLayer s3CutMask3 = addVideoLayer(redCutLayer.getLayerIndex(), mS_3_3_SrcIndex);

        s3CutMask1.scaleType = 3;
        s3CutMask1.durationMs = 10000;
        s3CutMask1.isRepeat = true;
        s3CutMask1.xPositionAtTimeMs = new float[]{
                getPosX(454f), getDurationMs(0, 0, 3, 0),
                getPosX(509f), getDurationMs(0, 0, 3, 29)
        };
        // There is a single y keyframe: 359 maps to 1 − 718/720 ≈ 0.003, just above the centre
        // line.
        s3CutMask1.yPositionAtTimeMs = new float[]{
                getPosY(359f), getDurationMs(0, 0, 3, 0)
        };

        s3CutMask2.scaleType = 3;
        s3CutMask2.durationMs = 10000;
        s3CutMask2.isRepeat = true;
        s3CutMask2.xPositionAtTimeMs = new float[]{
                getPosX(1114f), getDurationMs(0, 0, 3, 0),
                getPosX(1130f), getDurationMs(0, 0, 3, 29)
        };

        s3CutMask3.scaleType = 3;
        s3CutMask3.durationMs = 10000;
        s3CutMask3.isRepeat = true;
        s3CutMask3.xPositionAtTimeMs = new float[]{
                getPosX(330f), getDurationMs(0, 0, 3, 0),
                getPosX(365f), getDurationMs(0, 0, 3, 29)
        };
        // y 165 maps to 1 − 330/720 ≈ 0.542, in the upper part of the frame.
        s3CutMask3.yPositionAtTimeMs = new float[]{
                getPosY(165f), getDurationMs(0, 0, 3, 0)
        };
        s3CutMask1.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 3, 0) - 1,
                1.0f, getDurationMs(0, 0, 3, 0),
                1.0f, getDurationMs(0, 0, 3, 29),
                0.0f, getDurationMs(0, 0, 3, 29) + 1
        };
        s3CutMask2.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 3, 05) - 1,
                1.0f, getDurationMs(0, 0, 3, 05),
                1.0f, getDurationMs(0, 0, 3, 29),
                0.0f, getDurationMs(0, 0, 3, 29) + 1
        };
        s3CutMask3.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 3, 10) - 1,
                1.0f, getDurationMs(0, 0, 3, 10),
                1.0f, getDurationMs(0, 0, 3, 29),
                0.0f, getDurationMs(0, 0, 3, 29) + 1
        };
        // input 4,5
        VideoLayer s45CutMask = addVideoLayer(redCutLayer.getLayerIndex(), mS_45_SrcIndex);
        // The s045 zoom keyframes copy the (4,0)–(4,20) part of s1ScaleTime1, so this mask grows
        // to 1.60 together with the video it clips. It is visible only inside that window.
        s45CutMask.scaleType = 3;
        s45CutMask.durationMs = 10000;
        s45CutMask.isRepeat = true;
        s45CutMask.xScaleAtTimeMs =
                new float[]{
                        1.00f, getDurationMs(0, 0, 4, 00),
                        1.60f, getDurationMs(0, 0, 4, 14),
                        1.60f, getDurationMs(0, 0, 4, 17),
                        1.00f, getDurationMs(0, 0, 4, 20)
                };
        s45CutMask.yScaleAtTimeMs =
                new float[]{
                        1.00f, getDurationMs(0, 0, 4, 00),
                        1.60f, getDurationMs(0, 0, 4, 14),
                        1.60f, getDurationMs(0, 0, 4, 17),
                        1.00f, getDurationMs(0, 0, 4, 20)
                };
        s45CutMask.alphaAtTimeMs = new float[]{
                0.f, getDurationMs(0, 0, 4, 00) - 1,
                1.f, getDurationMs(0, 0, 4, 00),
                1.f, getDurationMs(0, 0, 4, 20),
                0.f, getDurationMs(0, 0, 4, 20) + 1
        };
        // input 6
        VideoLayer s6CutMask1 = addVideoLayer(redCutLayer.getLayerIndex(), mS_6_SrcIndex);
        // All three s06 layers reuse one image source. The first and third start at x 275 and 997
        // and converge on x 640, which getPosX maps to 2·640/1280 − 1 = 0, the centre, by (6,15).
        VideoLayer s6CutMask2 = addVideoLayer(redCutLayer.getLayerIndex(), mS_6_SrcIndex);
        VideoLayer s6CutMask3 = addVideoLayer(redCutLayer.getLayerIndex(), mS_6_SrcIndex);

        s6CutMask1.scaleType = 3;
        s6CutMask1.durationMs = 10000;
        s6CutMask1.isRepeat = true;
        s6CutMask1.xPositionAtTimeMs = new float[]{
                getPosX(275f), getDurationMs(0, 0, 6, 0),
                getPosX(640f), getDurationMs(0, 0, 6, 15)
        };
        s6CutMask1.yPositionAtTimeMs = new float[]{
                getPosY(335f), getDurationMs(0, 0, 6, 0)
        };
        // From (6,15), once it has reached the centre, this layer pulses to 1.10 twice and settles
        // back at 1.00 by (6,28).
        s6CutMask1.xScaleAtTimeMs = new float[]{
                1.00f, getDurationMs(0, 0, 6, 15),
                1.10f, getDurationMs(0, 0, 6, 19),
                1.00f, getDurationMs(0, 0, 6, 22),
                1.10f, getDurationMs(0, 0, 6, 25),
                1.00f, getDurationMs(0, 0, 6, 28)
        };
        s6CutMask1.yScaleAtTimeMs = new float[]{
                1.00f, getDurationMs(0, 0, 6, 15),
                1.10f, getDurationMs(0, 0, 6, 19),
                1.00f, getDurationMs(0, 0, 6, 22),
                1.10f, getDurationMs(0, 0, 6, 25),
                1.00f, getDurationMs(0, 0, 6, 28)
        };
        s6CutMask2.scaleType = 3;
        s6CutMask2.durationMs = 10000;
        s6CutMask2.isRepeat = true;
        s6CutMask2.yPositionAtTimeMs = new float[]{
                getPosY(335f), getDurationMs(0, 0, 6, 0)
        };

        s6CutMask3.scaleType = 3;
        s6CutMask3.durationMs = 10000;
        s6CutMask3.isRepeat = true;
        s6CutMask3.xPositionAtTimeMs = new float[]{
                getPosX(997f), getDurationMs(0, 0, 6, 0),
                getPosX(640f), getDurationMs(0, 0, 6, 15)
        };
        s6CutMask3.yPositionAtTimeMs = new float[]{
                getPosY(335f), getDurationMs(0, 0, 6, 0)
        };
        s6CutMask1.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 6, 0) - 1,
                1.0f, getDurationMs(0, 0, 6, 0),
                1.0f, getDurationMs(0, 0, 6, 28),
                0.0f, getDurationMs(0, 0, 6, 28) + 1
        };
        // The second and third copies switch off 1 ms after (6,15), the moment the moving ones
        // reach x 640, so s6CutMask1 pulses alone until (6,28).
        s6CutMask2.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 6, 0) - 1,
                1.0f, getDurationMs(0, 0, 6, 0),
                1.0f, getDurationMs(0, 0, 6, 15),
                0.0f, getDurationMs(0, 0, 6, 15) + 1
        };
        s6CutMask3.alphaAtTimeMs = new float[]{
                0.0f, getDurationMs(0, 0, 6, 0) - 1,
                1.0f, getDurationMs(0, 0, 6, 0),
                1.0f, getDurationMs(0, 0, 6, 15),
                0.0f, getDurationMs(0, 0, 6, 15) + 1
        };

        // input 8
        VideoLayer s8CutMask = addVideoLayer(redCutLayer.getLayerIndex(), mS_8_SrcIndex);
        // The s08 shape has no position or scale keyframes, only the (8,0)–(8,29) window. That
        // window matches lightLayer's.
        s8CutMask.scaleType = 3;
        s8CutMask.durationMs = 10000;
        s8CutMask.isRepeat = true;
        s8CutMask.alphaAtTimeMs = new float[]{
                0.f, getDurationMs(0, 0, 8, 0) - 1,
                1.f, getDurationMs(0, 0, 8, 0),
                1.f, getDurationMs(0, 0, 8, 29),
                0.f, getDurationMs(0, 0, 8, 29) + 1
        };


        // s7AlphaTime opens windows at (2,0)–(2,29), (7,0)+1–(7,29) and (9,0)+1–(9,29), between
        // the windows of s2AlphaTime, so the two input groups take turns. The trailing comma after
        // the last pair is legal Java and adds no element.
        float s7AlphaTime[] = new float[]{
                0.0f, 0,
                0.0f, getDurationMs(0, 0, 2, 0) - 1,
                1.0f, getDurationMs(0, 0, 2, 0),
                1.0f, getDurationMs(0, 0, 2, 29),
                0.0f, getDurationMs(0, 0, 2, 29) + 1,
                0.0f, getDurationMs(0, 0, 7, 0) - 1,

                1.0f, getDurationMs(0, 0, 7, 00) + 1,
                1.0f, getDurationMs(0, 0, 7, 29),
                0.0f, getDurationMs(0, 0, 7, 29) + 1,
                0.0f, getDurationMs(0, 0, 9, 0) - 1,

                1.0f, getDurationMs(0, 0, 9, 00) + 1,
                1.0f, getDurationMs(0, 0, 9, 29),
                0.0f, getDurationMs(0, 0, 9, 29) + 1,
        };

        // This second top-level group applies the Gray filter to its own zoomed user video and
        // clipping group. Its windows come from s7AlphaTime, which redCutLayer2 shares as the same
        // array.
        VideoLayer inputLayer2 = addVideoLayer(0, -1);
        inputLayer2.filter = "Gray";
        inputLayer2.isRepeat = true;
        inputLayer2.durationMs = 10000;
        inputLayer2.alphaAtTimeMs = s7AlphaTime;
        // input 9
        float s7ScaleTime1[] = new float[]{
                1.15f, getDurationMs(0, 0, 2, 0),
                1.15f, getDurationMs(0, 0, 7, 0) - 1,
                0.15f, getDurationMs(0, 0, 7, 00),
                1.00f, getDurationMs(0, 0, 7, 29),
                1.00f, getDurationMs(0, 0, 9, 0) - 1,
                1.10f, getDurationMs(0, 0, 9, 0)
        };
        // The x array (s7ScaleTime1) and the y array (s7ScaleTime2) differ only at (7,0), 0.15
        // versus 0.26. These are the start scales of s7CutRect, and both arrays reach 1.00 at
        // (7,29), so the video grows with that rectangle. Outside step 7 the scale is 1.15 from
        // (2,0) and 1.10 from (9,0).
        float s7ScaleTime2[] = new float[]{
                1.15f, getDurationMs(0, 0, 2, 0),
                1.15f, getDurationMs(0, 0, 7, 0) - 1,
                0.26f, getDurationMs(0, 0, 7, 00),
                1.00f, getDurationMs(0, 0, 7, 29),
                1.00f, getDurationMs(0, 0, 9, 0) - 1,
                1.10f, getDurationMs(0, 0, 9, 0)
        };
        VideoLayer s7TempLayer = addVideoLayer(inputLayer2.getLayerIndex(), mUserVideoSrcIndex);
        s7TempLayer.durationMs = 10000;
        s7TempLayer.isRepeat = true;
        s7TempLayer.xScaleAtTimeMs = s7ScaleTime1;
        s7TempLayer.yScaleAtTimeMs = s7ScaleTime2;

        // This clipping group is built like redCutLayer: an opaque green solid-colour child first,
        // then the masks whose windows sit at (2,·), (7,·) and (9,·).
        VideoLayer redCutLayer2 = addVideoLayer(inputLayer2.getLayerIndex(), -1);
        redCutLayer2.filter = "Clipping Mask";
        redCutLayer2.durationMs = 10000;
        redCutLayer2.isRepeat = true;
        redCutLayer2.alphaAtTimeMs = s7AlphaTime;
        VideoLayer maskColor = addVideoLayer(redCutLayer2.getLayerIndex(), -2);
        maskColor.solidColorARGB = 0xFF00FF00;


        VideoLayer s2CutMask = addVideoLayer(redCutLayer2.getLayerIndex(), mS_2_SrcIndex);
        s2CutMask.scaleType = 3;
        s2CutMask.durationMs = 10000;
        s2CutMask.isRepeat = true;
        s2CutMask.alphaAtTimeMs = new float[]{
                0.f, getDurationMs(0, 0, 2, 0) - 1,
                1.f, getDurationMs(0, 0, 2, 0),
                1.f, getDurationMs(0, 0, 2, 29),
                0.f, getDurationMs(0, 0, 2, 29) + 1
        };
        // The s02 shape sweeps across the frame and out: x goes 0 → 1440 by (2,15), then → −150 by
        // (2,29). getPosX(1440) = 2880/1280 − 1 = 1.25 and getPosX(−150) ≈ −1.234, both outside
        // the −1..1 range.
        s2CutMask.xPositionAtTimeMs = new float[]{
                getPosX(0.f), getDurationMs(0, 0, 2, 0),
                getPosX(1440f), getDurationMs(0, 0, 2, 15),
                getPosX(-150f), getDurationMs(0, 0, 2, 29)
        };

        // This mask is a solid white rectangle (0xFFFFFFFF) rather than an image. Its alpha is on
        // from exactly (7,0), while the enclosing group turns on 1 ms later.
        VideoLayer s7CutRect = addVideoLayer(redCutLayer2.getLayerIndex(), -2);
        s7CutRect.solidColorARGB = 0xFFFFFFFF;
        s7CutRect.durationMs = 10000;
        s7CutRect.isRepeat = true;
        s7CutRect.xScaleAtTimeMs = new float[]{
                0.15f, getDurationMs(0, 0, 7, 00),
                1.00f, getDurationMs(0, 0, 7, 29)
        };
        s7CutRect.yScaleAtTimeMs = new float[]{
                0.26f, getDurationMs(0, 0, 7, 00),
                1.00f, getDurationMs(0, 0, 7, 29)
        };
        s7CutRect.alphaAtTimeMs = new float[]{
                0.f, getDurationMs(0, 0, 7, 00) - 1,
                1.f, getDurationMs(0, 0, 7, 00),
                1.f, getDurationMs(0, 0, 7, 29),
                0.f, getDurationMs(0, 0, 7, 29) + 1
        };

        // Two copies of the s09 shape split apart from (9,21). The first drifts right from 510 to
        // 530 and then leaves left to −135 (≈ −1.211). The second drifts left from 732 to 712 and
        // then leaves right to 1430 (≈ 1.234).
        VideoLayer s9CutRect1 = addVideoLayer(redCutLayer2.getLayerIndex(), mS_9_SrcIndex);
        VideoLayer s9CutRect2 = addVideoLayer(redCutLayer2.getLayerIndex(), mS_9_SrcIndex);

        s9CutRect1.scaleType = 3;
        s9CutRect1.durationMs = 10000;
        s9CutRect1.isRepeat = true;
        s9CutRect1.xPositionAtTimeMs = new float[]{
                getPosX(510f), getDurationMs(0, 0, 9, 0),
                getPosX(530f), getDurationMs(0, 0, 9, 21),
                getPosX(-135f), getDurationMs(0, 0, 9, 29)
        };

        s9CutRect2.scaleType = 3;
        s9CutRect2.durationMs = 10000;
        s9CutRect2.isRepeat = true;
        s9CutRect2.xPositionAtTimeMs = new float[]{
                getPosX(732f), getDurationMs(0, 0, 9, 0),
                getPosX(712f), getDurationMs(0, 0, 9, 21),
                getPosX(1430f), getDurationMs(0, 0, 9, 29)
        };

        s9CutRect1.alphaAtTimeMs = new float[]{
                0.f, getDurationMs(0, 0, 9, 0) - 1,
                1.f, getDurationMs(0, 0, 9, 0),
                1.f, getDurationMs(0, 0, 9, 29),
                0.f, getDurationMs(0, 0, 9, 29) + 1
        };
        s9CutRect2.alphaAtTimeMs = new float[]{
                0.f, getDurationMs(0, 0, 9, 0) - 1,
                1.f, getDurationMs(0, 0, 9, 0),
                1.f, getDurationMs(0, 0, 9, 29),
                0.f, getDurationMs(0, 0, 9, 29) + 1
        };


        // front animation
        VideoLayer frontAnimationVideoLayer = addVideoLayer(0, mFrontAnimationSrcIndex);
        // The front animation is a top-level layer added after both input groups, with no
        // durationMs or isRepeat. It uses scaleType 0, unlike the masks' 3, and passes parameter
        // 2.0 to its filter.
        frontAnimationVideoLayer.scaleType = 0;
        frontAnimationVideoLayer.filter = "Virtual Clear Black";
        frontAnimationVideoLayer.filterOptionalParameters = new double[]{2.0};


        // input title video
        VideoLayer titleGroup = addVideoLayer(0, -1);
        // The title group is off at time 0, on from 1 ms, and off again 1 ms after (3,3). Its only
        // child is the title video layer.
        titleGroup.filter = "Virtual Clear Black";
        titleGroup.durationMs = 10000;
        titleGroup.isRepeat = true;
        titleGroup.alphaAtTimeMs = new float[]{
                0.0f, 0,
                1.0f, 1,
                1.0f, getDurationMs(0, 0, 3, 3),
                0.0f, getDurationMs(0, 0, 3, 3) + 1
        };
        VideoLayer sportsTitleLayer = addVideoLayer(titleGroup.getLayerIndex(), mTitleSrcIndex);
        sportsTitleLayer.scaleType = 3;

        // asus logo
        VideoLayer asusLogoLayer = addVideoLayer(0, -3);
        // The logo layer (source -3) lasts 3000 ms and does not repeat; its alpha rises from 0 at
        // 0 ms to 1 at 1000 ms. It sits at double scale at getPosX(1050) = 2100/1280 − 1 ≈ 0.641
        // and getPosY(680) = 1 − 1360/720 ≈ −0.889, toward the lower right.
        asusLogoLayer.durationMs = 3000;
        asusLogoLayer.xScaleAtTimeMs = new float[]{2f, 0};
        asusLogoLayer.yScaleAtTimeMs = new float[]{2f, 0};
        asusLogoLayer.xPositionAtTimeMs = new float[]{getPosX(1050f), 0};
        asusLogoLayer.yPositionAtTimeMs = new float[]{getPosY(680f), 0};
        asusLogoLayer.alphaAtTimeMs = new float[]{0, 0, 1, 1000};

        // asus slogan
        VideoLayer asusSloganLayer = addVideoLayer(0, -4);
        // The slogan layer (source -4) shares the logo's 3000 ms span and its 0→1 alpha over the
        // first 1000 ms. It is placed at getPosX(342) ≈ −0.466 and getPosY(675) = −0.875.
        asusSloganLayer.durationMs = 3000;
        asusSloganLayer.xPositionAtTimeMs = new float[]{getPosX(342f), 0};
        asusSloganLayer.yPositionAtTimeMs = new float[]{getPosY(675f), 0};
        asusSloganLayer.alphaAtTimeMs = new float[]{0, 0, 1, 1000};
    }


    @Override
    protected void initVideoTransOver() {

        super.initVideoTransOver();
    }

    @Override
    public int getThemeFrameUs()
    {
        // 1,000,000 µs is one second.
        return 1000000; //us
    }

    @Override
    public int getMusicId() {
        return 103;
    }

    @Override
    public String getVideoShowName(boolean isDefaultNameEn) {
        // When true, the name is fetched through getENString for the same resource id. When false,
        // it resolves through mContext, which follows the current locale.
        return isDefaultNameEn ? getENString(R.string.video_show_sports) : mContext.getString(R.string.video_show_sports);
    }

    // maps a pixel x on a 1280-wide frame to normalized [-1, 1]
    private float getPosX(float x){
        // For example, x = 0 gives −1, x = 640 gives 0 and x = 1280 gives 1. Pixel values outside
        // 0..1280, such as 1440, land outside −1..1.
        return (2 * x / 1280.0f) - 1.0f;
    }
    // maps a pixel y on a 720-high frame to normalized [1, -1]
    private float getPosY(float y){
        // The axis is flipped: y = 0 gives 1, y = 360 gives 0 and y = 720 gives −1, so a larger
        // pixel y means lower in the frame.
        return 1.0f - (2 * y / 720.0f);
    }
}
