/*
 * Draws one item of a video frame through a GPUImage filter. updateMatrix builds a projected model
 * matrix from the MatrixController's shift, rotation and scale and the ScaleType. onDraw then runs
 * queued tasks, draws the texture and, when edges exist, draws each edge quad with a plain filter
 * shared per EGL context. setEdge swaps the default square buffers for a custom polygon and
 * derives one matrix per visible edge. The static scratch arrays are shared by every instance, so
 * matrix updates on different instances must not run concurrently.
 */
package com.teltario.microfilm.engine.drawable;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.support.v4.util.ArrayMap;

import com.teltario.microfilm.engine.BufferUtils;
import com.teltario.microfilm.engine.Utils;
import com.teltario.microfilm.engine.controller.MatrixController;
import com.teltario.microfilm.engine.controller.VisibilityController;
import com.teltario.microfilm.engine.filter.GPUFilterUtils;
import com.teltario.microfilm.engine.texture.TextTexture;
import com.teltario.microfilm.engine.texture.Texture;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.gpuimage.GPUImageFilter;
import com.teltario.microfilm.gpuimage.GPUImageTwoInputFilter;
import com.teltario.microfilm.script.video.VideoShow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * <p>
 * Base class for all drawable components.
 *
 * <p>
 * All drawables must be drawn using {@link #onDraw(int, boolean)} method.
 */
public abstract class GlDrawable implements VideoShow.OnDrawListener {
    /**
     * FIT applies only the controller scale; INSIDE and CROP keep the aspect ratio while fitting
     * inside or filling the frame; NONE sizes by source pixels relative to the output video size.
     */
    public enum ScaleType {
        FIT, INSIDE, CROP, NONE
    }

    /**
     * Scratch arrays shared by all instances, reused on each matrix update to avoid allocation.
     */
    private static final float[] TEMP_MATRIX = new float[16];
    private static final float[] PROJECTION_MATRIX = new float[16];
    private static final float[] TEMP_ROTATE_MATRIX = new float[16];
    /**
     * One plain filter per EGL context, created lazily by getPlainFilter and used to draw edges.
     */
    private static ArrayMap<EGLContext, GPUImageFilter> sFilterMap
            = new ArrayMap<EGLContext, GPUImageFilter>();

    static {
        // With near plane 1 and half-extent 0.125, a point at depth -8 (the camera translation in
        // updateMatrix) projects as x*1/8/0.125 = x, so a unit square there fills clip space
        // exactly.
        Matrix.frustumM(PROJECTION_MATRIX, 0, -0.125f, 0.125f, -0.125f, 0.125f, 1f, 15f);
    }

    private ScaleType mScaleType;

    private transient GPUImageFilter mFilter;
    private String mFilterName;
    private MatrixController mMatControl = new MatrixController();
    private VisibilityController mAlphaController = new VisibilityController();
    private String mName = "";

    private transient int mScreenWidth;
    private transient int mScreenHeight;

    /**
     * After updateMatrix this holds projection times model, not the model matrix alone.
     */
    private transient float[] mModelMatrix;
    /**
     * Flat x,y pairs of the polygon's corners; null means the default square.
     */
    private float[] mCorners;
    private transient FloatBuffer mVertexBuffer;
    private transient FloatBuffer mTextureBuffer;
    private transient float[] mDrawMatrix;

    // TODO: make edge matrix a single float array?
    private float mEdgeWidth;
    /**
     * One flag per corner; flag i controls the edge from corner i to corner i+1, with the last
     * wrapping to the first.
     */
    private boolean[] mEdgeVisible;
    /**
     * One 4x4 matrix per visible edge that maps the unit quad onto that edge's band.
     */
    private transient float[][] mEdgeMatrix;
    private transient float[] mEdgeDrawMatrix;
    /**
     * Edges are drawn only when this is non-null.
     */
    private transient TextureHolder mEdgeTexture;

    /**
     * The drawable in front of this one; when it reports covered, this one is skipped.
     */
    private VideoShow.OnDrawListener onDrawListener; // Checked to see whether this drawable is covered

    /**
     * Tasks queued from any thread and run at the start of the next onDraw.
     */
    private final transient Queue<Runnable> mPreOnDrawList = new LinkedList<Runnable>();

    /**
     * A null filter becomes a plain GPUImageFilter; setEdge with null corners and width 0 installs
     * the square buffers and clears edge matrices.
     */
    public GlDrawable(GPUImageFilter filter) {
        mModelMatrix = Utils.IDENTITY_MATRIX.clone();
        mScaleType = ScaleType.INSIDE;

        mDrawMatrix = new float[16];
        mEdgeDrawMatrix = new float[16];

        setFilter(filter == null ? new GPUImageFilter() : filter);
        setEdge(null, mEdgeWidth, null);
    }

    public GlDrawable() {
        this(null);
    }

    public void setEdge(float[] corners, float width, boolean[] visible) {
        mCorners = corners;
        mEdgeWidth = width;
        mEdgeVisible = visible;

        if (mCorners == null) {
            mVertexBuffer = BufferUtils.SQUARE_V_BUFFER;
            mTextureBuffer = BufferUtils.SQUARE_T_BUFFER_FLIP;
        } else {
            mVertexBuffer = ByteBuffer.allocateDirect(mCorners.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mVertexBuffer.put(mCorners).position(0);

            float[] textureCorners = BufferUtils.xyToUvFlip(mCorners);
            mTextureBuffer = ByteBuffer.allocateDirect(textureCorners.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mTextureBuffer.put(textureCorners).position(0);
        }

        calculateEdgeMatrix();
    }

    /**
     * The filter must be non-null because it is dereferenced at once. The old filter is not
     * destroyed here: its destroy is queued so it runs inside the next onDraw, before the new
     * filter is initialized.
     */
    public void setFilter(GPUImageFilter filter) {
        final GPUImageFilter oldFilter = mFilter;
        mFilter = filter;
        mFilter.onOutputSizeChanged(getScreenWidth(), getScreenHeight(), getWidth(), getHeight());
        if (oldFilter != null) {
            preOnDraw(new Runnable() {
                @Override
                public void run() {
                    oldFilter.destroy();
                }
            });
        }
        // Save filter name
        mFilterName = GPUFilterUtils.getFilterName(mFilter.getClass());

    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    public abstract boolean drawGL(boolean flip);

    public VisibilityController getVisibilityController() {
        return mAlphaController;
    }

    /**
     * Only CROP fills the whole frame, so only then does this drawable hide what lies behind it.
     */
    @Override
    public boolean isCovered() {
        return mScaleType == ScaleType.CROP;
    }

    public boolean isCoveredByForeground() {
        return onDrawListener != null && onDrawListener.isCovered();
    }

    public boolean checkVisible() {
        return mAlphaController.getAlpha() > 0.0f && !isCoveredByForeground();
    }

    public void setOnDrawListener(VideoShow.OnDrawListener listener) {
        onDrawListener = listener;
    }

    /**
     * Returns true only when drawn. Queued tasks run first so a replaced filter is destroyed
     * before the new one is lazily initialized. When invisible, the filter's GL resources are
     * released and initGL recreates them on the next visible frame.
     */
    protected final boolean onDraw(int textureId, boolean flip) {
        boolean drawed = false;
        runPreOnDraw();
        if (checkVisible()) {
            initGL();
            if (flip) {
                // The flip matrix is on the right, so it acts on vertices before the model matrix.
                Matrix.multiplyMM(mDrawMatrix, 0, mModelMatrix, 0, Utils.FLIP_MATRIX, 0);
            } else {
                System.arraycopy(mModelMatrix, 0, mDrawMatrix, 0, 16);
            }
            mFilter.setAlpha(mAlphaController.getAlpha());
            mFilter.setMatrixPreDraw(mDrawMatrix);
            mFilter.onDraw(textureId, mVertexBuffer, mTextureBuffer);
            if (mEdgeMatrix != null && mEdgeTexture != null) {
                // Each edge matrix is applied to the unit quad first, then the same draw matrix as
                // the body, so edges follow the body's transform and alpha.
                for (float[] aMEdgeMatrix : mEdgeMatrix) {
                    Matrix.multiplyMM(mEdgeDrawMatrix, 0, mDrawMatrix, 0, aMEdgeMatrix, 0);
                    GPUImageFilter edgeFilter = getPlainFilter();
                    edgeFilter.setAlpha(mAlphaController.getAlpha());
                    edgeFilter.setMatrixPreDraw(mEdgeDrawMatrix);
                    edgeFilter.onDraw(
                            mEdgeTexture.getTextureId(),
                            BufferUtils.SQUARE_V_BUFFER,
                            BufferUtils.SQUARE_T_BUFFER_FLIP
                    );
                }
            }
            drawed = true;
        } else {
            releaseGL();
        }
        return drawed;
    }

    /**
     * Only GL state is released; the filter object stays so initGL can initialize it again.
     */
    public void releaseGL() {
        if (mFilter != null && mFilter.isInitialized()) {
            mFilter.destroy();
        }
    }

    public void initGL() {
        if (mFilter != null && !mFilter.isInitialized()) {
            mFilter.init();
        }
    }

    public void destroyGL() {
        releaseGL();
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getSourceWidth();

    public abstract int getSourceHeight();

    /**
     * Height over width, e.g. 1080 / 1920 = 0.5625; falls back to 1 when either side is 0 to avoid
     * dividing by zero.
     */
    public float getSizeRatio() {
        return getHeight() == 0 || getWidth() == 0 ? 1.0f : ((float) getHeight() / getWidth());
    }

    /**
     * Only two-input blend filters take a background texture; other filters ignore it.
     */
    void setBgTexture(int textureId) {
        if (this.mFilter instanceof GPUImageTwoInputFilter) {
            ((GPUImageTwoInputFilter) this.mFilter).setTexture2(textureId);
        }
    }

    boolean isBlendFilter() {
        return this.mFilter instanceof GPUImageTwoInputFilter;
    }

    /**
     * The new screen size goes to the filter together with this drawable's own size.
     */
    public void onSizeChanged(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
        mFilter.onOutputSizeChanged(getScreenWidth(), getScreenHeight(), getWidth(), getHeight());
    }

    public MatrixController getMatrixController() {
        return this.mMatControl;
    }

    int getScreenWidth() {
        return mScreenWidth;
    }

    int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * Controllers work in seconds, so the millisecond time is divided by 1000.
     */
    public void updateVisibility(long time) {
        mAlphaController.update(time / 1000.0f);
    }

    /**
     * Returns early when invisible, leaving the previous matrix. Order: identity, camera at depth
     * -8, shift (y negated), aspect-dependent scale with rotation inside it, then the projection
     * premultiplied.
     */
    public void updateMatrix(long time, float scaleRatio) {

        if (!checkVisible()) return;
        mMatControl.update(time / 1000.0f);

        // calculate current time's matrix
        // reset all matrix in array to identity.
        Matrix.setIdentityM(mModelMatrix, 0);

        // set camera position
        Matrix.translateM(mModelMatrix, 0, 0.0f, 0.0f, -8.0f);

        // extra horizontal shift of text textures
        float textDiffRatio = 0f;
        // Text textures add their own horizontal offset to the controller's x shift.
        if (this instanceof TextureGlDrawable) {
            Texture tex = ((TextureGlDrawable) this).mTextureHolder.getTexture();
            if (tex instanceof TextTexture) {
                textDiffRatio = ((TextTexture) tex).xDiff;
            }
        }

        // translate model
        if (textDiffRatio != 0f)
            Matrix.translateM(mModelMatrix, 0, mMatControl.getShiftX() + textDiffRatio, -mMatControl.getShiftY(), 0.0f);
        else

            Matrix.translateM(mModelMatrix, 0, mMatControl.getShiftX(), -mMatControl.getShiftY(), 0.0f);

        // rescale matrix - correspond to source video aspect ratio
        switch (mScaleType) {
            // Unknown scale types fall through to FIT, which ignores both aspect ratios.
            default:
            case FIT:
                rotate();

                Matrix.scaleM(mModelMatrix, 0, mMatControl.getScaleX(), mMatControl.getScaleY(), 1.0f);


                break;
            case INSIDE:
            case CROP:
                // Example with scaleRatio 1 and size ratio 0.5625: 1/0.5625 ≥ 1, so INSIDE takes
                // the landscape branch, giving x 1 and y 0.5625, which fits the width; CROP takes
                // the other branch, giving x 1/0.5625 ≈ 1.78 and y 1, which fills the height and
                // overflows the width.
                boolean drawLandscape = (mScaleType == ScaleType.INSIDE) ^ (scaleRatio / getSizeRatio() < 1);

                if (drawLandscape) {
                    Matrix.scaleM(mModelMatrix, 0, 1.0f, 1.0f / scaleRatio, 1.0f);
                    rotate();
                    Matrix.scaleM(
                            mModelMatrix, 0,
                            mMatControl.getScaleX(), mMatControl.getScaleY() * getSizeRatio(), 1.0f
                    );
                } else {
                    Matrix.scaleM(mModelMatrix, 0, scaleRatio, 1.0f, 1.0f);
                    rotate();
                    Matrix.scaleM(
                            mModelMatrix, 0,
                            mMatControl.getScaleX() / getSizeRatio(), mMatControl.getScaleY(), 1.0f
                    );
                }
                break;
            case NONE:
                // Matches the frame's width when the frame is relatively taller than the source,
                // otherwise its height; the pixel-ratio scale then sets size, e.g. source width
                // 540 over output width 1080 gives 0.5.
                boolean matchWidth = scaleRatio / getSizeRatio() >= 1;
                if (matchWidth) {
                    Matrix.scaleM(mModelMatrix, 0, 1.0f, 1.0f / scaleRatio, 1.0f);
                    rotate();
                    float scale = (float) getSourceWidth() / VideoShow.outputVideoWidth;
                    Matrix.scaleM(
                            mModelMatrix, 0,
                            scale * mMatControl.getScaleX(),
                            scale * mMatControl.getScaleY() * getSizeRatio(),
                            1.0f
                    );
                } else {
                    Matrix.scaleM(mModelMatrix, 0, scaleRatio, 1.0f, 1.0f);
                    rotate();
                    float scale = (float) getSourceHeight() / VideoShow.outputVideoHeight;
                    Matrix.scaleM(
                            mModelMatrix, 0,
                            scale * mMatControl.getScaleX() / getSizeRatio(),
                            scale * mMatControl.getScaleY(),
                            1.0f
                    );
                }
        }

        // set projection matrix
        Matrix.multiplyMM(TEMP_MATRIX, 0, PROJECTION_MATRIX, 0, mModelMatrix, 0);
        // Android's multiplyMM leaves the result undefined when the output overlaps an input,
        // hence the scratch array and copy back.
        System.arraycopy(TEMP_MATRIX, 0, mModelMatrix, 0, TEMP_MATRIX.length);
    }

    /**
     * Each rotation is post-multiplied, so Z acts on vertices first, then Y, then X; X and Y
     * angles are negated. Zero angles are skipped.
     */
    private void rotate() {
        if (mMatControl.getRotationX() != 0)
            rotateAxis(-mMatControl.getRotationX(), 1.0f, 0.0f, 0.0f); // rotate around x axis
        if (mMatControl.getRotationY() != 0)
            rotateAxis(-mMatControl.getRotationY(), 0.0f, 1.0f, 0.0f); // rotate around y axis
        if (mMatControl.getRotationZ() != 0)
            rotateAxis(mMatControl.getRotationZ(), 0.0f, 0.0f, 1.0f); // rotate around z axis
    }

    /**
     * Post-multiplies a single-axis rotation into the model matrix through the shared scratch
     * arrays.
     */
    private void rotateAxis(float degree, float x, float y, float z) {
        Matrix.setIdentityM(TEMP_ROTATE_MATRIX, 0);
        Matrix.rotateM(TEMP_ROTATE_MATRIX, 0, degree, x, y, z);
        Matrix.multiplyMM(TEMP_MATRIX, 0, mModelMatrix, 0, TEMP_ROTATE_MATRIX, 0);
        System.arraycopy(TEMP_MATRIX, 0, mModelMatrix, 0, TEMP_MATRIX.length);
    }

    /**
     * Synchronized on the queue so other threads can add tasks while runPreOnDraw drains it.
     */
    void preOnDraw(Runnable runnable) {
        synchronized (mPreOnDrawList) {
            mPreOnDrawList.add(runnable);
        }
    }

    /**
     * Drains under the lock, so tasks queued by a running task also run now; if a task throws, the
     * rest stay queued.
     */
    void runPreOnDraw() {
        synchronized (mPreOnDrawList) {
            while(!mPreOnDrawList.isEmpty()) {
                mPreOnDrawList.poll().run();
            }
        }
    }

    /**
     * Returns the live array, which the next updateMatrix overwrites.
     */
    float[] getMatrix() {
        return mModelMatrix;
    }

    public void setScaleType(ScaleType type) {
        this.mScaleType = type;
    }

    /**
     * Clears the matrices when flags are null, width is 0 or every flag is false. Flag count must
     * equal corner count, otherwise it throws.
     */
    private void calculateEdgeMatrix() {
        // No edge -> no edge matrices
        if (mEdgeVisible == null || mEdgeWidth == 0) {
            mEdgeMatrix = null;
            return;
        }
        // Draw edge around the shape

        // Make sure corners are initialized
        if (mCorners == null) {
            // Only used for edge geometry; the vertex buffers set in setEdge remain the shared
            // square ones.
            mCorners = BufferUtils.SQUARE_V.clone();
        }
        // Check if edge visibility array's length matches the corners

        if (mEdgeVisible.length != mCorners.length / 2) {
            throw new IllegalArgumentException("Edge array length does not match the shape array.");
        }

        int numEdge = 0;
        for (boolean b : mEdgeVisible) {
            if (b) {
                numEdge++;
            }
        }

        if (numEdge == 0) {
            mEdgeMatrix = null;
            return;
        }

        // Calculate center
        float cx = 0;
        float cy = 0;
        // The center is the plain average of the corners and is the point edges are pushed away
        // from.
        int corners = mCorners.length / 2;
        for (int i = 0; i < corners; i++) {
            cx += mCorners[2 * i];
            cy += mCorners[2 * i + 1];
        }
        cx /= corners;
        cy /= corners;

        int edgeCounter = 0;
        mEdgeMatrix = new float[numEdge][16];
        float[] srcQuad = {0, -1f, 1f, -1f, 1f, 1f, 0, 1f};
        float[] matrix = new float[9];
        android.graphics.Matrix androidMatrix = new android.graphics.Matrix();
        // Outer corners sit at 1 + width times their distance from the center; for a square with
        // corners at ±1 and width 0.1 they land at ±1.1.
        float edgeRefW = 1f + mEdgeWidth;
        for (int i = 0; i < corners; i++) {
            if (mEdgeVisible[i]) {
                int i1 = (i + 1) % corners;
                float x = mCorners[2 * i];
                float y = mCorners[2 * i + 1];
                float x1 = mCorners[2 * i1];
                float y1 = mCorners[2 * i1 + 1];
                // edge quad: inner side on the shape, outer side pushed away from the center
                float[] destQuad = {
                        x, y,
                        cx + (x - cx) * edgeRefW, cy + (y - cy) * edgeRefW,
                        cx + (x1 - cx) * edgeRefW, cy + (y1 - cy) * edgeRefW,
                        x1, y1
                };
                // Maps the source quad's x = 0 side onto the shape's edge and its x = 1 side onto
                // the outer edge.
                androidMatrix.setPolyToPoly(
                        srcQuad, 0,
                        destQuad, 0,
                        4
                );
                androidMatrix.getValues(matrix);

                // 3x3 android matrix into a column-major 4x4 GL matrix
                float[] eachMatrix = mEdgeMatrix[edgeCounter];
                eachMatrix[0] = matrix[0];
                eachMatrix[4] = matrix[1];
                eachMatrix[12] = matrix[2];
                eachMatrix[1] = matrix[3];
                eachMatrix[5] = matrix[4];
                eachMatrix[13] = matrix[5];
                eachMatrix[3] = matrix[6];
                eachMatrix[7] = matrix[7];
                eachMatrix[15] = matrix[8];
                edgeCounter++;
            }
        }
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Keyed by the EGL context current on the calling thread, so each GL context gets its own
     * initialized instance.
     */
    static synchronized GPUImageFilter getPlainFilter() {
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        if (!sFilterMap.containsKey(eglContext)) {
            sFilterMap.put(eglContext, new GPUImageFilter());
        }
        GPUImageFilter plainFilter = sFilterMap.get(eglContext);
        if (!plainFilter.isInitialized()) {
            plainFilter.init();
        }
        return plainFilter;
    }

    /**
     * Must run with the same context current; returns false when that context never had a plain
     * filter.
     */
    static synchronized boolean destroyPlainFilter() {
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        GPUImageFilter plainFilter = sFilterMap.get(eglContext);
        boolean result = false;
        if (plainFilter != null) {
            plainFilter.destroy();
            sFilterMap.remove(eglContext);
            result = true;
        }
        return result;
    }
}
