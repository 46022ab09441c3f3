/*
 * Renders a script's frames offscreen through OpenGL into a hardware AVC encoder and writes them,
 * with an audio track, to an MP4 file. generateMovie drives the run: prepareEncoder makes the
 * encoder's input surface current, then each step drains finished output with drainEncoder and
 * draws the next frame with generateFrame. The first output-format change from the encoder adds
 * the tracks, sets up the player's renderer and starts the muxer, so no sample is written before
 * that. The volatile mIsContinue flag, cleared by cancelDecode from another thread, stops the
 * frame loop, the drain loop and the readiness wait, after which the finally block tears down GL
 * and the codec and renames or deletes the output.
 */
package com.teltario.microfilm.engine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.encode.AudioEncode;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.preview.VideoShowSurfaceView;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.VideoShow;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Encoder {
    private static final String TAG = Encoder.class.getSimpleName();

    private int mWidth;
    private int mHeight;
    private int mFps;
    private int mBitRate;

    private Activity mActivity;
    private VideoShowSurfaceView mSurfaceView;
    private Player mPlayer;

    /**
     * Codec, muxer, input surface and track index are set by prepareEncoder, used by drainEncoder
     * and generateFrame, and nulled by releaseEncoder.
     */
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;
    /**
     * Becomes true only after the tracks are added and mMuxer.start() runs; drainEncoder refuses
     * to write samples before that.
     */
    private boolean mMuxerStarted;
    private MediaMuxer mMuxer;
    private InputSurface mISurface;

    private Script mScript;
    /**
     * Start time in microseconds, kept so the renderer can be seeked there, in milliseconds, once
     * the encoder reports its output format.
     */
    private long mStartMicroSec;
    private ProgressDialog mProgressDialog;
    private AudioEncode mAudioEncode;

    public interface CallBack {
        /**
         * Receives the time of each drawn frame in milliseconds.
         */
        void updateProgress(long t);
    }

    private CallBack mCallBack;

    public void setListener(CallBack callback) {
        mCallBack = callback;
    }

    private Encoder(int w, int h, int fps, int bitRate) {
        mWidth = w;
        mHeight = h;
        mFps = fps;
        mBitRate = bitRate;
    }

    public Encoder(int w, int h,
                   PreviewContext activity, VideoShowSurfaceView view, Script script, Player player, ProgressDialog progressDialog) {

        // Fixes the rate at 30 frames per second and the bit rate at 5,500,000 bits per second.
        this(w, h, 30, 5500000);
        mActivity = activity;
        mSurfaceView = view;
        mPlayer = player;
        mScript = script;

        mProgressDialog = progressDialog;
        mAudioEncode = new AudioEncode();
        // The audio source comes from the script's music id and is muxed into the same file after
        // the video frames.
        mAudioEncode.setAudioSource(activity, script.getMusicId(), script);
    }

    /**
     * startsec and endsec are microseconds, as generateFrame turns each step into milliseconds and
     * nanoseconds. The callback ends the run with one of onSaveDone, onException or onInterrupted.
     */
    public void generateMovie(String out, long startsec, long endsec, VideoShowActivity.SaveCallback saveCallback) {
        boolean ex = false;
        MicroFilmImpl.debugLog('e', TAG, "(debugEncode) ", "generateMovie:(L:76) start", null);
        mStartMicroSec = (long) (startsec);
        try {
            long startMicroSec = startsec;
            long endMicroSec = endsec;

            try {
                File f = new File(out);

                // Creates missing parent folders so the MediaMuxer constructor can create the
                // file.
                if (f.getParentFile() != null && f.getParentFile().exists() == false)
                    f.getParentFile().mkdirs();

                MicroFilmImpl.debugLog('i', TAG, "(debugEncode) ", "generateMovie:(L:82) prepareEncoder", null);
                prepareEncoder(f);
                // The step is 1000000 / mFps in integer division: at 30 fps it is 33333, so from 0
                // to 1000000 frames fall at 0, 33333, ... 999990, which is 31 frames. Draining
                // first pulls finished output out before more input is pushed.
                for (long k = startMicroSec; k < endMicroSec && mIsContinue; k += 1000000 / mFps) {
                    drainEncoder(false);
                    generateFrame(mPlayer.getRenderer(), k);
                }
                if (mIsContinue) {
                    MicroFilmImpl.debugLog('w', TAG, "(debugEncode) ", "generateMovie:(L:95) drainEncoder(true) end-of-stream", null);
                    // Signals end of input and keeps draining until the end-of-stream buffer
                    // arrives, so the last video frames are written before the audio.
                    drainEncoder(true);
                    mPlayer.getRenderer().stopDecode();

                    MicroFilmImpl.debugLog('i', TAG, "(debugEncode) ", "generateMovie:(L:100) mAudioEncode.doEncode", null);
                    // Audio is encoded only on a run that was not cancelled, into the same muxer,
                    // before releaseEncoder stops it.
                    mAudioEncode.doEncode(mActivity, out, mMuxer);
                }

                MicroFilmImpl.debugLog('i', TAG, "(debugEncode) ", "generateMovie:(L:104) end Encode", null);
            } catch (Exception e) {
                // Any exception in preparing, drawing or encoding marks the run as failed; the
                // finally block still releases everything.
                ex = true;
                Log.w(TAG, "(debugEncode) Exception:", e);
            }
        } finally {
            // GL teardown is queued through the surface view, not run here; destroyId pairs
            // readyDestroyGl with finishDestroyGl.
            final int destroyId = mSurfaceView.readyDestroyGl();
            mSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The renderer may already be gone when the queued task runs, so it is checked
                    // first; finishDestroyGl runs either way.
                    if (mPlayer.getRenderer() != null) {
                        MicroFilmImpl.debugLog('i', TAG, "(debugVideoTexture) ", "run (L:126): generateMovie destroyGL", null);
                        mPlayer.getRenderer().destroyGL();
                    }
                    mSurfaceView.finishDestroyGl(destroyId);
                }
            });
            // Stopping the muxer here finalizes the MP4 before it is renamed below.
            releaseEncoder();

            // Success needs no exception and no cancel; a cancelled run is reported as
            // interrupted.
            if (!ex && mIsContinue) {
                String newname = renameOutputFile(out);
                saveCallback.onSaveDone(newname);
                clearUselessOutputFiles();
            } else {
                // A failed or cancelled output is deleted so no partial file remains.
                if (out != null) {
                    File file = new File(out);
                    if (file != null && file.exists())
                        file.delete();
                }
                if (ex)
                    saveCallback.onException();
                else {
                    MicroFilmImpl.debugLog('i', TAG, "(debugEncode) ", "generateMovie:(L:123) saveCallback.onInterrupted(), mIsContinue = " + mIsContinue, null);
                    saveCallback.onInterrupted();
                }
            }
        }

        return;
    }

    /**
     * Written by cancelDecode on another thread and read by the encode loops; volatile makes the
     * change visible to them without a lock.
     */
    private volatile boolean mIsContinue = true;

    public void cancelDecode() {
        mIsContinue = false;
        MicroFilmImpl.debugLog('e', TAG, "(debugVideoTexture) ", "cancelDecode (L:160): mIsContinue = false", null);
    }

    /**
     * Order matters: the input surface is created after configure and before start, and made
     * current so later GL drawing on this thread lands in the encoder. The muxer is only created
     * here and started in drainEncoder once tracks can be added.
     */
    private void prepareEncoder(File f) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        // Requests a key frame every 5 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        mISurface = new InputSurface(mEncoder.createInputSurface());
        mISurface.makeCurrent();

        mEncoder.start();
        mMuxer = new MediaMuxer(f.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    /**
     * Releases encoder, surface, then muxer, nulling each so a second call does nothing. stop()
     * throws IllegalStateException when the codec or muxer never started, as after an early
     * failure or cancel, so it is caught and release still runs.
     */
    private void releaseEncoder() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mISurface != null) {
            mISurface.release();
            mISurface = null;
        }
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                mMuxer.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mMuxer = null;
        }
    }

    /**
     * With eos false it returns as soon as no output is ready; with eos true it first signals end
     * of input, then keeps polling until the end-of-stream buffer arrives or the run is cancelled.
     */
    private void drainEncoder(boolean eos) {
        if (eos) {
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (mIsContinue) {
            ByteBuffer encodedData;

            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            // With eos true an empty poll just loops again, each poll waiting up to TIMEOUT_USEC.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!eos)
                    break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                    && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                MicroFilmImpl.debugLog('w', TAG, "(debugEncode) ", "drainEncoder (L:235): OUTPUT_BUFFERS_CHANGED", null);
                // Before Lollipop the buffer array is fetched again when the codec swaps buffers;
                // on newer versions getOutputBuffer is used per index and this status falls to the
                // negative-status branch.
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A second format change would need a new track in an already started muxer, which
                // MediaMuxer does not allow.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }


                MediaFormat newFormat = mEncoder.getOutputFormat();
                MicroFilmImpl.debugLog('w', TAG, "(debugEncode) ", "drainEncoder (L:245): OUTPUT_FORMAT_CHANGED, newFormat: " + newFormat, null);
                // The video track and, through setupAudioMuxer, the audio track are both added
                // here, since MediaMuxer accepts tracks only before start.
                mTrackIndex = mMuxer.addTrack(newFormat);
                mAudioEncode.setupAudioMuxer(mActivity, mMuxer, -1, mProgressDialog);
                if (mIsContinue) {
                    // Polls every 10 ms until the surface view is ready for the script reset,
                    // giving up on cancel or interrupt.
                    while (mSurfaceView.isReadyResetScript() == false && mIsContinue) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    MicroFilmImpl.debugLog('w', TAG, "(debugVideoTexture) ", "drainEncoder (L:282): isReadyResetScript", null);
                    VideoShow videoShow = ((VideoScript) mScript).getVideoTemplate();
                    // Rebuilds the script against the player, then sizes the renderer to the
                    // output, creates its textures, seeks to the start in milliseconds and starts
                    // decoding in encode mode, so frames drawn after this match the movie's start.
                    videoShow.resetScript(mPlayer);

                    MicroFilmImpl.debugLog('i', TAG, "(debugEncode) ", "drainEncoder:(L:286) setup renderer", null);
                    MixRenderer renderer = mPlayer.getRenderer();
                    renderer.onSizeChanged(mWidth, mHeight);
                    renderer.initTextureGL();
                    renderer.seekTo(mStartMicroSec / 1000);
                    renderer.startDecode(true);

                    // Started last and only when not cancelled; an unstarted muxer makes
                    // releaseEncoder's stop throw, which is caught there.
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (encoderStatus < 0) {

                MicroFilmImpl.debugLog('w', TAG, "(debugEncode) ", "drainEncoder (L:255): unexpected encoderStatus from encoder.dequeueOutputBuffer: " + encoderStatus, null);
                // let's ignore it
            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    encodedData = mEncoder.getOutputBuffer(encoderStatus);
                } else {
                    encodedData = encoderOutputBuffers[encoderStatus];
                }

                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample, since the muxer already got it
                    // through the format passed to addTrack.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // Narrows the buffer to the valid bytes described by mBufferInfo before
                    // writing.
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }

                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!eos) {
                        MicroFilmImpl.debugLog('w', TAG, "(debugEncode) ", "drainEncoder (L:288): reached end of stream unexpectedly", null);
                    } else {
                        MicroFilmImpl.debugLog('i', TAG, "(debugEncode) ", "drainEncoder (L:291): end of stream reached", null);
                    }
                    break;

                }
            }
        }
    }

    /**
     * t is in microseconds: t = 1500000 draws the scene at 1500 ms and stamps the frame 1500000000
     * ns, then swapBuffers submits it to the encoder's input surface.
     */
    private void generateFrame(MixRenderer renderer, long t) {
        renderer.drawGL(t / 1000);
        mISurface.setPresentationTime(t * 1000);
        mISurface.swapBuffers();

        if (mCallBack != null)
            mCallBack.updateProgress((t / 1000));
    }

    /**
     * Each dequeueOutputBuffer call waits up to 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;

    /**
     * Moves the file out of the "/.MiniMovie" path. If that text is absent the name stays the
     * same, and a missing file or a failed move returns the old name.
     */
    private String renameOutputFile(String oldname) {
        String newname = oldname.replace("/.MiniMovie", "/MiniMovie");
        File oldFile = new File(oldname);
        File newFile = new File(newname);
        if (oldFile.exists()) {
            if (!oldFile.renameTo(newFile))
                newname = oldname;
        } else {
            newname = oldname;
        }
        return newname;
    }

    /**
     * Deletes every entry in the save folder whose name lacks ".mp4", keeping finished movies;
     * listFiles returns null on an I/O error, hence the check.
     */
    private void clearUselessOutputFiles() {
        File file = new File(MicroFilmImpl.mSavePath);
        if (file == null || file.exists() == false || file.isDirectory() == false)
            return;
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.contains(".mp4");
            }
        };
        File[] tmpFiles = file.listFiles(fileNameFilter);
        if (tmpFiles != null) {
            for (File tmpFile : tmpFiles) {
                tmpFile.delete();

            }
        }
    }
}
