package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.Utils;
import com.teltario.microfilm.videotrimmer.TrimUtils;

import java.nio.FloatBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * The engine's filter: the library's GPUImageFilter (program, life cycle, queued uniforms) drawn
 * the engine's way. Every vertex shader places its quad with "uniform mat4 uMatrix" (set by
 * {@link #setMatrixPreDraw}; a shader without it gets it added), every fragment colour is scaled
 * by the drawable's alpha ({@link #setAlpha}), and the vertices are a triangle fan of any number of
 * corners, as GlDrawable's shapes are.
 */
public class GPUImageFilter extends jp.co.cyberagent.android.gpuimage.GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMatrix; \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = uMatrix * position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
    public static final String NO_FILTER_FRAGMENT_SHADER =
            jp.co.cyberagent.android.gpuimage.GPUImageFilter.NO_FILTER_FRAGMENT_SHADER;

    private static final Pattern MAIN = Pattern.compile("void\\s+main\\s*\\(\\s*(void)?\\s*\\)");
    private static final Pattern POSITION = Pattern.compile("gl_Position\\s*=\\s*position\\s*;");
    private static final String ALPHA_UNIFORM = "uDrawAlpha";

    private final float[] mMatrix = Utils.IDENTITY_MATRIX.clone();
    private float mAlpha = 1f;
    private int mMatrixHandle = -1;
    private int mAlphaHandle = -1;
    private int mScreenWidth;
    private int mScreenHeight;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(withMatrix(vertexShader), withAlpha(fragmentShader));
    }

    /**
     * Text of a raw resource, read through the application context. Static because subclasses
     * call it inside their super(...) call.
     */
    public static String getShaderRaw(int rawId) {
        return TrimUtils.readTextFileFromRawResource(MicroFilmImpl.getAppContext(), rawId);
    }

    @Override
    public void onInit() {
        super.onInit();
        mMatrixHandle = GLES20.glGetUniformLocation(getProgram(), "uMatrix");
        mAlphaHandle = GLES20.glGetUniformLocation(getProgram(), ALPHA_UNIFORM);
    }

    /**
     * Alpha of the next draws, 0 to 1.
     */
    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * Copies the 4x4 matrix that places the next draws.
     */
    public void setMatrixPreDraw(float[] matrix) {
        System.arraycopy(matrix, 0, mMatrix, 0, 16);
    }

    public float[] getMatrix() {
        return mMatrix;
    }

    /**
     * screenWidth x screenHeight is the surface the drawable is drawn on; width x height is the
     * drawable's own texture, the size filters sample in.
     */
    public void onOutputSizeChanged(int screenWidth, int screenHeight, int width, int height) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        onOutputSizeChanged(width, height);
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(getProgram());
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMatrix, 0);
        GLES20.glUniform1f(mAlphaHandle, mAlpha);
        onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, cubeBuffer.limit() / 2);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Runs with the program in use, just before the draw; subclasses upload their uniforms here.
     */
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    }

    /**
     * Adds "uniform mat4 uMatrix" to a vertex shader that lacks it and applies it to the
     * position.
     */
    static String withMatrix(String vertexShader) {
        if (vertexShader == null || vertexShader.contains("uMatrix")) {
            return vertexShader;
        }
        Matcher main = MAIN.matcher(vertexShader);
        if (!main.find()) {
            return vertexShader;
        }
        String shader = vertexShader.substring(0, main.start()) + "uniform mat4 uMatrix;\n"
                + vertexShader.substring(main.start());
        return POSITION.matcher(shader).replaceFirst("gl_Position = uMatrix * position;");
    }

    /**
     * Renames the shader's main and its gl_FragColor, and adds a main that writes that colour
     * scaled by the alpha uniform. Colours are premultiplied, so all four channels scale.
     */
    static String withAlpha(String fragmentShader) {
        if (fragmentShader == null) {
            return null;
        }
        Matcher main = MAIN.matcher(fragmentShader);
        if (!main.find()) {
            return fragmentShader;
        }
        String body = fragmentShader.substring(main.start()).replace("gl_FragColor", "filterFragColor");
        body = MAIN.matcher(body).replaceFirst("void filterMain()");
        return fragmentShader.substring(0, main.start())
                + "mediump vec4 filterFragColor;\nuniform lowp float " + ALPHA_UNIFORM + ";\n"
                + body
                + "\nvoid main()\n{\n    filterMain();\n    gl_FragColor = filterFragColor * " + ALPHA_UNIFORM + ";\n}\n";
    }
}
