/*
 * Draws a picture frame over the movie with OpenGL ES 2.0. BindTexture looks up the Frames object
 * chosen by an element's effect and uploads its bitmap into a texture unit. FramesVertex builds
 * the quad and texture-coordinate buffers that the bitmap is mapped onto. RecycleBitmap frees the
 * decoded bitmap, and the next upload decodes it again.
 */
package com.teltario.microfilm.draw;

import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.frames.Frames;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FramesLoader{
	private ProcessGL mProcessGL;
	public FloatBuffer mFramesVertices, mFramesTextureCoords;
	private MicroMovieActivity mActivity;
	public Frames mFrames;

	public FramesLoader(MicroMovieActivity activity, ProcessGL processGL){
		mActivity = activity;
		mProcessGL = processGL;
	}

	/**
	 * Activates texture unit GL_TEXTURE0 + id, binds it and uploads the bitmap at mip level 0.
	 * Returns false when no frame matches or its bitmap is null; mFrames is overwritten either
	 * way.
	 */
	public boolean BindTexture(int id, ElementInfo info){
		mFrames = mActivity.mFramesManage.getFrames(info.effect.getFramesID());
		if(mFrames!=null){
			if(mFrames.getFramesBitmap()!=null){
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + (id));
				mActivity.mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D, (id));
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mFrames.getFramesBitmap(),0);
				return true;
			}
		}
		return false;
	}

	/**
	 * After destoryBitmap clears the cache, the next getFramesBitmap call decodes the resource
	 * again.
	 */
	public void RecycleBitmap(ElementInfo info){
		Frames mFrame = mActivity.mFramesManage.getFrames(info.effect.getFramesID());
		if(mFrame!=null){
			mFrame.destoryBitmap();
		}
	}

	/**
	 * The quad spans ±ScreenRatio on X and ±1 on Y. The corner order (bottom-left, bottom-right,
	 * top-left, top-right) suits a four-vertex triangle strip.
	 */
	public void FramesVertex() {
		final float[] mVerticesData = new float[] {
				// X, Y, Z
				-mProcessGL.ScreenRatio, -1.0f, 0.0f,
				mProcessGL.ScreenRatio, -1.0f, 0.0f,
				-mProcessGL.ScreenRatio, 1.0f, 0.0f,
				mProcessGL.ScreenRatio, 1.0f, 0.0f,
		};
		final float[] mTextCoordsData = new float[] {
				// U, V
				0.0f, 0.0f,
				1.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 1.0f,
		};
		// Four bytes per float, so 12 floats take 48 bytes. Native order and position(0) let GL
		// read the data from the start.
		mFramesVertices = ByteBuffer.allocateDirect(mVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) mFramesVertices.put(mVerticesData)).position(0);
		mFramesTextureCoords = ByteBuffer.allocateDirect(mTextCoordsData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) mFramesTextureCoords.put(mTextCoordsData)).position(0);
	}
}
