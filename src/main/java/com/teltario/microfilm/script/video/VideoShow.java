/*
 * Builds a player's render tree from a theme script. Subclasses register source textures (images,
 * videos and subtitles) and layers. resetScript turns these into player textures and a tree of
 * drawables with timed transforms, alpha and filters. setPlayer must run first: it binds the
 * player and the user clip list and fixes the total script time, which the build, the repeat logic
 * and the end-anchored keys all read. The user-video source expands into one texture per user
 * clip, and the background layers are rebuilt inside the group that holds the user video. Each
 * stage checks that the given player is still the bound one and stops quietly if not.
 */
package com.teltario.microfilm.script.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.engine.controller.FloatInterpolator;
import com.teltario.microfilm.engine.controller.MatrixController;
import com.teltario.microfilm.engine.controller.TimeController;
import com.teltario.microfilm.engine.drawable.GlDrawable;
import com.teltario.microfilm.engine.drawable.GlDrawableGroup;
import com.teltario.microfilm.engine.drawable.TextureGlDrawable;
import com.teltario.microfilm.engine.filter.GPUFilterUtils;
import com.teltario.microfilm.engine.texture.ImageTexture;
import com.teltario.microfilm.engine.texture.TextTexture;
import com.teltario.microfilm.engine.texture.Texture;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.engine.texture.VideoTexture;
import com.teltario.microfilm.gpuimage.GPUImageFilter;
import com.teltario.microfilm.script.ThemeIcon;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

/**
 * Base for theme scripts: subclasses fill mSrcTextureList and mVideoLayerList through
 * initSrcTexture and initVideoLayer, and the methods here turn those lists into player textures
 * and drawables.
 */
@SuppressWarnings("unused")
public abstract class VideoShow {

    protected Context mContext;
    protected long mThemeId;
    protected ThemeIcon mThemeIcon = new ThemeIcon();
    /**
     * Zero means no logo or slogan texture is added. Values 2, 3 and 4 pick specific logo images,
     * and any other non-zero value picks the first image.
     */
    protected int mAsusLogoColorType = 0;
    protected int mAsusSloganColor = Color.WHITE;
    protected int mAsusSloganFontSize = 55;
    protected long mAsusSloganTypeface = 5114090135389L;

    protected boolean mIsHasSubtitle;
    /**
     * Source texture indexes of subtitles; this class only returns the list and never fills it.
     */
    protected ArrayList<Integer> mSubtitleSourceTextureIndexList = new ArrayList<Integer>();
    /**
     * Read by nothing in this class except its getter and setter; resetScript takes custom
     * subtitle text from each SourceTexture instead.
     */
    private SparseArray<String> mUserCustomSubtitleList = new SparseArray<String>();

    private int mSolidTextureIndex;
    /**
     * -99 marks that no logo texture was added, so layers with source index -3 are skipped; the
     * slogan index below uses -99 the same way for layers with -4.
     */
    private int mAsusLogoTextureIndex = -99;
    private int mAsusSloganTextureIndex = -99;
    /**
     * Player texture indexes of editable subtitles; null until a resetScript call completes.
     */
    private ArrayList<Integer> mSubtitleTextureIndexList;

    /**
     * A source texture's position in this list is the index that layers store and that gets mapped
     * to a player texture index.
     */
    protected ArrayList<SourceTexture> mSrcTextureList = new ArrayList<SourceTexture>();

    /**
     * Read by initUserVideoBackgroundLayer, which init calls after initSrcTexture, so a subclass
     * can set it while registering its sources.
     */
    protected int mUserVideoSrcIndex;
    protected ArrayList<VideoLayer> mVideoLayerList = new ArrayList<VideoLayer>();
    /**
     * Count of the leading entries of mVideoLayerList that are background layers; these are built
     * by setupBackgroundDrawable rather than by the main layer loop.
     */
    protected int mBackgroundLayerSize;

    /**
     * Length of the overlap between consecutive user clips; setPlayer subtracts it once per join,
     * and resetScript starts each next clip this much (less the play delay) before the previous
     * one ends.
     */
    protected long mUserVideoTransOverDurationMs;
    protected long mTransOverPlayDelayMs;
    protected UserVideoTransOver mPreTransOver;
    protected UserVideoTransOver mNextTransOver;

    /**
     * Shared by all scripts because these fields are static; this class only declares them.
     */
    public static int outputVideoWidth = 1280;
    public static int outputVideoHeight = 720;

    /**
     * Applied to microsecond times: the end of a keep-the-end clip is pulled 1000 us earlier, then
     * added back before the next start time is computed.
     */
    private final long KEEP_THE_END_MICRO_SEC = 1000;

    /**
     * Script time outside the user clips; setPlayer adds both values to the total.
     */
    protected long mSelfStartCutDurationMs;
    protected long mSelfEndCutDurationMs;

    private OnVideoScriptListener mVideoScriptListener;
    private Player mPlayer;
    private ArrayList<UserVideoInfo> mUserVideoList;
    /**
     * Set only by setPlayer, so it stays 0 until setPlayer is called.
     */
    private long mScriptTotalTimeMs;

    public VideoShow(Context context) {
        mContext = context;
    }

    public VideoShow(Context context, long themeId) {
        mContext = context;
        mThemeId = themeId;
    }

