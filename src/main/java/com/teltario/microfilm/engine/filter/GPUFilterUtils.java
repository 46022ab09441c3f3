/*
 * Maps the display names of the filters to GPU filter instances and back. The two name arrays hold
 * the names offered to callers, and FILTER_LIST joins them. createFilterByName builds a fresh
 * filter from a name plus optional numeric parameters, and getFilterName recovers the name from a
 * filter's exact class. Names are case-sensitive and must match exactly, including the lowercase
 * "overlay blend", because the same strings serve as switch labels and as return values.
 */
package com.teltario.microfilm.engine.filter;

import com.teltario.microfilm.gpuimage.GPUImageAddBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageBoxBlurFilter;
import com.teltario.microfilm.gpuimage.GPUImageColorBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageColorBurnBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageColorInvertFilter;
import com.teltario.microfilm.gpuimage.GPUImageDilationFilter;
import com.teltario.microfilm.gpuimage.GPUImageFilter;
import com.teltario.microfilm.gpuimage.GPUImageGaussianBlurFilter;
import com.teltario.microfilm.gpuimage.GPUImageGrayscaleFilter;
import com.teltario.microfilm.gpuimage.GPUImageHardLightBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageMultiplyBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageOverlayBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImagePixelationFilter;
import com.teltario.microfilm.gpuimage.GPUImageScreenBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageSepiaFilter;
import com.teltario.microfilm.gpuimage.GPUImageSharpenFilter;
import com.teltario.microfilm.gpuimage.GPUImageSketchFilter;
import com.teltario.microfilm.gpuimage.GPUImageSobelEdgeDetection;
import com.teltario.microfilm.gpuimage.GPUImageSoftLightBlendFilter;

public class GPUFilterUtils {
    /**
     * Single-input filter names; each has a matching case in createFilterByName and a branch in
     * getFilterName, so a new name here needs both.
     */
    public static final String[] FILTER_NORMAL_LIST = {
            "Custom",
            "Glow",
            "Virtual Clear Black",
            "Clear Color",
            "Solid Color",
            "Saturation",
            "Gray",
            "Sharpen",
            "Invert",
            "Pixel",
            "Sepia",
            "Sobel Edge",
            "Sketch",
            "Box Blur",
            "Gaussian Blur",
            "Dilation"
    };

    /**
     * Blend and mask names, led by "None", which createFilterByName turns into a base
     * GPUImageFilter.
     */
    public static final String[] FILTER_BLEND_LIST = {
            "None",
            "Clipping Mask",
            "Layer Mask",
            "Multiply Blend",
            "Color Burn Blend",
            "Screen Blend",
            "Add Blend",
            "overlay blend",
            "Soft Light Blend",
            "Hard Light Blend",
            "Color Blend"
    };

    /**
     * Sized to hold both arrays: 16 normal plus 11 blend names gives 27 slots, filled by the
     * static block below.
     */
    public static final String[] FILTER_LIST = new String[FILTER_NORMAL_LIST.length+FILTER_BLEND_LIST.length];

    // Blend filters first, followed by the normal filters
    static{
        // Blend names fill indices 0–10 and normal names start at FILTER_BLEND_LIST.length, so
        // "Custom" lands at index 11. Reordering either source array shifts every later index.
        System.arraycopy(FILTER_BLEND_LIST,0,FILTER_LIST,0,FILTER_BLEND_LIST.length);
        System.arraycopy(FILTER_NORMAL_LIST,0,FILTER_LIST,FILTER_BLEND_LIST.length,FILTER_NORMAL_LIST.length);
    }

