/*
 * Abstract contract for one scripted animation effect. It exposes what the effect draws (literal,
 * slogan, sticker or border), its timing, and its per-step transform controls, which can be looked
 * up by time or by index. It also carries flags that callers read while rendering. EffectLib's
 * factories return BasicEffect instances of it.
 */
package com.teltario.microfilm.script.effects;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Literal;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;

public abstract class Effect {

	public abstract int getEffectType();

	public abstract Literal getLiteral();

	public abstract Slogan getSlogan();

	public abstract Sticker getSticker();

	public abstract Border getBorder();

	public abstract int getConvertType();

	public abstract boolean getIsInfoString();

	public abstract int getConvertSize();

	public abstract int getShownTime();

	public abstract int getDuration();

	public abstract int getLiteralShowTime();

	public abstract int getSloganShowTime();

	public abstract int getSleep();

	public abstract int getWorkTotalCount();

	public abstract int getWorkCount(long mTime);

	/**
	 * The two getTrans overloads differ only by parameter type, so an int argument such as
	 * getTrans(3) binds to the index version; a time held in an int must be widened, e.g.
	 * getTrans(3L), to reach this one.
	 */
	public abstract TransControl getTrans(long mTime);

	public abstract TransControl getTrans(int mIndex);

	public abstract void setSleep(int mS);

	public abstract void setIsUserItem(boolean IsUserItem);

	public abstract boolean getIsUserItem();

	public abstract boolean getIsNoItem();

	public abstract void setProcessGL(ProcessGL mProcessGL);

	public abstract boolean getIsInCount();

	public abstract boolean getIsSpecial();

	public abstract boolean getIsUseBlendMode();

	public abstract void changeSpeed(float s);

	public abstract float getTextureWidthScaleRatio();

	public abstract float getTextureHightScaleRatio();

	public abstract int getFramesID();

}