    /**
     * The order matters. Transition settings come first, then the subclass sources, and
     * initUserVideoBackgroundLayer needs mUserVideoSrcIndex from those sources. The background
     * layers are counted before initVideoLayer runs, so addVideoLayer numbers the subclass layers
     * from 1 after them.
     */
    protected void init() {
        initVideoTransOver();
        initSrcTexture();
        initUserVideoBackgroundLayer();
        mBackgroundLayerSize = mVideoLayerList.size();
        initVideoLayer();
    }

    public long getVideoThemeId() {
        return mThemeId;
    }

    public int getThemeFrameUs() {
        return 2500000;
    }

    public long getVideoTotalTimeMs() {
        return mScriptTotalTimeMs;
    }

    /**
     * Called by resetScript with scriptReady after a full build, or with scriptFail and the clip
     * path when a user video texture cannot be created.
     */
    public void setOnVideoScriptListener(OnVideoScriptListener l) {
        mVideoScriptListener = l;
    }

    /**
     * Sets the player and the user video list, and computes the total time
     * of the script.
     *
     * @param player        The player this script is bound to.
     * @param userVideoList Put user video list in this list.
     */
    public void setPlayer(Player player, ArrayList<UserVideoInfo> userVideoList) {
        // resetScript fails unless this call comes first: it reads mUserVideoList and the total
        // time, and isInvalidPlayer compares against mPlayer.
        mPlayer = player;
        mUserVideoList = userVideoList;

        long userVideoSumDurationMs = 0;
        for (UserVideoInfo userVideoInfo : userVideoList) {
            userVideoSumDurationMs += (userVideoInfo.trimEndTimeMs - userVideoInfo.trimStartTimeMs);
        }
        // Adds the two cuts and all trimmed clip lengths, and takes off one transition for each
        // join. Example: clips of 5000 and 3000 ms with cuts of 2000 and 3000 ms and a 1000 ms
        // transition give 2000+3000+8000-1000 = 12000 ms. An empty list makes the factor -1, which
        // adds one transition.
        mScriptTotalTimeMs = mSelfStartCutDurationMs + mSelfEndCutDurationMs + userVideoSumDurationMs
                - (mUserVideoList.size() - 1) * mUserVideoTransOverDurationMs;
    }

    /**
     * Appended after every source texture so it does not shift the source-to-player index mapping
     * that resetScript uses.
     */
    private void addGeneralTexture(Player player) {
        mSolidTextureIndex = addTexture(
                new ImageTexture(mContext, "VIde0-ShOW/color_green.webp"), player);
        // The logo and slogan are added together, so -99 stays in both indexes whenever the type
        // is zero.
        if (mAsusLogoColorType != 0) {
            String logoType = "asus_minimovie_logo_w.webp";
            if (mAsusLogoColorType == 2) {
                logoType = "asus_minimovie_logo_b.webp";
            } else if (mAsusLogoColorType == 3) {
                logoType = "asus_minimovie_logo_g.webp";
            } else if (mAsusLogoColorType == 4) {
                logoType = "asus_minimovie_logo_r.webp";
            }
            mAsusLogoTextureIndex = addTexture(
                    new ImageTexture(mContext, "VIde0-ShOW/" + logoType), player);
            mAsusSloganTextureIndex = addTexture(
                    new TextTexture(mContext, "Your Life Made Awesome", 0, mAsusSloganColor,
                            mAsusSloganFontSize, mAsusSloganTypeface, 4, 0, 0, 0, 0), player);
        }
    }

    /**
     * Each alpha array holds (value, timeMs) pairs, the layout setupLayerMatrix reads. The
     * previous clip fades from 1 to 0 over the transition, and the next clip fades from 0 to 1
     * over the same 1000 ms.
     */
    protected void initVideoTransOver() {
        mUserVideoTransOverDurationMs = 1000;
        mTransOverPlayDelayMs = 0;

        mPreTransOver = new UserVideoTransOver();
        mPreTransOver.alphaAtTimeMs = new float[]{
                1, 0,
                0, mUserVideoTransOverDurationMs
        };

        mNextTransOver = new UserVideoTransOver();
        mNextTransOver.alphaAtTimeMs = new float[]{
                0, 0,
                1, mUserVideoTransOverDurationMs
        };
    }

    public abstract void initSrcTexture();

    public abstract void initVideoLayer();

    /**
     * Both layers get parent -1, which setupBackgroundDrawable treats as the group that also holds
     * the user video.
     */
    protected void initUserVideoBackgroundLayer() {
        VideoLayer userVideoBlurLayer = addVideoLayer(-1, mUserVideoSrcIndex);
        userVideoBlurLayer.nickname = "user video blur layer";
        // Scale type 1 becomes CROP in setupLayer.
        userVideoBlurLayer.scaleType = 1;

        // Source index -2 makes the builder draw the layer as a solid-color drawable instead of
        // using a texture.
        VideoLayer filterLayer = addVideoLayer(-1, -2);
        filterLayer.nickname = "color filter";
        // ARGB with alpha 0xCC, about 80% opaque black.
        filterLayer.solidColorARGB = 0xCC000000;
    }

    /**
     * Type 1 marks an image source. The returned index is the new entry's position in
     * mSrcTextureList, which layers use as their source index.
     */
    protected int addImgSrcTexture(long id, String path) {
        if (id < 0) {
            throw new IllegalArgumentException("id < 0");
        }
        SourceTexture sourceTexture = new SourceTexture();
        sourceTexture.type = 1;
        sourceTexture.id = id;
        sourceTexture.sourcePath = path;
        mSrcTextureList.add(sourceTexture);
        return mSrcTextureList.size() - 1;
    }

