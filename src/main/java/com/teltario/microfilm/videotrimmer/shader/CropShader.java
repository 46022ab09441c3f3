/*
 * Reuses the parent's shader program and draw path unchanged and differs only in the name it
 * reports.
 */
package com.teltario.microfilm.videotrimmer.shader;

import android.content.Context;

public class CropShader extends DefaultShader {

    public CropShader(Context context) {
        super(context);
    }

    @Override
    public String getName(){
        return "CropShader";
    }

}
