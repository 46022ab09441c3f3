/*
 * Draws one textured quad for a string, subtitle, sticker, border or slogan, using one shader
 * program compiled in the constructor, which therefore needs a current GL context. drawRender
 * binds the element texture and, when blend mode applies, a blend texture from ProcessGL. It then
 * points the position and coordinate attributes at buffers held by the matching item or loader,
 * composes the model-view-projection matrix, and draws a four-vertex strip. Blending is enabled
 * only around that draw call and any GL error throws.
 */
package com.teltario.microfilm.draw;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.item.BorderItem;
import com.teltario.microfilm.item.StickerItem;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

public class DrawShader {
    private PreviewContext mActivity;
    private ProcessGL mProcessGL;

    /**
     * Scratch matrices reused by every drawRender call, so no arrays are allocated per frame.
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mMVMatrix = new float[16];
    private int mProgram;
    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int mTextureHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mResolutionHandle;
    private int mThemeHandle;

    public DrawShader(PreviewContext activity, ProcessGL processGL) {
        mActivity =activity;
        mProcessGL = processGL;
        CreateProgram();
    }

    /**
     * For a subtitle, mModelMatrix is translated in place, so the caller's array changes. When the
     * item isn't initialised, it returns before drawing but after the program and textures are
     * already bound.
     */
    public void drawRender(float[] mModelMatrix, float[] mViewMatrix, float[] mProjectionMatrix, LoadTexture.TextureData mTextureData, ElementInfo mElementInfo, int mType) {
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(mTextureData.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);
        // A sampler uniform takes a texture unit index, not a texture name, so mTextureID must be
        // the index of mTextureUnit.
        GLES20.glUniform1i(mSamplerHandle, mTextureData.mTextureID);

        // The blend texture is bound only when blend mode is on, its type isn't 5 and LoaderCache
        // holds entry 5; otherwise mTheme gets 0.0 in place of the blend draw type.
        if (mProcessGL.UseBlendMode(false) && mProcessGL.getBlendModeType() != 5 && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else {
            GLES20.glUniform1f(mThemeHandle, 0.0f);
        }

        switch (mType) {
            case ProcessGL.DRAW_STRING:
                mProcessGL.mStringLoader.mStringTextureCoords.position(0);
                GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mProcessGL.mStringLoader.mStringTextureCoords);
                GLES20.glEnableVertexAttribArray(mTextureHandle);
                mProcessGL.mStringLoader.mStringVertices.position(0);
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mProcessGL.mStringLoader.mStringVertices);
                GLES20.glEnableVertexAttribArray(mPositionHandle);
                break;
            case ProcessGL.DRAW_SUBTITLE: {
                SubTitle mSubTitle = (SubTitle) mElementInfo.effect.getLiteral();
                if(mSubTitle != null && mSubTitle.IsInitial()) {
                    mSubTitle.mTextureCoords.position (0);
                    GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mSubTitle.mTextureCoords);
                    GLES20.glEnableVertexAttribArray(mTextureHandle);
                    mSubTitle.mVertices.position (0);
                    GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mSubTitle.mVertices);
                    GLES20.glEnableVertexAttribArray (mPositionHandle);
                    // The x shift is ScreenRatio × mXDiff. It must run before the matrix products
                    // below, or it would not reach this draw.
                    Matrix.translateM (mModelMatrix, 0, mProcessGL.ScreenRatio * ((SubTitle) mElementInfo.effect.getLiteral ()).mXDiff, 0.0f, 0.0f);
                } else {
                    return;
                }
                break;
            }
            case ProcessGL.DRAW_STICKER: {
                StickerItem mSticker = mActivity.mStickerManager.getSticker(mElementInfo.effect.getSticker().mStickerID);
                if(mSticker != null && mSticker.IsInitial()) {
                    mSticker.mTextureCoords.position (0);
                    GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mSticker.mTextureCoords);
                    GLES20.glEnableVertexAttribArray(mTextureHandle);
                    mSticker.mVertices.position (0);
                    GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mSticker.mVertices);
                    GLES20.glEnableVertexAttribArray(mPositionHandle);
                } else {
                    return;
                }
                break;
            }
            case ProcessGL.DRAW_BORDER:
                BorderItem mBorder = mActivity.mBorderManager.getBorder(mElementInfo.effect.getBorder().mBorderID);
                if(mBorder != null && mBorder.IsInitial()) {
                    mBorder.mTextureCoords.position (0);
                    GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mBorder.mTextureCoords);
                    GLES20.glEnableVertexAttribArray(mTextureHandle);
                    mBorder.mVertices.position (0);
                    GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mBorder.mVertices);
                    GLES20.glEnableVertexAttribArray(mPositionHandle);
                } else {
                    return;
                }
                break;
            case ProcessGL.DRAW_SLOGAN:
                Slogan mSlogan = mElementInfo.effect.getSlogan();
                if(mSlogan != null && mSlogan.IsInitial()) {
                    mSlogan.mTextureCoords.position(0);
                    GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mSlogan.mTextureCoords);
                    GLES20.glEnableVertexAttribArray(mTextureHandle);
                    mSlogan.mVertices.position(0);
                    GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mSlogan.mVertices);
                    GLES20.glEnableVertexAttribArray(mPositionHandle);
                } else {
                    return;
                }
                break;
        }

        // Screen size in pixels for the fragment shader's resolution uniform.
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);

        // MV = View × Model, then MVP = Projection × MV, so each vertex is transformed by model,
        // view and projection in that order.
        Matrix.multiplyMM(mMVMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour becomes src × dst alpha + dst × (1 − src alpha), while dst alpha stays unchanged.
        // Example: src alpha 0.5 over dst alpha 1 gives src + 0.5 × dst.
        GLES20.glBlendFuncSeparate(GLES20.GL_DST_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                                   GLES20.GL_ZERO, GLES20.GL_ONE);
        // With stride 0, each buffer must hold four tightly packed vertices: 3 floats of position
        // and 2 of texture coordinate each.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Throws on the first pending GL error, so a bad draw stops the frame instead of passing
        // silently.
        checkGlError ("SloganPage");
    }

    /**
     * On link failure mProgram is 0 and only a log line is written; the handles keep their default
     * 0.
     */
    private void CreateProgram() {
        int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fragmentShaderHandle = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

        checkGlError("DrawShader");
        mProgram = GLUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);
        if((mProgram) == 0)
        {
            Log.e("DrawShader","mProgram is 0");
        }
        else
        {
            // These names must match the shader sources; a name the linked program lacks yields
            // location -1.
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
            mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
            mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
            mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
            checkGlError ("SloganCreateProgram");
        }
    }

    /**
     * Passes only the xy of the texture coordinate on, and places each vertex by the MVP matrix
     * alone.
     */
    private String VertexShader() {
        return "uniform mat4 uMVPMatrix;                       \n"
            + "attribute vec4 aPosition;                      \n"
            + "attribute vec4 aTextureCoord;                  \n"
            + "varying vec2 vTextureCoord;                    \n"
            + "void main() {                                  \n"
            + "    vTextureCoord = aTextureCoord.xy;          \n"
            + "    gl_Position = uMVPMatrix * aPosition;      \n"
            + "}                                              \n";
    }

    private String FragmentShader()
    {
        // The fragment shader source is read from a raw resource through the application context.
        return GLUtil.readTextFileFromRawResource(mActivity.getApplicationContext(), R.raw.bitmap_fragment_string_shader);
    }

    /**
     * Each error is logged and then thrown, so the loop reports only the first error it finds.
     */
    public void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("DrawShader", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