    /**
     * Type 2 marks a video source. The path "user video path" makes resetScript expand this entry
     * into one texture per user clip, and for that path no id is stored. An end trim of 0 means
     * the whole video is used.
     */
    protected int addVideoSrcTexture(long id, String path,
                                     long startTrimTimeMs, long endTrimTimeMs, long whenTimePlayMs,
                                     boolean isRepeat, boolean isKeepTheEnd, boolean isKeepComplete, long repeatVideoDelayMs) {
        // Repeating and keep-the-end cannot both be set.
        if (isRepeat && isKeepTheEnd) {
            throw new IllegalArgumentException("\"isRepeat\" and \"isKeepTheEnd\" are both true.");
        }
        if (repeatVideoDelayMs < 0) {
            throw new IllegalArgumentException("repeat delay time < 0");
        }
        if (startTrimTimeMs < 0 || endTrimTimeMs < 0) {
            throw new IllegalArgumentException("trim time < 0");
        }
        if (id < 0) {
            throw new IllegalArgumentException("id < 0");
        }
        SourceTexture sourceTexture = new SourceTexture();
        sourceTexture.whenTimeVideoPlayMs = whenTimePlayMs;
        sourceTexture.type = 2;
        sourceTexture.sourcePath = path;
        if (!path.equals("user video path")) {
            sourceTexture.id = id;
        }
        sourceTexture.isRepeatVideo = isRepeat;
        sourceTexture.isKeepTheEnd = isKeepTheEnd;
        sourceTexture.isKeepComplete = isKeepComplete;
        sourceTexture.repeatVideoDelayMs = repeatVideoDelayMs;
        sourceTexture.trimStartTimeMs = startTrimTimeMs;
        sourceTexture.trimEndTimeMs = endTrimTimeMs;

        mSrcTextureList.add(sourceTexture);
        return mSrcTextureList.size() - 1;
    }

    /**
     * The first argument counts from 1 after the background layers. Background layers are added
     * while mBackgroundLayerSize is still 0, so they get 1 and 2, and the first subclass layer
     * again gets 2+1-2 = 1.
     */
    protected VideoLayer addVideoLayer(int parentLayerIndex, int srcTextureIndex) {
        VideoLayer videoLayer = new VideoLayer
                (mVideoLayerList.size() + 1 - mBackgroundLayerSize, parentLayerIndex, srcTextureIndex);
        mVideoLayerList.add(videoLayer);
        return videoLayer;
    }

