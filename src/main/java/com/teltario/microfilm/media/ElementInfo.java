package com.teltario.microfilm.media;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.script.Timer;
import com.teltario.microfilm.script.effects.Effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * One element of a theme's timeline (a photo, string, slogan, subtitle, sticker, border or
 * colour ground) with the meshes its shaders draw.
 *
 * The element's quad spans -x..x and -y..y in GL units, where y = 1 is half the screen height and
 * x = ScreenRatio * scaleW. A photo of width x height is shown through a window of textW x textH
 * (texture units) that has the quad's aspect, centred on mCenterX, mCenterY and kept inside the
 * image. Vertex y = -y takes the window's lower t, the top of the bitmap; ProcessGL's view turns
 * the picture upright.
 */
public class ElementInfo {
    /** Cells of the mesh that the half-mirror, page, quad-bar and slide shaders cut up. */
    public static final int CM_WIDTH_COUNT = 4;
    public static final int CM_HEIGHT_COUNT = 4;
    /** Rows of the burst mesh; its columns follow the quad's aspect. */
    public static final int MPM_HEIGHT_COUNT = 6;
    /** Cells per side of the grid shader's mesh, which fills the screen. */
    public static final int P_COUNT = 25;
    /** Vertices of a circle fan: 72 wedges of 5 degrees, 3 vertices each. */
    public static final int C_VERTEX_COUNT = 216;

    // timeline
    public Effect effect;
    public Timer timer;
    public int time;
    public int Type;
    public int order;
    public int InfoId = -1;

    // image
    public float width;
    public float height;
    public float scaleW = 1.0f;
    public float scaleH = 1.0f;
    public float textW = 1.0f;
    public float textH = 1.0f;
    public float x = 1.0f;
    public float y = 1.0f;
    public float mCenterX = 0.5f;
    public float mCenterY = 0.5f;
    public boolean mIsROI;

    // media data
    public int mFaceCount;
    public int[] mFaceRect;
    public int[] mFBorder;
    public long mDate;
    public String mLocation;

    // single quad
    public FloatBuffer mSVertices;
    public FloatBuffer mSTextureCoords;
    // circle fan
    public FloatBuffer mCVertices;
    public FloatBuffer mCTextureCoords;
    // cut mesh
    public int mCMWidthCount;
    public int mCMHeightCount;
    public FloatBuffer mCMVertices;
    public FloatBuffer mCMTextureCoords;
    public ShortBuffer mCMdrawList;
    public ShortBuffer mCMdrawInverseList;
    // burst mesh
    public int mMPMWidthCount;
    public int mMPMHeightCount;
    public FloatBuffer mMPMVertices;
    public FloatBuffer mMPMTextureCoords;
    public ShortBuffer mMPMdrawList;
    // full screen grid
    public FloatBuffer mPVertices;
    public FloatBuffer mPTextureCoords;
    public ShortBuffer mPIndexCoords;

    /**
     * Rebuilds the quad size, the texture window and every mesh from the size, the scale ratios,
     * the centre and processGL.ScreenRatio. Call it after any of them changes.
     */
    public void CalcTriangleVertices(ProcessGL processGL) {
        x = processGL.ScreenRatio * scaleW;
        y = scaleH;

        // The window has the quad's aspect; a missing size shows the whole texture.
        float quadRatio = x / y;
        if (width > 0 && height > 0) {
            float imageRatio = width / height;
            if (imageRatio > quadRatio) {
                textW = quadRatio / imageRatio;
                textH = 1.0f;
            } else {
                textW = 1.0f;
                textH = imageRatio / quadRatio;
            }
        } else {
            textW = 1.0f;
            textH = 1.0f;
        }
        float s0 = clamp(mCenterX - textW / 2, 1.0f - textW);
        float t0 = clamp(mCenterY - textH / 2, 1.0f - textH);

        mSVertices = floatBuffer(new float[] {
                -x, -y, 0.0f,
                x, -y, 0.0f,
                -x, y, 0.0f,
                x, y, 0.0f });
        mSTextureCoords = floatBuffer(new float[] {
                s0, t0,
                s0 + textW, t0,
                s0, t0 + textH,
                s0 + textW, t0 + textH });

        calcCircle(processGL);

        mCMWidthCount = CM_WIDTH_COUNT;
        mCMHeightCount = CM_HEIGHT_COUNT;
        mCMVertices = floatBuffer(cellVertices(mCMWidthCount, mCMHeightCount, false));
        mCMTextureCoords = floatBuffer(cellTextureCoords(mCMWidthCount, mCMHeightCount, s0, t0));
        mCMdrawList = shortBuffer(cellIndices(mCMWidthCount * mCMHeightCount, false));
        mCMdrawInverseList = shortBuffer(cellIndices(mCMWidthCount * mCMHeightCount, true));

        mMPMHeightCount = MPM_HEIGHT_COUNT;
        mMPMWidthCount = Math.max(1, Math.round(MPM_HEIGHT_COUNT * quadRatio));
        mMPMVertices = floatBuffer(cellVertices(mMPMWidthCount, mMPMHeightCount, true));
        mMPMTextureCoords = floatBuffer(cellTextureCoords(mMPMWidthCount, mMPMHeightCount, s0, t0));
        mMPMdrawList = shortBuffer(cellIndices(mMPMWidthCount * mMPMHeightCount, false));

        calcGrid(processGL, s0, t0);
    }

