/*
 * Points to a theme thumbnail by a resource flag, a resource id (default -1) or a path.
 */
package com.teltario.microfilm.script;

public class ThemeIcon{
    public boolean 	IsResources  		= false;
    public int 		ThumbNailResources  = -1;
    public String 	ThumbNailPath;
}