    /**
     * Builds all textures first and then the drawables. It returns early without calling ready if
     * the bound player changes or a user clip fails, and a ConcurrentModificationException is only
     * logged.
     */
    public void resetScript(final Player player) {
        try {
            ArrayList<GlDrawable> layerList = new ArrayList<GlDrawable>();
            ArrayList<Integer> userVideoTextureIndexList = new ArrayList<Integer>();
            ArrayList<Integer> subtitleTextureIndexList = new ArrayList<Integer>();

            // textureIndex holds the last player texture index handed out. fixedIndex grows by one
            // per user clip and starts at -1, so after the loop it is the number of user clips
            // minus one.
            int textureIndex = -1;
            int fixedIndex = -1;

            for (final SourceTexture source : mSrcTextureList) {
                Texture texture = null;
                // Type 3 is a subtitle. For any other type the texture stays null.
                if (source.type == 1) {
                    texture = new ImageTexture(mContext, source.sourcePath);
                } else if (source.type == 2) {
                /* User video */
                    if (source.sourcePath.equals("user video path")) {
                        // User clips are laid end to end from the source's play time, each on its
                        // own texture and timeline.
                        long startTimeUs = source.whenTimeVideoPlayMs * 1000;

                        for (UserVideoInfo userVideoInfo : mUserVideoList) {
                            final long trimStartTimeMs = userVideoInfo.trimStartTimeMs;
                            final long trimEndTimeMs = userVideoInfo.trimEndTimeMs;
                            long durationUs = (trimEndTimeMs - trimStartTimeMs) * 1000;
                            long endTimeUs = startTimeUs + durationUs;
                            long repeatTimeUs = 0;
                            if (source.isKeepTheEnd) {
                                endTimeUs = endTimeUs - KEEP_THE_END_MICRO_SEC;
                            }
                            // Repeat is always false here, so the total time does not affect these
                            // nodes.
                            List<TimeController.Node> pauseTimeList = createPauseTimeList(
                                    durationUs, startTimeUs, endTimeUs, repeatTimeUs,
                                    false, false);

                            try {
                                texture = new VideoTexture(
                                        mContext, userVideoInfo.path, pauseTimeList, userVideoInfo.volume, new VideoTexture.InitDoneListener() {
                                    @Override
                                    public boolean initDone(final VideoTexture videoTexture) {
                                        videoTexture.setRepeat(false);
                                        videoTexture.trim(trimStartTimeMs, trimEndTimeMs);
                                        videoTexture.setKeepEnd(source.isKeepTheEnd);
                                        return trimStartTimeMs < trimEndTimeMs;
                                    }
                                });
                            } catch (IllegalArgumentException e) {
                                // Any failure ends the build; the path is reported through
                                // scriptFail when a listener is set.
                                if (mVideoScriptListener != null) {
                                    mVideoScriptListener.scriptFail(userVideoInfo.path);
                                }
                                return;
                            }
                            if (isInvalidPlayer(player)) {
                                return;
                            }
                            // Only this call adds user clip textures; the final continue skips the
                            // shared addTexture below.
                            textureIndex = addTexture(texture, player);
                            userVideoTextureIndexList.add(textureIndex);
                            fixedIndex++;
                            if (source.isKeepTheEnd) {
                                endTimeUs = endTimeUs + KEEP_THE_END_MICRO_SEC;
                            }
                            // The next clip starts before this one ends by the transition minus
                            // the play delay. Example: a start of 2,000,000 us and a 5000 ms clip
                            // end at 7,000,000 us, so with a 1000 ms transition and no delay the
                            // next clip starts at 6,000,000 us.
                            startTimeUs = endTimeUs - (mUserVideoTransOverDurationMs - mTransOverPlayDelayMs) * 1000;
                        }

                        continue;
                    } else {
                        // All timing for this video is set in the init callback, because a zero
                        // end trim needs the decoded duration.
                        texture = new VideoTexture(
                                mContext, source.sourcePath, new VideoTexture.InitDoneListener() {
                            @Override
                            public boolean initDone(final VideoTexture videoTexture) {
                                final long trimStartTimeMs = source.trimStartTimeMs;
                                long trimEndTimeMs = source.trimEndTimeMs;
                                final boolean isRepeatVideo = source.isRepeatVideo;

                                long durationUs;
                                // An end trim of 0 means the full video. getDuration is used
                                // directly as microseconds and divided by 1000 to get the end trim
                                // in ms.
                                if (trimEndTimeMs != 0) {
                                    durationUs = (trimEndTimeMs - trimStartTimeMs) * 1000;
                                } else {
                                    trimEndTimeMs = videoTexture.getDuration() / 1000;
                                    durationUs = videoTexture.getDuration();
                                }
                                long startTimeUs = source.whenTimeVideoPlayMs * 1000;
                                long endTimeUs = startTimeUs + durationUs;
                                // Only these videos pass a repeat delay and flags into
                                // createPauseTimeList, so they can loop until the script's total
                                // time.
                                long repeatTimeUs = source.repeatVideoDelayMs * 1000;
                                if (source.isKeepTheEnd) {
                                    endTimeUs = endTimeUs - KEEP_THE_END_MICRO_SEC;
                                }
                                List<TimeController.Node> pauseTimeList = createPauseTimeList(
                                        durationUs, startTimeUs, endTimeUs, repeatTimeUs,
                                        isRepeatVideo, source.isKeepTheEnd);

                                videoTexture.setRepeat(isRepeatVideo);
                                videoTexture.trim(trimStartTimeMs, trimEndTimeMs);
                                videoTexture.setKeepEnd(source.isKeepTheEnd);
                                videoTexture.setTimeController(new TimeController.Builder(pauseTimeList).build());
                                // Returns whether the trimmed range is non-empty.
                                return trimStartTimeMs < trimEndTimeMs;
                            }
                        });
                    }
                } else if (source.type == 3) {
                    String subtitle;
                    // User text replaces the default subtitle when one is set.
                    if (source.userCustomSubtitle == null) {
                        subtitle = source.subtitle;
                    } else {
                        subtitle = source.userCustomSubtitle;
                    }

                    texture = new TextTexture(mContext, subtitle,
                            source.showTime, source.fontColor, source.fontSize, source.typeface,
                            source.align, source.shadowRadius,
                            source.shadowColor, source.shadowX, source.shadowY);
                    // textureIndex+1 is the player index this subtitle gets from the addTexture
                    // call just below.
                    if (source.editable) {
                        subtitleTextureIndexList.add(textureIndex + 1);
                    }
                }
                // The bound player is checked before and after adding a texture, so the loop stops
                // as soon as setPlayer has bound another player.
                if (isInvalidPlayer(player)) {
                    return;
                }
                textureIndex = addTexture(texture, player);
                if (isInvalidPlayer(player)) {
                    return;
                }
            }

            if (isInvalidPlayer(player)) {
                return;
            }

            // Solid, logo and slogan textures follow all source textures, so srcTextureIndex +
            // fixedIndex still points at the right source entries.
            addGeneralTexture(player);

            player.getRenderer().getDrawableRoot().setName("root");
            // Position 0 in layerList is the root, so a parent index of 0 names the root and each
            // layer built after it is appended in order.
            layerList.add(player.getRenderer().getDrawableRoot());

            List<TextureHolder> textureList = player.getTextureList();

            // Background layers are skipped here; setupBackgroundDrawable builds them inside the
            // user video's group.
            for (int i = mBackgroundLayerSize; i < mVideoLayerList.size(); i++) {
                if (isInvalidPlayer(player)) {
                    return;
                }

                VideoLayer layer = mVideoLayerList.get(i);

                int srcTextureIndex = layer.getSrcTextureIndex();
                GlDrawable drawable;
                // Negative source indexes are special: -1 a group, -2 a solid color, -3 the logo
                // and -4 the slogan.
                if (srcTextureIndex == -1) {
                    GlDrawableGroup group = new GlDrawableGroup();
                    if (layer.isStandardLayer()) {
                        group.setRedundant();
                    }
                    drawable = group;
                } else if (srcTextureIndex == -2) {
                    drawable = setupSolidColorDrawable(textureList, layer);
                } else if (srcTextureIndex == -3) {
                    // No logo texture was added, so the layer is dropped and not appended to
                    // layerList.
                    if (mAsusLogoTextureIndex == -99) {
                        continue;
                    }
                    drawable = new TextureGlDrawable(textureList.get(mAsusLogoTextureIndex));
                } else if (srcTextureIndex == -4) {
                    if (mAsusSloganTextureIndex == -99) {
                        continue;
                    }
                    drawable = new TextureGlDrawable(textureList.get(mAsusSloganTextureIndex));
                } else {
                    final SourceTexture sourceTexture = mSrcTextureList.get(srcTextureIndex);

                    if (sourceTexture.sourcePath != null && sourceTexture.sourcePath.equals("user video path")) {
                        // The user video layer is built only when the user clip list produced
                        // exactly one texture; otherwise the layer is skipped.
                        if (userVideoTextureIndexList.size() != 1) {
                            continue;
                        }

                        TextureHolder userVideoTextureHolder = textureList.get(userVideoTextureIndexList.get(0));
                        GlDrawable userVideo = new TextureGlDrawable(userVideoTextureHolder);
                        if (isInvalidPlayer(player)) {
                            return;
                        }
                        GlDrawable drawable1;
                        GlDrawableGroup videoRootGroup;
                        // With no transform keys the clip may sit straight in the parent group;
                        // any transform needs a separate group so the transform also moves the
                        // background layers.
                        if (layer.xPositionAtTimeMs == null && layer.yPositionAtTimeMs == null
                                && layer.xScaleAtTimeMs == null && layer.yScaleAtTimeMs == null
                                && layer.xRotationAtTimeMs == null && layer.yRotationAtTimeMs == null
                                && layer.zRotationAtTimeMs == null) {
                            // Without background layers, or with no filter and no alpha keys, the
                            // background and the clip go straight into the parent group. The
                            // layer's name, filter and keys then go on the clip itself.
                            if (mBackgroundLayerSize == 0
                                    || (layer.filter.equals("None") && layer.alphaAtTimeMs == null)) {
                                videoRootGroup = (GlDrawableGroup) layerList.get(layer.getParentLayerIndex());
                                drawable1 = userVideo;
                            } else {
                                // A separate group holds the background and the clip, so the
                                // layer's filter, alpha and keys apply to both together.
                                videoRootGroup = new GlDrawableGroup();
                                drawable1 = videoRootGroup;
                            }
                        } else {
                            videoRootGroup = new GlDrawableGroup();
                            drawable1 = videoRootGroup;
                        }
                        // The foreground clip is added to this group after all background layers.
                        setupBackgroundDrawable(videoRootGroup, userVideoTextureHolder,
                                fixedIndex, userVideo, player);
                        if (isInvalidPlayer(player)) {
                            return;
                        }

                        userVideo.setName("user video-1");
                        drawable = drawable1;

                        drawable.setName(layer.nickname);
                        drawable.setFilter(GPUFilterUtils.createFilterByName(layer.filter, layer.filterOptionalParameters));
                        setupLayer(drawable, layer);

                        if (isInvalidPlayer(player)) {
                            return;
                        }
                        // Set after setupLayer, so the first user clip's scale type overrides the
                        // layer's own: 0 gives INSIDE and anything else gives CROP.
                        if (mUserVideoList.get(0).scaleType == 0) {
                            userVideo.setScaleType(GlDrawable.ScaleType.INSIDE);
                        } else {
                            userVideo.setScaleType(GlDrawable.ScaleType.CROP);
                        }

                        // If videoRootGroup is the parent itself, addLayer adds nothing, which
                        // avoids adding a group to itself.
                        addLayer(videoRootGroup, layer.getParentLayerIndex(), layerList, player);
                        layerList.add(drawable);
                        continue;
                    } else {
                        // The texture is found by adding fixedIndex. Example: with the user-video
                        // source at index 0 and three user clips, player textures 0 to 2 are the
                        // clips, fixedIndex is 2, and source 1 maps to player texture 3.
                        drawable = new TextureGlDrawable(textureList.get(srcTextureIndex + fixedIndex));
                    }
                }

                if (isInvalidPlayer(player)) {
                    return;
                }

                addLayer(drawable, layer.getParentLayerIndex(), layerList, player);
                layerList.add(drawable);

                // A single solid-color texture keeps the solid filter set in
                // setupSolidColorDrawable; only a group or a non-solid layer gets the layer's
                // filter.
                if (srcTextureIndex != -2 || drawable instanceof GlDrawableGroup) {
                    GPUImageFilter filter = GPUFilterUtils.createFilterByName(layer.filter, layer.filterOptionalParameters);
                    drawable.setFilter(filter);
                }

                drawable.setName(layer.nickname);
                setupLayer(drawable, layer);

                if (isInvalidPlayer(player)) {
                    return;
                }
            }

            if (isInvalidPlayer(player)) {
                return;
            }

            // Published only once the build finishes, so the getter never returns a partial list.
            mSubtitleTextureIndexList = subtitleTextureIndexList;

            // Uses the bound player, which equals the argument here because isInvalidPlayer just
            // passed.
            mPlayer.ready();
            if (mVideoScriptListener != null) {
                mVideoScriptListener.scriptReady(this, mPlayer);
            }
        } catch (ConcurrentModificationException e) {
            Log.w("VideoShow", Log.getStackTraceString(e));
        }
    }

