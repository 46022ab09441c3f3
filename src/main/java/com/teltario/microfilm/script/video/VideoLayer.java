package com.teltario.microfilm.script.video;

/**
 * Layer indices are fixed at construction; everything else is public and set by the caller
 * afterwards.
 */
public class VideoLayer
{
    public String nickname = "";

    /**
     * graphic parameters
     */
    public long startTimeMs;
    public long durationMs;

    public int solidColorARGB;

    public boolean isKeepComplete;

    public boolean isRepeat;
    public long repeatDelayMs;

    public String filter = "None";
    public double[] filterOptionalParameters;

    /**
     * Filled as alternating value and time-in-ms pairs; null means not animated, as
     * isStandardLayer checks.
     */
    public float[] alphaAtTimeMs;

    public float[] xScaleAtTimeMs;
    public float[] yScaleAtTimeMs;
    public int scaleType;

    public float[] xPositionAtTimeMs;
    public float[] yPositionAtTimeMs;

    public float[] xRotationAtTimeMs;
    public float[] yRotationAtTimeMs;
    public float[] zRotationAtTimeMs;

    /**
     * No setters, so these three never change after the constructor.
     */
    private int layerIndex;
    private int parentLayerIndex;
    private int srcTextureIndex;

    /**
     * create new VideoLayer
     * @param layerIndex layer index
     * @param parentLayerIndex The parent layer index
     * @param srcTextureIndex source texture index
     */
    public VideoLayer(int layerIndex, int parentLayerIndex, int srcTextureIndex)
    {
        this.layerIndex = layerIndex;
        this.parentLayerIndex = parentLayerIndex;
        this.srcTextureIndex = srcTextureIndex;
    }

    /**
     * get layer index
     * @return layer index
     */
    public int getLayerIndex()
    {
        return layerIndex;
    }

    /**
     * get parent layer index
     * @return parent layer index
     */
    public int getParentLayerIndex()
    {
        return parentLayerIndex;
    }

    /**
     * get source texture index
     * @return the source texture index
     */
    public int getSrcTextureIndex()
    {
        return srcTextureIndex;
    }

    /**
     * to see if the layer is standard layer
     * @return true if layer has no filter and no animation arrays, else false
     */
    public boolean isStandardLayer()
    {
        // filter must not be null, since equals is called on it; only the default "None" counts as
        // unfiltered.
        return filter.equals("None")
                && alphaAtTimeMs == null
                && xPositionAtTimeMs == null && yPositionAtTimeMs == null
                && xScaleAtTimeMs == null && yScaleAtTimeMs == null
                && xRotationAtTimeMs == null && yRotationAtTimeMs == null && zRotationAtTimeMs == null;
    }
}