    /**
     * Returns a new filter on every call, never null. Options are positional numbers read only by
     * the parameterised cases, and a null name throws NullPointerException from the string switch.
     */
    public static GPUImageFilter createFilterByName(String name, double... options) {
        GPUImageFilter filter;
        switch (name) {
            // Every case that does not test options ignores them, including this pass-through.
            case "None":
                filter = new GPUImageFilter();
                break;
            case "Gray":
                filter = new GPUImageGrayscaleFilter();
                break;
            case "Sharpen":
                filter = new GPUImageSharpenFilter();
                break;
            case "Invert":
                filter = new GPUImageColorInvertFilter();
                break;
            case "Pixel":
                filter = new GPUImagePixelationFilter();
                break;
            case "Sepia":
                filter = new GPUImageSepiaFilter();
                break;
            case "Sobel Edge":
                filter = new GPUImageSobelEdgeDetection();
                break;
            case "Sketch":
                filter = new GPUImageSketchFilter();
                break;
            case "Box Blur":
                filter = new GPUImageBoxBlurFilter();
                break;
            case "Gaussian Blur":
                // Only the first option is read, narrowed to float as the blur argument; with
                // none, the no-argument constructor's default applies.
                if (options != null && options.length >= 1) {
                    filter = new GPUImageGaussianBlurFilter((float) options[0]);
                } else {
                    filter = new GPUImageGaussianBlurFilter();
                }
                break;
            case "Dilation":
                filter = new GPUImageDilationFilter();
                break;
            case "Custom":
                filter = new CustomFilter();
                break;
            case "Clear Color":
                // Exactly three options take the 0.1 default threshold, and four or more use
                // options[3]. One or two options fall through to black with 0.1, discarding the
                // values given. The int cast truncates, so 200.9 becomes 200.
                if (options != null && options.length == 3) {
                    filter = new ClearColorFilter((int)options[0], (int)options[1], (int)options[2], 0.1f);
                } else if (options != null && options.length >= 4) {
                    filter = new ClearColorFilter((int)options[0], (int)options[1], (int)options[2], (float) options[3]);
                } else {
                    filter = new ClearColorFilter(0, 0, 0, 0.1f);
                }
                break;
            case "Glow":
                // Three or more options set the glow colour from the first three, truncated to
                // int; otherwise the colour is white (255, 255, 255).
                if (options != null && options.length >= 3) {
                    filter = new GlowFilter((int)options[0], (int)options[1], (int)options[2]);
                } else {
                    filter = new GlowFilter(255, 255, 255);
                }
                break;
            case "Virtual Clear Black":
                // The threshold defaults to 1 when no option is given.
                if (options != null && options.length >= 1) {
                    filter = new VirtualClearBlackFilter((float) options[0]);
                } else {
                    filter = new VirtualClearBlackFilter(1f);
                }
                break;
            case "Solid Color":
                // options[0] must hold a packed ARGB int as a double. Casting back is exact for
                // any int value, e.g. 0xFF00FF00 travels as -16711936, while out-of-range doubles
                // saturate to the int limits. The default 0 gives fully transparent black.
                if (options != null && options.length >= 1) {
                    filter = new SolidColorFilter((int) options[0]);
                } else {
                    filter = new SolidColorFilter(0);
                }
                break;
            case "Saturation":
                if (options != null && options.length >= 1) {
                    // The range defaults to 0 when no option is supplied.
                    filter = new SaturationFilter((float) options[0]);
                } else {
                    filter = new SaturationFilter(0f);
                }
                break;
            case "Clipping Mask":
                // Same option rules as Clear Color: three options use the 0.1 threshold, four or
                // more supply it, and anything else yields black with 0.1.
                if (options != null && options.length == 3) {
                    filter = new ClipMaskFilter((int)options[0], (int)options[1], (int)options[2], 0.1f);
                } else if (options != null  && options.length >= 4) {
                    filter = new ClipMaskFilter((int)options[0], (int)options[1], (int)options[2], (float) options[3]);
                } else {
                    filter = new ClipMaskFilter(0, 0, 0, 0.1f);
                }
                break;
            case "Layer Mask":
                filter = new LayerMaskFilter();
                break;
            case "Multiply Blend":
                filter = new GPUImageMultiplyBlendFilter();
                break;
            case "Screen Blend":
                filter = new GPUImageScreenBlendFilter();
                break;
            case "Add Blend":
                filter = new GPUImageAddBlendFilter();
                break;
            case "overlay blend":
                filter = new GPUImageOverlayBlendFilter();
                break;
            case "Soft Light Blend":
                filter = new GPUImageSoftLightBlendFilter();
                break;
            case "Hard Light Blend":
                filter = new GPUImageHardLightBlendFilter();
                break;
            case "Color Blend":
                filter = new GPUImageColorBlendFilter();
                break;
            case "Color Burn Blend":
                filter = new GPUImageColorBurnBlendFilter();
                break;
            // Unknown or misspelled names, including case differences such as "Overlay Blend",
            // silently yield the same pass-through filter as "None".
            default:
                filter = new GPUImageFilter();
        }
        return filter;
    }