    /**
     * Uses one solid texture when there is no z rotation and no filter, with FIT scaling (type 2).
     * Otherwise it wraps the solid texture in a group scaled INSIDE (type 0), so the group can
     * carry the rotation and filter while the solid color still fills it. The layer's scale type
     * is changed as a side effect.
     */
    private GlDrawable setupSolidColorDrawable(List<TextureHolder> textureList, VideoLayer layer) {
        GlDrawable drawable;
        if (layer.zRotationAtTimeMs == null && layer.filter.equals("None")) {
            layer.scaleType = 2;
            drawable = new TextureGlDrawable(textureList.get(mSolidTextureIndex));
            drawable.setFilter(GPUFilterUtils.createFilterByName("Solid Color", layer.solidColorARGB));
        } else {
            layer.scaleType = 0;
            drawable = new GlDrawableGroup();

            TextureGlDrawable solid = new TextureGlDrawable(textureList.get(mSolidTextureIndex));
            solid.setFilter(GPUFilterUtils.createFilterByName("Solid Color", layer.solidColorARGB));
            solid.setScaleType(GlDrawable.ScaleType.FIT);

            ((GlDrawableGroup) drawable).add(solid);
        }
        return drawable;
    }

    /**
     * Set up background drawable
     *
     * @param glDrawableGroup        The root group of the background
     * @param userVideoTextureHolder The user video holder
     * @param fixedIndex             Offset added to the source texture indexes
     * @param foregroundDrawable     The layer is on foreground
     * @param player                 The player this script is bound to
     */
    private void setupBackgroundDrawable(GlDrawableGroup glDrawableGroup, TextureHolder userVideoTextureHolder,
                                         int fixedIndex, GlDrawable foregroundDrawable, Player player) {

        List<TextureHolder> textureList = player.getTextureList();

        ArrayList<GlDrawable> layerList = new ArrayList<GlDrawable>();

        // Like the main loop, but position 0 here is the given group, so background parent indexes
        // count within this list.
        layerList.add(glDrawableGroup);

        // Background layers are the first mBackgroundLayerSize entries; a layer that uses the
        // user-video source shares the foreground clip's texture holder.
        for (int i = 0; i < mBackgroundLayerSize; i++) {
            VideoLayer layer = mVideoLayerList.get(i);

            int srcTextureIndex = layer.getSrcTextureIndex();
            GlDrawable drawable;
            if (srcTextureIndex == -1) {
                GlDrawableGroup group = new GlDrawableGroup();
                if (layer.isStandardLayer()) {
                    group.setRedundant();
                }
                drawable = group;
            } else if (srcTextureIndex == -2) {
                drawable = setupSolidColorDrawable(textureList, layer);
            } else if (srcTextureIndex == -3) {
                if (mAsusLogoTextureIndex == -99) {
                    continue;
                }
                drawable = new TextureGlDrawable(textureList.get(mAsusLogoTextureIndex));
            } else if (srcTextureIndex == -4) {
                if (mAsusSloganTextureIndex == -99) {
                    continue;
                }
                drawable = new TextureGlDrawable(textureList.get(mAsusSloganTextureIndex));
            } else {
                SourceTexture sourceTexture = mSrcTextureList.get(srcTextureIndex);
                if (sourceTexture.sourcePath != null && sourceTexture.sourcePath.equals("user video path")) {
                    drawable = new TextureGlDrawable(userVideoTextureHolder);
                } else {
                    drawable = new TextureGlDrawable(textureList.get(srcTextureIndex + fixedIndex));
                }
            }

            if (isInvalidPlayer(player)) {
                return;
            }

            if (srcTextureIndex != -2 || drawable instanceof GlDrawableGroup) {
                GPUImageFilter filter = GPUFilterUtils.createFilterByName(layer.filter, layer.filterOptionalParameters);
                drawable.setFilter(filter);
            }

            drawable.setName(layer.nickname);
            // Each background drawable gets the foreground drawable as its draw listener.
            drawable.setOnDrawListener(foregroundDrawable);
            setupLayer(drawable, layer);

            if (isInvalidPlayer(player)) {
                return;
            }

            // Parent -1 means the group itself; other values index this local list.
            int parentIndex = layer.getParentLayerIndex();
            if (parentIndex == -1) {
                glDrawableGroup.add(drawable);
            } else {
                ((GlDrawableGroup) layerList.get(parentIndex)).add(drawable);
            }
            layerList.add(drawable);
        }

        // The foreground is added after every background layer, and only if all of them were built
        // without the player changing.
        glDrawableGroup.add(foregroundDrawable);
    }