    /**
     * A fan of radius y around the quad's centre, sampling a circle of the window around its
     * centre. Radius and centre are in the circle shaders' terms, which take the window's width
     * over ScreenRatio for a round circle.
     */
    private void calcCircle(ProcessGL processGL) {
        float radiusW = textW / processGL.ScreenRatio / 2;
        float radiusH = textH / 2;
        float centerX = mCenterX;
        float centerY = mCenterY;
        if (centerX - radiusW < 0) {
            centerX = radiusW;
        } else if (centerX + radiusW > 1) {
            centerX = 1 - radiusW;
        }
        if (centerY - radiusH < 0) {
            centerY = radiusH;
        } else if (centerY + radiusH > 1) {
            centerY = 1 - radiusH;
        }

        float[] vertices = new float[C_VERTEX_COUNT * 3];
        float[] coords = new float[C_VERTEX_COUNT * 2];
        int v = 0, c = 0;
        for (int angdeg = 0; angdeg < 360; angdeg += 5) {
            double angrad = Math.toRadians(angdeg);
            double angradNext = Math.toRadians(angdeg + 5);
            vertices[v++] = 0;
            vertices[v++] = 0;
            vertices[v++] = 0;
            vertices[v++] = (float) (-y * Math.sin(angrad));
            vertices[v++] = (float) (y * Math.cos(angrad));
            vertices[v++] = 0;
            vertices[v++] = (float) (-y * Math.sin(angradNext));
            vertices[v++] = (float) (y * Math.cos(angradNext));
            vertices[v++] = 0;
            coords[c++] = centerX;
            coords[c++] = centerY;
            coords[c++] = (float) (centerX - radiusW * Math.sin(angrad));
            coords[c++] = (float) (centerY + radiusH * Math.cos(angrad));
            coords[c++] = (float) (centerX - radiusW * Math.sin(angradNext));
            coords[c++] = (float) (centerY + radiusH * Math.cos(angradNext));
        }
        mCVertices = floatBuffer(vertices);
        mCTextureCoords = floatBuffer(coords);
    }

    /**
     * The grid shader's 26 x 26 vertices over the whole screen: vertex i * 26 + j at row i, column
     * j, with x from -ScreenRatio to ScreenRatio and y from 1 down to -1, the layout its curl and
     * reveal code rebuilds. The photo's window is spread over it.
     */
    private void calcGrid(ProcessGL processGL, float s0, float t0) {
        int n = P_COUNT + 1;
        float[] vertices = new float[n * n * 3];
        float[] coords = new float[n * n * 2];
        short[] indices = new short[P_COUNT * P_COUNT * 6];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                int pos = i * n + j;
                vertices[pos * 3] = (float) j / P_COUNT * 2 * processGL.ScreenRatio - processGL.ScreenRatio;
                vertices[pos * 3 + 1] = 1 - ((float) i / P_COUNT * 2);
                vertices[pos * 3 + 2] = 0;
                coords[pos * 2] = s0 + textW * j / P_COUNT;
                coords[pos * 2 + 1] = t0 + textH * (P_COUNT - i) / P_COUNT;
            }
        }
        for (int i = 0; i < P_COUNT; i++) {
            for (int j = 0; j < P_COUNT; j++) {
                int pos = (i * P_COUNT + j) * 6;
                indices[pos] = (short) (i * n + j);
                indices[pos + 1] = (short) (i * n + j + 1);
                indices[pos + 2] = (short) ((i + 1) * n + j);
                indices[pos + 3] = (short) (i * n + j + 1);
                indices[pos + 4] = (short) ((i + 1) * n + j + 1);
                indices[pos + 5] = (short) ((i + 1) * n + j);
            }
        }
        mPVertices = floatBuffer(vertices);
        mPTextureCoords = floatBuffer(coords);
        mPIndexCoords = shortBuffer(indices);
    }

    /**
     * Four corners per cell, (j, i), (j + 1, i), (j, i + 1), (j + 1, i + 1), rows from -y up.
     * With cellIndexAsZ the corners carry the row-major cell index as z, which the burst vertex
     * shader reads.
     */
    private float[] cellVertices(int columns, int rows, boolean cellIndexAsZ) {
        float[] vertices = new float[columns * rows * 4 * 3];
        float offsetX = 2 * x / columns;
        float offsetY = 2 * y / rows;
        int k = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                float z = cellIndexAsZ ? columns * i + j : 0;
                for (int corner = 0; corner < 4; corner++) {
                    vertices[k++] = -x + (j + (corner & 1)) * offsetX;
                    vertices[k++] = -y + (i + (corner >> 1)) * offsetY;
                    vertices[k++] = z;
                }
            }
        }
        return vertices;
    }

    private float[] cellTextureCoords(int columns, int rows, float s0, float t0) {
        float[] coords = new float[columns * rows * 4 * 2];
        int k = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                for (int corner = 0; corner < 4; corner++) {
                    coords[k++] = s0 + textW * (j + (corner & 1)) / columns;
                    coords[k++] = t0 + textH * (i + (corner >> 1)) / rows;
                }
            }
        }
        return coords;
    }

    /**
     * Two triangles per cell over its four corners. The inverse list draws the cells last to
     * first.
     */
    private short[] cellIndices(int cells, boolean inverse) {
        short[] indices = new short[cells * 6];
        for (int n = 0; n < cells; n++) {
            int cell = inverse ? cells - 1 - n : n;
            int base = cell * 4;
            indices[n * 6] = (short) base;
            indices[n * 6 + 1] = (short) (base + 1);
            indices[n * 6 + 2] = (short) (base + 2);
            indices[n * 6 + 3] = (short) (base + 1);
            indices[n * 6 + 4] = (short) (base + 3);
            indices[n * 6 + 5] = (short) (base + 2);
        }
        return indices;
    }

    private static float clamp(float start, float max) {
        if (start < 0) {
            return 0;
        }
        return start > max ? max : start;
    }

    private static FloatBuffer floatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    private static ShortBuffer shortBuffer(short[] data) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer();
        buffer.put(data).position(0);
        return buffer;
    }
}