    /**
     * Inverse of createFilterByName keyed on exact class equality, so a subclass of any listed
     * filter, or an unlisted class, returns null. Options are not recovered: a ClearColorFilter
     * maps to "Clear Color" whatever its colour. A null argument throws NullPointerException at
     * the first equals call.
     */
    public static String getFilterName(Class<? extends GPUImageFilter> filterClass) {
        String name;
        // Equality rather than instanceof is needed here, because every filter the factory returns
        // is a GPUImageFilter and an instanceof test would report them all as "None".
        if (filterClass.equals(GPUImageFilter.class)) {
            name = "None";
        } else if (filterClass.equals(GPUImageGrayscaleFilter.class)) {
            name = "Gray";
        } else if (filterClass.equals(GPUImageSharpenFilter.class)) {
            name = "Sharpen";
        } else if (filterClass.equals(GPUImageColorInvertFilter.class)) {
            name = "Invert";
        } else if (filterClass.equals(GPUImagePixelationFilter.class)) {
            name = "Pixel";
        } else if (filterClass.equals(GPUImageSepiaFilter.class)) {
            name = "Sepia";
        } else if (filterClass.equals(GPUImageSobelEdgeDetection.class)) {
            name = "Sobel Edge";
        } else if (filterClass.equals(GPUImageSketchFilter.class)) {
            name = "Sketch";
        } else if (filterClass.equals(GPUImageBoxBlurFilter.class)) {
            name = "Box Blur";
        } else if (filterClass.equals(GPUImageGaussianBlurFilter.class)) {
            name = "Gaussian Blur";
        } else if (filterClass.equals(GPUImageDilationFilter.class)) {
            name = "Dilation";
        } else if (filterClass.equals(CustomFilter.class)) {
            name = "Custom";
        } else if (filterClass.equals(ClearColorFilter.class)) {
            name = "Clear Color";
        } else if (filterClass.equals(GlowFilter.class)) {
            name = "Glow";
        } else if (filterClass.equals(VirtualClearBlackFilter.class)) {
            name = "Virtual Clear Black";
        } else if (filterClass.equals(SolidColorFilter.class)) {
            name = "Solid Color";
        } else if (filterClass.equals(SaturationFilter.class)) {
            name = "Saturation";
        } else if (filterClass.equals(GPUImageSoftLightBlendFilter.class)) {
            name = "Soft Light Blend";
        } else if (filterClass.equals(GPUImageHardLightBlendFilter.class)) {
            name = "Hard Light Blend";
        } else if (filterClass.equals(GPUImageAddBlendFilter.class)) {
            name = "Add Blend";
        } else if (filterClass.equals(GPUImageMultiplyBlendFilter.class)) {
            name = "Multiply Blend";
        } else if (filterClass.equals(GPUImageColorBlendFilter.class)) {
            name = "Color Blend";
        } else if (filterClass.equals(GPUImageColorBurnBlendFilter.class)) {
            name = "Color Burn Blend";
        } else if (filterClass.equals(GPUImageOverlayBlendFilter.class)) {
            // Returns the lowercase spelling so that the result feeds straight back into
            // createFilterByName.
            name = "overlay blend";
        } else if (filterClass.equals(LayerMaskFilter.class)) {
            name = "Layer Mask";
        } else if (filterClass.equals(ClipMaskFilter.class)) {
            name = "Clipping Mask";
        } else if (filterClass.equals(GPUImageScreenBlendFilter.class)) {
            name = "Screen Blend";
        }
        else {
            // Null marks a class with no display name, and callers must handle it.
            name = null;
        }

        return name;
    }
}