    /**
     * Builds timeline nodes in microseconds: 0 is flagged false, each start true and each end
     * false. When repeating, it adds one more start/end pair per cycle, separated by the repeat
     * delay, while the last end is before the total time.
     */
    private List<TimeController.Node> createPauseTimeList(
            long durationUs, long startTimeUs, long endTimeUs,
            long repeatTimeUs, boolean isRepeatVideo, boolean isKeepTheEnd) {
        List<TimeController.Node> pauseTimeList = new ArrayList<TimeController.Node>();
        pauseTimeList.add(new TimeController.Node(0, false));
        pauseTimeList.add(new TimeController.Node(startTimeUs, true));
        pauseTimeList.add(new TimeController.Node(endTimeUs, false));
        // The loop derives the next start from the true end, not the end moved 1000 us early.
        if (isKeepTheEnd) {
            endTimeUs = endTimeUs + KEEP_THE_END_MICRO_SEC;
        }
        long translateTimeUs = mScriptTotalTimeMs * 1000;
        // A positive duration makes the end grow on every pass, so the loop always stops. Example:
        // a 10000 ms total, a start at 0, a 3 s clip and a 1 s delay give pairs (0, 3 s), (4 s, 7
        // s) and (8 s, 11 s).
        while (isRepeatVideo && endTimeUs < translateTimeUs && durationUs > 0) {
            startTimeUs = endTimeUs + repeatTimeUs;
            endTimeUs = startTimeUs + durationUs;
            if (isKeepTheEnd) {
                endTimeUs = endTimeUs - KEEP_THE_END_MICRO_SEC;
            }
            pauseTimeList.add(new TimeController.Node(startTimeUs, true));
            pauseTimeList.add(new TimeController.Node(endTimeUs, false));
            if (isKeepTheEnd) {
                endTimeUs = endTimeUs + KEEP_THE_END_MICRO_SEC;
            }
        }
        return pauseTimeList;
    }

