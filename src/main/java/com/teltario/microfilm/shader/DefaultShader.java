/*
 * Draws one textured quad per call with a GLES 2.0 program built from two raw shader resources,
 * taking its timing, scale, alpha and bounds from the element's current TransControl. The
 * constructor compiles and links the program and looks up every attribute and uniform location
 * once. drawRender then binds the element texture, and the blend texture when blending is active.
 * It picks texture coordinates, a view-times-model matrix and an optional scissor range from the
 * bound type and draw type, multiplies in the projection, and draws a four-vertex triangle strip.
 * getEffectMatrix supplies the translate-and-rotate matrix that replaces the model matrix on some
 * paths.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.GLUtil;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DefaultShader extends Shader {
	
	private int mProgram;
	private ProcessGL mProcessGL;
	
	private int mPositionHandle;
	private int mTextureHandle;
	private int mSamplerHandle;
	private int mSamplerBlendHandle;	
	private int mMVPMatrixHandle;
	private int mMVMMatrixHandle;
    /**
     * Scratch matrix overwritten on every drawRender: first view times model (or effect) matrix,
     * then projection times that result.
     */
    private float[] mMVPMatrix = new float[16];
	private int mAlphaHandle;
	private int mResolutionHandle;
	private int mThemeHandle;
	private int mSetBoundHandle;
	private int mBoundHandle;
		
	public DefaultShader(PreviewContext activity, ProcessGL processgl) {
		super(activity);
		mProcessGL	= processgl;	
		// Needs a current GL context; if linking fails every handle field keeps its default 0.
		CreateProgram();
	}
	
	public void drawRender(float[] modelmatrix, float[] viewmatrix, float[] projmatrix
		, LoadTexture.TextureData texturedata, ElementInfo elementinfo , int drawtype) {

		long elapsetime = elementinfo.timer.getElapse();
		TransControl mTrans  = elementinfo.effect.getTrans(elapsetime);
		// With no transition state at this elapsed time, the method returns before touching any GL
		// state.
		if(mTrans==null)
			return;
		
    	boolean mIsScissor = false;

    	// Draw type 2070 is kept only while the transition reports itself as a transition;
    	// otherwise the default coordinate path below is used.
    	if(drawtype==2070 && !mTrans.getIsTransition())
    		drawtype = 0;
    	
		GLES20.glUseProgram(mProgram);
		
    	GLES20.glActiveTexture(texturedata.mTextureUnit);
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturedata.mTextureName);
  		GLES20.glUniform1i(mSamplerHandle, texturedata.mTextureID);
	   	// The blend texture is bound only when ProcessGL reports blend mode and cache entry 5
	   	// exists; otherwise mTheme is set to 0 so a value left from an earlier draw with this
	   	// program does not persist.
	   	if(mProcessGL.UseBlendMode(true) && 
	    		(LoaderCache.get(5)!=null))
	    {
	    	GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
	    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
	  		GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
	    	GLES20.glUniform1f(mThemeHandle, (float)mProcessGL.getBlendDrawType());
	    }else{
	    	GLES20.glUniform1f(mThemeHandle, 0.0f);
	    }
		
		// Starts as the element's own coordinates; the scaled 601 case and draw type 2070 replace
		// it with a freshly allocated direct buffer.
		FloatBuffer textcoords = elementinfo.mSTextureCoords;

		int mBound = mTrans.getBoundType();
    	float[] runPos		= mTrans.getRunPos();
    	float  scaleSize 	= mTrans.getScaleSize(elapsetime-mTrans.getPrevTime());
    	
    	float CenterX	= elementinfo.mCenterX;
    	float CenterY	= elementinfo.mCenterY;
    	// Shifts the center so a window textW wide stays inside 0..1, e.g. mCenterX 0.1 and textW
    	// 0.4 give 0.1-0.2 = -0.1, so CenterX becomes 0.2 and the window spans 0..0.4. Each test
    	// reads the original mCenterX, so when the window is wider than 1 both fire and the later
    	// one wins.
    	if(elementinfo.mCenterX - elementinfo.textW/2 < 0.0f) 
    		CenterX = elementinfo.mCenterX+Math.abs(elementinfo.mCenterX-elementinfo.textW/2);
    	
    	if(elementinfo.mCenterX + elementinfo.textW/2 > 1.0f) 
    		CenterX = elementinfo.mCenterX-Math.abs(elementinfo.mCenterX+elementinfo.textW/2-1.0f);
    	
    	if(elementinfo.mCenterY - elementinfo.textH/2 < 0.0f) 
    		CenterY = elementinfo.mCenterY+Math.abs(elementinfo.mCenterY-elementinfo.textH/2);
    	
    	if(elementinfo.mCenterY + elementinfo.textH/2 > 1.0f) 
    		CenterY = elementinfo.mCenterY-Math.abs(elementinfo.mCenterY+elementinfo.textH/2-1.0f);
    	
    	// Half extents shrink as scaleSize grows: textW 0.4 with scaleSize 2 gives TWidth 0.1, so
    	// the quad samples a 0.2-wide region and the texture appears magnified.
    	float TWidth	= (elementinfo.textW/scaleSize)/2;
    	float THeight	= (elementinfo.textH/scaleSize)/2;

    	// -1 means no scissor range on that axis; the scissor code below only acts on values of 0
    	// or more.
    	float XStartPos = -1.0f, XEndPos = -1.0f, YStartPos = -1.0f, YEndPos = -1.0f;
    	switch(mBound) {
		case 601:
	    	GLES20.glUniform1f(mSetBoundHandle, 0.0f);
			// Only a scale above 1 switches to cropped coordinates and the effect matrix;
			// otherwise the element's coordinates and model matrix are used unchanged.
			if( scaleSize>1.0f ) {

	        	float[] mScaleTextCoordsData = {
	        		      CenterX-TWidth, CenterY-THeight, 
	        		      CenterX+TWidth, CenterY-THeight, 
	        		      CenterX-TWidth, CenterY+THeight, 
	        		      CenterX+TWidth, CenterY+THeight};        	
	            textcoords = ByteBuffer.allocateDirect(mScaleTextCoordsData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	            textcoords.put(mScaleTextCoordsData).position(0);
	    		Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, 
	    				getEffectMatrix(mTrans, elapsetime-mTrans.getPrevTime()), 0);
			}else{
				Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);
			}
			break;
		case 602:	
	    	GLES20.glUniform1f(mSetBoundHandle, 0.0f);
	    	mIsScissor = true;
			
			// Maps runPos from -1..1 to a screen fraction 0..1, e.g. -0.5 gives 0.25; values above
			// 1 clamp to 1, and values below -1 leave -1, which disables the horizontal scissor.
			if( runPos[0]>=-1.0f && runPos[0]<=1.0f) XStartPos = (1.0f+runPos[0])/2.0f;
			else if( runPos[0]>1.0f) XStartPos = 1.0f;
	    	
	    	if( runPos[1]>=-1.0f && runPos[1]<=1.0f) XEndPos = (1.0f+runPos[1])/2.0f;
			else if( runPos[1]>1.0f) XEndPos = 1.0f;
	    	Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);
			
			break;
		case 603:
	    	GLES20.glUniform1f(mSetBoundHandle, 0.0f);
	    	mIsScissor = true;
			
			// Same mapping as the horizontal case, applied vertically: runPos 0.5 gives 0.75.
			if( runPos[0]>=-1.0f && runPos[0]<=1.0f) YStartPos = Math.abs((runPos[0]-(-1.0f))/2.0f);
			else if( runPos[0]>1.0f) YStartPos = 1.0f;
	    	
	    	if( runPos[1]>=-1.0f && runPos[1]<=1.0f) YEndPos = Math.abs((runPos[1]-(-1.0f))/2.0f);
			else if( runPos[1]>1.0f) YEndPos = 1.0f;
			Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);

	    	break;
		case 604:
	    	GLES20.glUniform1f(mSetBoundHandle, 4.0f);
	    	// Instead of scissoring, these two cases pass a mode value and the raw runPos array to
	    	// the fragment shader's mBound uniform.
	    	GLES20.glUniform1fv(mBoundHandle, runPos.length, runPos, 0);			
			Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);
	    	break;
		case 605:
	    	GLES20.glUniform1f(mSetBoundHandle, 5.0f);
	    	GLES20.glUniform1fv(mBoundHandle, runPos.length, runPos, 0);			
			Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);
	    	break;
	    	
    	case 2070:

	    	GLES20.glUniform1f(mSetBoundHandle, 0.0f);
			// The effect matrix stands in for the model matrix.
			Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, 
					getEffectMatrix(mTrans, elapsetime-mTrans.getPrevTime()), 0);
	    	break;
    	default: 
	    	GLES20.glUniform1f(mSetBoundHandle, 0.0f);
			Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);
		}
		
    	switch(drawtype) {	
    	case 2070:

    		// Clamps the center with the unscaled half size, then multiplies the half size by
    		// scaleSize, e.g. textW 0.4 and scaleSize 0.5 give tmpW 0.1.
    		float tmpW = (elementinfo.textW)/2;
    		float tmpH = (elementinfo.textH)/2;
    		float SCenterX = elementinfo.mCenterX;
    		float SCenterY = elementinfo.mCenterY;

    		if(SCenterX - tmpW < 0.0f) SCenterX = SCenterX+Math.abs(SCenterX-tmpW);
    		if(SCenterX + tmpW > 1.0f) SCenterX = SCenterX-Math.abs(SCenterX+tmpW-1.0f);
    		if(SCenterY - tmpH < 0.0f) SCenterY = SCenterY+Math.abs(SCenterY-tmpH);
    		if(SCenterY + tmpH > 1.0f) SCenterY = SCenterY-Math.abs(SCenterY+tmpH-1.0f);

    		tmpW = tmpW*scaleSize;
    		tmpH = tmpH*scaleSize;

	        float[] mTextCoordsData = {
	        		      SCenterX-tmpW, SCenterY-tmpH, 
	        		      SCenterX+tmpW, SCenterY-tmpH, 
	        		      SCenterX-tmpW, SCenterY+tmpH, 
	        		      SCenterX+tmpW, SCenterY+tmpH};
	        
	        textcoords = ByteBuffer.allocateDirect(mTextCoordsData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	        textcoords.put(mTextCoordsData).position(0);
	    	
	        textcoords.position(0);
	    	GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, textcoords);
	    	GLES20.glEnableVertexAttribArray(mTextureHandle);

	    	// Reset before glVertexAttribPointer, which reads a client buffer from its current
	    	// position.
	    	elementinfo.mSVertices.position(0);
	    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementinfo.mSVertices);
	    	GLES20.glEnableVertexAttribArray(mPositionHandle);
			break;
    	default:

	    	textcoords.position(0);
	    	GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, textcoords);
	    	GLES20.glEnableVertexAttribArray(mTextureHandle);

	    	elementinfo.mSVertices.position(0);
	    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementinfo.mSVertices);
	    	GLES20.glEnableVertexAttribArray(mPositionHandle);
    	}
		    	
    	// Alpha, like scale and the effect matrix, is evaluated at the time elapsed since the
    	// transition's previous time.
    	GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha(elapsetime-mTrans.getPrevTime()));
    	
		GLES20.glUniform2f(mResolutionHandle, (float)mProcessGL.ScreenWidth, (float)mProcessGL.ScreenHeight);

	    // The clone is needed because Android's Matrix.multiplyMM does not allow the result array
	    // to overlap an input.
	    Matrix.multiplyMM(mMVPMatrix 	, 0, projmatrix, 0, mMVPMatrix.clone(), 0);
		// uMVMMatrix always receives the raw model matrix, even when the effect matrix replaced it
		// in the MVP.
		GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, modelmatrix, 0);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
        if(mIsScissor) {
        	// Example: ScreenWidth 1080 with XStartPos 0.25 and XEndPos 0.75 gives a scissor box
        	// starting at x 270 with width 540, spanning the full height.
        	if(XStartPos>=0.0f || YStartPos>=0.0f) {
        		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        		if( XStartPos>=0.0f )
        			GLES20.glScissor((int)((float)(mProcessGL.ScreenWidth)*XStartPos+0.5f), 0, 
        					 (int)((float)(mProcessGL.ScreenWidth)*(XEndPos-XStartPos)+0.5f),(int) mProcessGL.ScreenHeight);
        		if( YStartPos>=0.0f ) {
        			// scissor origin is the bottom edge, so flip the range
        			float tmp = YStartPos;
        			// Start 0 and end 0.5 become 0.5 and 1.0 measured from the bottom; a range
        			// centered on the middle, like 0.25..0.75, is unchanged.
        			YStartPos = 1.0f-YEndPos;
        			YEndPos = 1.0f - tmp;
        			GLES20.glScissor(0, (int)((float)(mProcessGL.ScreenHeight)*YStartPos+0.5f), 
        					mProcessGL.ScreenWidth, (int)((float)(mProcessGL.ScreenHeight)*(YEndPos-YStartPos)+0.5f));
        		}
        	}
        }
        // Color is blended by source alpha, while destination alpha accumulates additively.
        GLES20.glBlendFuncSeparate( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA
        		, GLES20.GL_ONE, GLES20.GL_ONE);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Scissor and blend are switched off again so later draws start without them.
        if(mIsScissor)
        	GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	    GLES20.glDisable(GLES20.GL_BLEND);
	    checkGlError("DefaultShader");

	}
	
	/**
	 * Starts from a fresh identity matrix, translates by the transition's X and Y at elapsetime,
	 * then rotates about the X, Y or Z axis for rotate types 1, 2 or 3; any other type only
	 * translates. Callers pass time relative to the transition's previous time.
	 */
	public float[] getEffectMatrix( TransControl mTrans, long elapsetime ) {
		
		float[] mMVPMatrix = new float[16];
		Matrix.setIdentityM(mMVPMatrix, 0);
		
    	Matrix.translateM(mMVPMatrix, 0, mTrans.getTransitionX(elapsetime), mTrans.getTransitionY(elapsetime), 0);
		switch(mTrans.getRotateType()) {
		case 1:
	    	Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapsetime), 1.0f, 0.0f, 0.0f);
			break;
		case 2:
	    	Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapsetime), 0.0f, 1.0f, 0.0f);
		break;
		case 3:
	    	Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapsetime), 0.0f, 0.0f, 1.0f);		
		break;
		default:
		}

		return mMVPMatrix;
	}
	
	/**
	 * Compiles both stages through GLUtil; if linking returns 0 it logs the failure and skips the
	 * handle lookups.
	 */
	private void CreateProgram() {
		int vertexshader	= GLUtil.compileShader( GLES20.GL_VERTEX_SHADER, VertexShader());
		int fragshader		= GLUtil.compileShader( GLES20.GL_FRAGMENT_SHADER, FragmentShader());
	
		checkGlError("DefaultShader");
	
		mProgram = GLUtil.createAndLinkProgram(vertexshader, fragshader);
		
		if (mProgram == 0) {
			Log.e("DefaultShader", "mProgram is 0");
			return;
		}
		
		mPositionHandle			= GLES20.glGetAttribLocation( mProgram, "aPosition" );
		mTextureHandle			= GLES20.glGetAttribLocation( mProgram, "aTextureCoord" );
		mSamplerHandle  		= GLES20.glGetUniformLocation( mProgram, "Texture" );	
		mSamplerBlendHandle		= GLES20.glGetUniformLocation( mProgram, "TextureBlend" );	
		mMVPMatrixHandle		= GLES20.glGetUniformLocation( mProgram, "uMVPMatrix" );
		mMVMMatrixHandle		= GLES20.glGetUniformLocation( mProgram, "uMVMMatrix" );
		mAlphaHandle			= GLES20.glGetUniformLocation( mProgram, "mAlpha" );
		mResolutionHandle 		= GLES20.glGetUniformLocation( mProgram, "resolution" );
		mThemeHandle			= GLES20.glGetUniformLocation(mProgram, "mTheme");
		mSetBoundHandle			= GLES20.glGetUniformLocation(mProgram, "mSetBound");
		mBoundHandle		 	= GLES20.glGetUniformLocation(mProgram, "mBound");
		
		checkGlError("DefaultCreateProgram");	
	}
	
	private String VertexShader() {
		return getShaderRaw(R.raw.bitmap_vertex_shader);
	}
	
	private String FragmentShader() {
		return getShaderRaw(R.raw.bitmap_fragment_shader);
	}
}
