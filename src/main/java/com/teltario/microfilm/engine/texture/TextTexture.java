/*
 * Renders one line of text into a transparent bitmap whose size comes from the font metrics and
 * the global output video width, not from the requested surface size. The font is looked up
 * through the context's font manager, the text is placed according to an alignment code, and an
 * optional shadow is applied. After rendering, the bitmap size is stored as the source size, and
 * xDiff records a horizontal offset for the left and right alignment codes.
 */
package com.teltario.microfilm.engine.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.Typefaces;

public class TextTexture extends BitmapTexture {
    /**
     * Signed horizontal offset, as a fraction of the output width, recomputed by CalcDiffX on each
     * render; it is 0 for codes other than 2 and 3.
     */
    public float xDiff;
    private int mAlign;
    private int mColor = -1;
    private int mFontSize;
    private int mShadowColor;
    private float mShadowRadius;
    private int mShowTime;
    private int mSourceHeight;
    private int mSourceWidth;
    private String mText;
    private long mTypeface;
    private float mShadowX, mShadowY;

    public TextTexture(Context context, String text, int showTime, int color, int fontSize, long typeface, int align, float shadowRadius, int shadowColor, float shadowX, float shadowY) {
        super(context);
        this.mText = text;
        this.mShowTime = showTime;
        this.mColor = color;
        this.mFontSize = fontSize;
        this.mTypeface = typeface;
        this.mAlign = align;
        this.mShadowRadius = shadowRadius;
        this.mShadowColor = shadowColor;
        this.mShadowX = shadowX;
        this.mShadowY = shadowY;
    }

    public int getSourceWidth() {
        return this.mSourceWidth;
    }

    public int getSourceHeight() {
        return this.mSourceHeight;
    }

    /**
     * The width and height arguments are unused; the layout depends only on
     * VideoShow.outputVideoWidth and the text settings. Returns null when the measured text width
     * is zero, e.g. for empty text.
     */
    protected Bitmap createBitmap(int width, int height) {
        Bitmap bmp = null;
        int output_width = VideoShow.outputVideoWidth;
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // The font size is scaled relative to an output width of 1280; e.g. size 40 at 1920 wide
        // gives 60.
        mPaint.setTextSize(this.mFontSize * output_width / 1280.0f);
        mPaint.setSubpixelText(true);
        mPaint.setAntiAlias(true);
        mPaint.setShader(null);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The context must be a PreviewContext, otherwise this cast throws.
        FontItem item = ((PreviewContext) getContext()).mFontManager.getFont(this.mTypeface);
        Typeface typeface;
        if (item.isAssets()) {
            typeface = Typefaces.getFromAsset(getContext().getApplicationContext(), item.getPath());
        } else {
            typeface = Typefaces.getFromPath(item.getPath());
        }
        mPaint.setTypeface(typeface);
        Paint.FontMetrics mFontMetrics = mPaint.getFontMetrics();
        float textHeight = Math.abs(mFontMetrics.top) + Math.abs(mFontMetrics.bottom);
        // The bitmap height leaves 20% extra over the line's top-to-bottom extent.
        float h = textHeight * 1.2f;
        float w = 0.0f;
        float s_width = 0.0f;
        float temp = mPaint.measureText(this.mText);
        if (s_width < temp) {
            s_width = temp;
        }
        if (w < temp) {
            w = temp;
        }
        if (!(s_width == 0.0f || h == 0.0f || w == 0.0f)) {
            // Adds the width of a fixed two-character string as padding, so centered text keeps
            // margins on both sides.
            s_width += mPaint.measureText("\u3000\u3000");
            float x = s_width / 2.0f;
            // Places the baseline so the text's extent is centered vertically in the taller
            // bitmap.
            float y = (h / 2.0f) + ((textHeight / 2.0f) - Math.abs(mFontMetrics.bottom));
            // The bitmap width is capped at the output width, so longer text is clipped.
            if (s_width > ((float) output_width)) {
                bmp = Bitmap.createBitmap(output_width, (int) h, Bitmap.Config.ARGB_8888);
            } else {
                bmp = Bitmap.createBitmap((int) s_width, (int) h, Bitmap.Config.ARGB_8888);
            }
            Canvas canvasTemp = new Canvas(bmp);
            canvasTemp.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG));
            canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            switch (this.mAlign) {
                // Codes 1 and 4 keep centered drawing; when the width is capped, the center moves
                // to half the output width so the text stays centered in the smaller bitmap.
                case 1:
                case 4:
                    if (s_width > ((float) output_width)) {
                        x = ((float) output_width) / 2.0f;
                        break;
                    }
                    break;
                case 2:
                    // Code 2 draws left-aligned, starting one space width in from the left edge.
                    x = mPaint.measureText(" ");
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    break;
                case 3:
                    if (s_width > ((float) output_width)) {
                        // Code 3 draws right-aligned, ending one space width in from the bitmap's
                        // right edge.
                        x = ((float) output_width) - mPaint.measureText(" ");
                    } else {
                        x = s_width - mPaint.measureText(" ");
                    }
                    mPaint.setTextAlign(Paint.Align.RIGHT);
                    break;
            }
            // The shadow is applied only when a nonzero radius is set.
            if (this.mShadowRadius != 0.0f) {
                mPaint.setShadowLayer(this.mShadowRadius, this.mShadowX, this.mShadowY, this.mShadowColor);
            }
            mPaint.setColor(this.mColor);
            canvasTemp.drawText(this.mText, x, y, mPaint);
            this.xDiff = CalcDiffX((float) bmp.getWidth(), this.mAlign);
            this.mSourceWidth = bmp.getWidth();
            this.mSourceHeight = bmp.getHeight();
        }
        return bmp;
    }

    /**
     * For code 2 this returns -(W - textWidth)/W, and for code 3 the same value with a positive
     * sign, where W is the output width. For example, W = 1920 and a 960-wide bitmap give -0.5 or
     * 0.5. Any other code gives 0.
     */
    private float CalcDiffX(float textWidth, int align) {
        float diffX = 0.0f;
        switch (align) {
            case 2:
                diffX = -((((float) VideoShow.outputVideoWidth) - textWidth) / ((float) VideoShow.outputVideoWidth));
                break;
            case 3:
                diffX = (((float) VideoShow.outputVideoWidth) - textWidth) / ((float) VideoShow.outputVideoWidth);
                break;
        }
        return diffX;
    }

    public String getDescription() {
        return this.mText;
    }

    public int getShowTime() {
        return this.mShowTime;
    }
}