    /**
     * The returned index assumes the holder is appended at the end of the player's texture list.
     */
    private int addTexture(Texture texture, Player player) {
        player.getRenderer().addTextureHolder(new TextureHolder(texture));
        return player.getTextureList().size() - 1;
    }

    /**
     * Skips adding when the parent is the drawable itself, which happens when the user clip goes
     * straight into its parent group.
     */
    private void addLayer(GlDrawable layerDrawable, int parentLayerIndex, ArrayList<GlDrawable> layerList, Player player) {
        GlDrawableGroup parent = (GlDrawableGroup) layerList.get(parentLayerIndex);
        if (parent != layerDrawable) {
            parent.add(layerDrawable);
        }
    }

    /**
     * Sets the scale type, then loads every transform and the alpha keys into the drawable's
     * controllers.
     */
    private void setupLayer(GlDrawable layerDrawable, VideoLayer layer) {
        boolean isSubtitle = false;
        // Subtitle, logo and slogan layers are always unscaled (NONE); other layers map 0 to
        // INSIDE, 1 to CROP, 2 to FIT and 3 to NONE, and any other value leaves the scale type as
        // it is.
        if (layer.getSrcTextureIndex() >= 0 && mSrcTextureList.get(layer.getSrcTextureIndex()).type == 3) {
            isSubtitle = true;
        }
        if (isSubtitle || layer.getSrcTextureIndex() == -3 || layer.getSrcTextureIndex() == -4) {
            layerDrawable.setScaleType(GlDrawable.ScaleType.NONE);
        } else {
            if (layer.scaleType == 0) {
                layerDrawable.setScaleType(GlDrawable.ScaleType.INSIDE);
            } else if (layer.scaleType == 1) {
                layerDrawable.setScaleType(GlDrawable.ScaleType.CROP);
            } else if (layer.scaleType == 2) {
                layerDrawable.setScaleType(GlDrawable.ScaleType.FIT);
            } else if (layer.scaleType == 3) {
                layerDrawable.setScaleType(GlDrawable.ScaleType.NONE);
            }
        }
        MatrixController matrixController = layerDrawable.getMatrixController();
        setupLayerMatrix(layer, matrixController.shiftXInterpolator(), layer.xPositionAtTimeMs);
        setupLayerMatrix(layer, matrixController.shiftYInterpolator(), layer.yPositionAtTimeMs);
        setupLayerMatrix(layer, matrixController.scaleXInterpolator(), layer.xScaleAtTimeMs);
        setupLayerMatrix(layer, matrixController.scaleYInterpolator(), layer.yScaleAtTimeMs);
        setupLayerMatrix(layer, matrixController.rotationXInterpolator(), layer.xRotationAtTimeMs);
        setupLayerMatrix(layer, matrixController.rotationYInterpolator(), layer.yRotationAtTimeMs);
        setupLayerMatrix(layer, matrixController.rotationZInterpolator(), layer.zRotationAtTimeMs);
        setupLayerMatrix(layer, layerDrawable.getVisibilityController().getInterpolator(), layer.alphaAtTimeMs);
    }

    /**
     * Keys are (value, timeMs) pairs relative to the layer start. The interpolator gets times in
     * seconds. A missing or empty array adds nothing.
     */
    private void setupLayerMatrix(VideoLayer layer, FloatInterpolator interpolator, float[] valueAtTimeMs) {
        if (valueAtTimeMs == null || valueAtTimeMs.length == 0) {
            return;
        }
        // The last element is the last key's time and must not be after the layer's duration.
        if (valueAtTimeMs[valueAtTimeMs.length - 1] > layer.durationMs) {
            throw new IllegalArgumentException("set time > duration");
        }
        if (valueAtTimeMs.length % 2 != 0) {
            throw new IllegalArgumentException("The length of valueAtTimeMs is odd.");
        }
        long durationMs = layer.durationMs;
        long repeatDuration = layer.repeatDelayMs;
        long startTimeMs = layer.startTimeMs;
        long endTimeMs = startTimeMs + durationMs;

        // Logo and slogan layers end with the script. Example: a 30000 ms total and a 3000 ms
        // duration give a start at 27000 ms, so a key at 500 ms lands at 27.5 s. These layers
        // never repeat.
        if (layer.getSrcTextureIndex() == -3 || layer.getSrcTextureIndex() == -4) {
            startTimeMs = mScriptTotalTimeMs - layer.durationMs;
            endTimeMs = startTimeMs + durationMs;
            layer.isRepeat = false;
        }

        for (int i = 0; i < valueAtTimeMs.length; i += 2) {
            // A negative key time counts back from the end of the script, not from the layer's
            // start.
            if (valueAtTimeMs[i + 1] < 0) {
                interpolator.add((mScriptTotalTimeMs + valueAtTimeMs[i + 1]) / 1000.0f, valueAtTimeMs[i]);
            } else {
                interpolator.add((startTimeMs + valueAtTimeMs[i + 1]) / 1000.0f, valueAtTimeMs[i]);
                // If the first cycle would run past the end of the script, only the first
                // non-negative key is added.
                if (layer.isKeepComplete && endTimeMs > mScriptTotalTimeMs) {
                    break;
                }
            }
        }
        // Each repeat holds the last value until 1 ms before the next start, jumps to the first
        // value, then replays the keys. Example: a 2000 ms duration, a 500 ms delay and a 5000 ms
        // total give cycles at 0, 2500 and 5000 ms.
        while (layer.isRepeat && endTimeMs < mScriptTotalTimeMs) {
            interpolator.add(endTimeMs / 1000.0f, valueAtTimeMs[valueAtTimeMs.length - 2]);
            startTimeMs = endTimeMs + repeatDuration;
            endTimeMs = startTimeMs + durationMs;
            // Checked after the first cycle, so a layer that is not repeated may have a zero
            // duration.
            if (durationMs <= 0) {
                throw new IllegalArgumentException("The duration of the repeat layer is <= 0");
            }
            // With keep-complete, a cycle that would end after the script is not added.
            if (layer.isKeepComplete && endTimeMs > mScriptTotalTimeMs) {
                break;
            }
            interpolator.add((startTimeMs - 1) / 1000.0f, valueAtTimeMs[valueAtTimeMs.length - 2]);
            interpolator.add(startTimeMs / 1000.0f, valueAtTimeMs[0]);
            for (int i = 0; i < valueAtTimeMs.length; i += 2) {
                interpolator.add((startTimeMs + valueAtTimeMs[i + 1]) / 1000.0f, valueAtTimeMs[i]);
            }
        }
    }

