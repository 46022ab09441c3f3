/*
 * Wraps a texture manager and a drawable manager behind one renderer, forwarding size, GL setup,
 * decode and teardown calls to them. Encoder drives it in the order onSizeChanged, initTextureGL,
 * seekTo, startDecode, then drawGL per frame, stopDecode and destroyGL. seekTo and drawGL hold the
 * same monitor, so a frame is never drawn while a seek is in progress.
 */
package com.teltario.microfilm.engine;

import android.util.Log;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.drawable.GlDrawableGroup;
import com.teltario.microfilm.engine.drawable.GlDrawableManager;
import com.teltario.microfilm.engine.texture.Texture;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.engine.texture.TextureManager;
import com.teltario.microfilm.engine.texture.VideoTexture;

import java.util.ArrayList;
import java.util.List;

public class MixRenderer {
	private TextureManager mTextureManager = new TextureManager();
	private GlDrawableManager mDrawableManager = new GlDrawableManager();

    public GlDrawableGroup getDrawableRoot() {
        return mDrawableManager.getRoot();
    }
    
    List<TextureHolder> getTextureList() {
    	return mTextureManager.getTextureHolderList();
    }
    
    public void addTextureHolder(TextureHolder texture) {
    	mTextureManager.addTextureHolder(texture);
    }
    
    public void replaceTexture(TextureHolder oldTexture, Texture newTexture) {
        mTextureManager.replaceTexture(oldTexture, newTexture);
    }

    public void deleteTexture(TextureHolder textureHolder) {
        mTextureManager.deleteTexture(textureHolder);
    }
    
    public void setStartState() {
        mTextureManager.setStartState();
    }
    
    void startDecode(boolean isEncodeThread) {
        mTextureManager.startDecode(isEncodeThread);
    }
    
    void stopDecode() {
        mTextureManager.stopDecode();
    }
    
   /**
    * Joins each seek thread the texture manager starts; since the lock is held, drawGL blocks
    * until every video texture has finished seeking.
    */
   public void seekTo(long msec) {
       Log.d("MixRenderer","seekTo "+msec);
       synchronized(this) {
           ArrayList<Thread> threads = mTextureManager.seekTo(msec);
           for(Thread thread : threads) {
               MicroFilmImpl.debugLog('w',"MixRenderer","(debugSeek) ","seekTo:(L:79) waitForSeek join start: "+((VideoTexture.SeekToThread) thread).TAG,null);
               try {
                   thread.join();
               } catch (InterruptedException e1) {
                   e1.printStackTrace();
               }
               MicroFilmImpl.debugLog('i',"MixRenderer","(debugSeek) ","seekTo:(L:86) waitForSeek join end:"+((VideoTexture.SeekToThread) thread).TAG,null);
           }
       }
    }
   
	public void initTextureGL() {
		mTextureManager.initGL();
	}

	/**
	 * Per frame it runs queued pre-draw work, asks textures for the frame at timeMS, waits for
	 * decoding, uploads decoded frames, then draws the drawable tree. An interrupt during the wait
	 * is only logged; the update and draw still run.
	 */
	public void drawGL(long timeMS) {
        synchronized(this) {
            mTextureManager.runPreOnDrawGL();
            mTextureManager.sendRequest(timeMS);
            try {
                mTextureManager.waitForDecode(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mTextureManager.updateTextureGL();
            mDrawableManager.drawGL(timeMS);
        }
	}
	
	/**
	 * Textures are destroyed before drawables.
	 */
	public void destroyGL() {
		mTextureManager.destroyGL();
		mDrawableManager.destroyGL();
	}
	
	public void onSizeChanged(int w, int h) {
		MicroFilmImpl.debugLog('i',"MixRenderer", "(debugMicroViewSizeChanged) ","onSizeChanged (L:126): screen = "+w+" x "+h, null);
		mTextureManager.onSizeChanged(w, h);
		mDrawableManager.onSizeChanged(w, h);
	}
}
