/*
 * Keeps the list of texture holders and coordinates their work across two threads. Changes
 * requested from the caller's thread are applied to the textures directly, while every GL call is
 * queued and later drained on the GL thread by runPreOnDrawGL. For video, seekTo or sendRequest
 * records a target time and a set of pending holders. Frames reported through onVideoReady at
 * exactly that time remove holders from the set, and once none remain, a thread blocked in
 * waitForDecode is woken. The last size passed to onSizeChanged is applied to holders that are
 * added or replaced later.
 */
package com.teltario.microfilm.engine.texture;

import com.teltario.microfilm.app.MicroFilmImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TextureManager implements TextureHolder.VideoReadyListener {
    /**
     * Returned by seekTo and cleared on the next call, so all callers share this single list.
     */
    private ArrayList<Thread> mSeekThreadList = new ArrayList<>();
    private transient long mCurrentTimeMs;
    private transient int mHeight;
    /**
     * FIFO queue of GL work; only runPreOnDrawGL executes it.
     */
    private final transient LinkedList<Runnable> mPreOnDrawList = new LinkedList<>();
    private final List<TextureHolder> mTextureHolderList = new ArrayList<>();
    private final transient Object mWaitLock = new Object();
    private transient int mWidth;
    /**
     * Initialized video holders that still owe a frame for mCurrentTimeMs.
     */
    private final transient List<TextureHolder> mTimeoutVideoList = new ArrayList<>();

    public List<TextureHolder> getTextureHolderList() {
        return this.mTextureHolderList;
    }

    /**
     * Frames for any other time are ignored, so late frames from an earlier request do not count.
     * The waiting thread is notified only when the last pending holder reports.
     */
    public void onVideoReady(TextureHolder holder, long timeMsec) {
        if (timeMsec == this.mCurrentTimeMs) {
            synchronized (this.mTimeoutVideoList) {
                this.mTimeoutVideoList.remove(holder);
                if (this.mTimeoutVideoList.isEmpty()) {
                    synchronized (this.mWaitLock) {
                        this.mWaitLock.notify();
                    }
                }
            }
        }
    }

    /**
     * Returns at once when nothing is pending. A negative timeout waits without limit; otherwise
     * the wait lasts at most timeoutMsec. The caller is not told whether the wait ended by timeout
     * or by completion.
     */
    public void waitForDecode(long timeoutMsec) throws InterruptedException {
        synchronized (this.mWaitLock) {
            if (!this.mTimeoutVideoList.isEmpty()) {
                if (timeoutMsec < 0) {
                    this.mWaitLock.wait();
                } else {
                    this.mWaitLock.wait(timeoutMsec);
                }
            }
        }
    }

    public void stopDecode() {
        synchronized (this.mTextureHolderList) {
            MicroFilmImpl.debugLog('w', "TextureManager", "(debugPlay) ", "stopDecode:(L:70) ", null);
            for (TextureHolder holder : this.mTextureHolderList) {
                if (holder.isVideo()) {
                    holder.getVideoTexture().stopDecode();
                }
            }
        }
    }

    public void setStartState() {
        synchronized (this.mTextureHolderList) {
            for (TextureHolder holder : this.mTextureHolderList) {
                if (holder.isVideo()) {
                    holder.getVideoTexture().setStartState();
                }
            }
        }
    }

    public void startDecode(boolean isEncode) {
        synchronized (this.mTextureHolderList) {
            for (TextureHolder holder : this.mTextureHolderList) {
                if (holder.isVideo()) {
                    holder.getVideoTexture().startDecode(isEncode);
                }
            }
        }
    }

    /**
     * Uninitialized video textures are neither seeked nor waited for. The threads returned by each
     * video texture's seekTo are collected, and null results are skipped.
     */
    public ArrayList<Thread> seekTo(long timeMsec) {
        this.mCurrentTimeMs = timeMsec;
        synchronized (this.mTimeoutVideoList) {
            this.mTimeoutVideoList.clear();
            this.mSeekThreadList.clear();
            synchronized (this.mTextureHolderList) {
                for (TextureHolder holder : this.mTextureHolderList) {
                    if (holder.isVideo() && holder.getVideoTexture().isInitialized()) {
                        this.mTimeoutVideoList.add(holder);
                        MicroFilmImpl.debugLog('i', "TextureManager", "(debugSeek) ", "seekTo:(L:107) ", null);
                        Thread seek = holder.getVideoTexture().seekTo(timeMsec);
                        if (seek != null) {
                            this.mSeekThreadList.add(seek);
                        }
                    }
                }
            }
        }
        return this.mSeekThreadList;
    }

    /**
     * Sets up the pending set the same way as seekTo, but asks each video for an update at the
     * given time instead of seeking.
     */
    public void sendRequest(long timeMsec) {
        this.mCurrentTimeMs = timeMsec;
        synchronized (this.mTimeoutVideoList) {
            this.mTimeoutVideoList.clear();
            synchronized (this.mTextureHolderList) {
                for (TextureHolder holder : this.mTextureHolderList) {
                    if (holder.isVideo() && holder.getVideoTexture().isInitialized()) {
                        this.mTimeoutVideoList.add(holder);
                        holder.getVideoTexture().requestUpdate(timeMsec);
                    }
                }
            }
        }
    }

    /**
     * The texture is sized with the manager's last dimensions before the holder is listed; its GL
     * texture is created later on the GL thread.
     */
    public void addTextureHolder(final TextureHolder holder) {
        if (holder.getTexture() != null) {
            holder.getTexture().sizeChanged(this.mWidth, this.mHeight);
        }
        // The link equals the holder's index at insertion, e.g. 0 for the first holder;
        // deleteTexture does not renumber the others.
        holder.setLink(this.mTextureHolderList.size());
        synchronized (this.mTextureHolderList) {
            this.mTextureHolderList.add(holder);
        }
        holder.setFrameReadyListener(this);
        preOnDraw(new Runnable() {
            public void run() {
                if (holder.getTexture() != null) {
                    holder.getTexture().initGL();
                }
            }
        });
    }

    /**
     * The swap happens immediately. Destroying the old GL texture, creating the new one and
     * seeking a new video to mCurrentTimeMs all wait for the GL thread, and that seek does not add
     * the holder to the pending set.
     */
    public void replaceTexture(final TextureHolder holder, final Texture texture) {
        final Texture oldTexture = holder.getTexture();
        if (texture != null) {
            texture.sizeChanged(this.mWidth, this.mHeight);
        }
        holder.setTexture(texture);
        preOnDraw(new Runnable() {
            public void run() {
                if (oldTexture != null) {
                    oldTexture.destroyGL();
                }
                if (texture != null) {
                    texture.initGL();
                }
                if (holder.isVideo()) {
                    holder.getVideoTexture().seekTo(TextureManager.this.mCurrentTimeMs);
                }
            }
        });
    }

    /**
     * The holder stops reporting frames immediately; the GL texture is released on the next drain.
     */
    public void deleteTexture(final TextureHolder holder) {
        final Texture oldTexture = holder.getTexture();
        holder.setTexture(null);
        preOnDraw(new Runnable() {
            public void run() {
                if (oldTexture != null) {
                    oldTexture.destroyGL();
                }
            }
        });
        synchronized (this.mTextureHolderList) {
            this.mTextureHolderList.remove(holder);
        }
    }

    public void initGL() {
        synchronized (this.mTextureHolderList) {
            for (TextureHolder holder : this.mTextureHolderList) {
                if (holder.getTexture() != null) {
                    holder.getTexture().initGL();
                }
            }
        }
    }

    public void updateTextureGL() {
        synchronized (this.mTextureHolderList) {
            for (TextureHolder holder : this.mTextureHolderList) {
                if (holder.isVideo()) {
                    holder.getVideoTexture().updateTextureGL();
                }
            }
        }
    }

    public void destroyGL() {
        synchronized (this.mTextureHolderList) {
            for (TextureHolder holder : this.mTextureHolderList) {
                if (holder.getTexture() != null) {
                    holder.getTexture().destroyGL();
                }
            }
        }
    }

    /**
     * The dimensions are kept for textures added later. The queued initGL calls upload any rebuilt
     * bitmap; a BitmapTexture that skipped rebuilding has no bitmap, so its existing GL texture
     * stays.
     */
    public void onSizeChanged(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        synchronized (this.mTextureHolderList) {
            for (final TextureHolder holder : this.mTextureHolderList) {
                final Texture texture = holder.getTexture();
                if (texture != null) {
                    texture.sizeChanged(width, height);
                    preOnDraw(new Runnable() {
                        public void run() {
                            texture.initGL();
                        }
                    });
                }
            }
        }
    }

    private void preOnDraw(Runnable runnable) {
        synchronized (this.mPreOnDrawList) {
            this.mPreOnDrawList.add(runnable);
        }
    }

    /**
     * Runs the tasks in the order they were queued while holding the queue lock, so a preOnDraw
     * call from another thread waits until draining ends. Tasks queued by a running task are run
     * in the same drain.
     */
    public void runPreOnDrawGL() {
        synchronized (this.mPreOnDrawList) {
            while (!this.mPreOnDrawList.isEmpty()) {
                this.mPreOnDrawList.poll().run();
            }
        }
    }
}