    /**
     * True when setPlayer has since bound a different player; build steps use it to stop the
     * current build.
     */
    public boolean isInvalidPlayer(Player player) {
        return mPlayer != player;
    }

    @SuppressWarnings("SameParameterValue")
    protected int getDurationMs(int srcSec, int srcFrames, int dstSec, int dstFrames) {
        return Math.round((dstSec - srcSec) * 1000 + (dstFrames - srcFrames) * 1000 / 30.0f);
    }

    public abstract int getMusicId();

    public abstract String getVideoShowName(boolean isFullName);

    public ThemeIcon getIcon() {
        return this.mThemeIcon;
    }

    /**
     * Gets the thumbnail of this theme.
     */
    @SuppressWarnings("ResourceType")
    public Drawable getThemeImage(Activity activity) {
        Drawable drawable = null;

        // A file thumbnail is decoded when the icon is not a resource. A resource is used when its
        // id is above -1. Otherwise null is returned.
        if (mThemeIcon.IsResources == false && mThemeIcon.ThumbNailPath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(mThemeIcon.ThumbNailPath);
            drawable = new BitmapDrawable(activity.getResources(), bitmap);
        } else if (mThemeIcon.IsResources == true
                && mThemeIcon.ThumbNailResources > -1) {
            drawable = activity.getResources().getDrawable(
                    mThemeIcon.ThumbNailResources);
        }

        return drawable;
    }

    /**
     * Reads the string from an English copy of the configuration, so the result does not follow
     * the device locale and the context's own configuration is left unchanged.
     */
    protected String getENString(int ResourceId) {

        // Create a new configuration to get a locale based on this configuration.
        Configuration conf = new Configuration(mContext.getResources().getConfiguration());
        // Set locale for this configuration.
        conf.setLocale(new Locale("en"));

        Resources res = mContext.createConfigurationContext(conf).getResources();

        return res.getString(ResourceId);

    }

    public ArrayList<SourceTexture> getSrcTextureList() {
        return mSrcTextureList;
    }

    /**
     * Null before the first full resetScript.
     */
    public ArrayList<Integer> getSubtitleTextureIndexList() {
        return mSubtitleTextureIndexList;
    }

    public ArrayList<Integer> getSubtitleSourceTextureIndexList() {
        return mSubtitleSourceTextureIndexList;
    }

    public SparseArray<String> getUserCustomSubtitleList() {
        return mUserCustomSubtitleList;
    }

    public void setUserCustomSubtitleList(SparseArray<String> userCustomSubtitleList) {
        mUserCustomSubtitleList = userCustomSubtitleList;
    }

    public boolean hasSubtitle() {
        return mIsHasSubtitle;
    }

    /**
     * Arrays use the (value, timeMs) pair layout filled in by initVideoTransOver.
     */
    public static class UserVideoTransOver {
        public float[] xPositionAtTimeMs;
        public float[] yPositionAtTimeMs;
        public float[] xScaleAtTimeMs;
        public float[] yScaleAtTimeMs;
        public float[] xRotationAtTimeMs;
        public float[] yRotationAtTimeMs;
        public float[] zRotationAtTimeMs;
        public float[] alphaAtTimeMs;
    }

    /**
     * scriptReady is called with the bound player after ready; scriptFail is called with a user
     * clip's path when its texture cannot be created.
     */
    public static interface OnVideoScriptListener {
        public void scriptReady(VideoShow script, Player player);

        public void scriptFail(String path);
    }

    public static interface OnDrawListener {
        public boolean isCovered();
    }

    /**
     * Trim times are in ms. Only the first entry's scaleType is read: 0 means INSIDE, anything
     * else CROP. volume is passed to the clip's VideoTexture.
     */
    public static class UserVideoInfo {
        public long trimStartTimeMs;
        public long trimEndTimeMs;
        public String path;
        public int scaleType;
        public float volume;
    }

}
