/*
 * Maps a numeric curve type to an easing function and evaluates it for time t, start value b,
 * change c and duration d. At t = 0 each curve gives b, and at t = d it gives b + c, up to float
 * rounding. Between those points the curves differ: linear, exponential, cubic and quintic shapes;
 * back curves that overshoot past either end; an elastic curve that oscillates; and a bounce made
 * of four parabolic arcs. The int fields at the end hold the codes that the dispatcher compares
 * against.
 */
package com.teltario.microfilm.util;

public class Easing {
    /**
     * This is a static method, not a constructor, because it declares a return type. A type
     * outside 0 to 11 falls through to 0, not to b.
     */
    public static float Easing(int type, float t, float b, float c, float d){

        return type == 0? easeNone(t,b,c,d):
                type == 1? easeInExpo(t,b,c,d):
                        type == 2? easeOutExpo(t,b,c,d):
                                type == 3? easeInOutExpo(t,b,c,d):
                                        type == 4? easeInOutElastic(t,b,c,d):
                                                type == 5? easeOutCubic(t,b,c,d):
                                                        type == 6? easeInOutQuint(t,b,c,d):
                                                                type == 7? easeInBack(t,b,c,d):
                                                                        type == 8? easeOutBack(t,b,c,d):
                                                                                type == 9? easeInOutBack(t,b,c,d):
                                                                                        type == 10? easeInOutCubic(t,b,c,d):
                                                                                                type == 11? easeOutBounce(t,b,c,d):0;
    }

    public static float easeNone(float t, float b, float c, float d){
        // The formula would already give b at t = 0; the check only skips the division.
        if (t != 0.0f)
            return c * t / d + b;
        return b;
    }

    public static float easeInExpo(float t, float b, float c, float d){
        // Without this check, t = 0 would give b + c·2^-10 (about 0.001·c), not exactly b.
        if (t != 0.0f)
            return c * (float) Math.pow(2, 10 * (t / d - 1)) + b;
        return b;
    }

    public static float easeOutExpo(float t, float b, float c, float d){
        // The same reasoning applies at the other end: the formula alone would stop at b + c·(1 −
        // 2^-10).
        if (t == d)
            return b + c;
        return c * (-(float) Math.pow(2, -10 * t / d) + 1) + b;
    }

    public static float easeInOutExpo(float t, float b, float c, float d){
        if (t == 0.0f)
            return b;
        if (t == d) {
            return b + c;
        }
        else{
            // t is rescaled to run from 0 to 2, so each half uses its own exponential. At t = d/2
            // both halves give b + c/2.
            if ((t/=d/2) < 1)
                return c/2 * (float)Math.pow(2, 10 * (t - 1)) + b;
            else
                return c/2 * (-(float)Math.pow(2, -10 * (t - 1)) + 2) + b;
        }
    }

    public static float easeInOutElastic(float t, float b, float c, float d){
        if (t == 0.0f)
            return b;
        // This also rescales t to run from 0 to 2. The value t = 2 means t == d, which returns the
        // exact end value.
        if ((t/=d/2) == 2)
            return b + c;
        // The period is 0.45·d, the amplitude is the full change c, and s shifts the sine so that
        // the oscillation is anchored at each end.
        float p = d*(.3f*1.5f);
        float a = c;
        float s = p/4;
        if (t < 1){
            t -= 1;
            return b+(-0.5f * ((float) Math.pow(2,10*t) * a * (float)Math.sin( (t*d-s)*(2*(float) Math.PI)/p)));
        }
        t -= 1;
        return b + ((float) Math.pow(2,-10*t) * a * (float) Math.sin( (t*d-s)*(2*(float) Math.PI)/p ) * .5f + a);
    }

    public static float easeOutCubic(float t, float b, float c, float d){
        // t becomes a shifted fraction that runs from −1 to 0. For example, t = 5 and d = 10 give
        // −0.5, so the result is b + c·(1 − 0.125) = b + 0.875·c.
        t = t/d -1;
        return c*(t*t*t + 1) + b;
    }

    public static float easeInOutQuint(float t, float b, float c, float d){
        // Example: t/d = 0.25 gives t = 0.5, so the result is b + c/2·0.03125 = b + 0.015625·c.
        if ((t/=d/2) < 1)
            return c/2*t*t*t*t*t + b;
        else{

            t -= 2;
            return c/2*(t*t*t*t*t + 2) + b;
        }
    }

    public static float easeInBack(float t, float b, float c, float d){
        // s sets how far the back curves overshoot. At t/d = 0.5 this curve gives b − 0.0877·c,
        // which dips below the start.
        float s = 1.70158f;
        float postFix = t/=d;
        return c*(postFix)*t*((s+1)*t - s) + b;
    }

    public static float easeOutBack(float t, float b, float c, float d){
        float s = 1.70158f;
        // Runs t from −1 to 0 and mirrors easeInBack, so the curve overshoots past b + c before it
        // settles.
        t = (t/d) -1;
        return c*(t*t*((s+1)*t + s) + 1) + b;
    }

    public static float easeInOutBack(float t, float b, float c, float d){
        float s = 1.70158f;
        // s is rescaled by 1.525 inside the expression. Java evaluates left to right, so the
        // trailing s already reads the scaled value (about 2.595).
        if ((t/=d/2) < 1)
            return c/2*(t*t*(((s *= (1.525f))+1)*t - s)) + b;
        else{
            float postFix = t-=2;
            return c/2*((postFix)*t*(((s *= (1.525f))+1)*t + s) + 2) + b;
        }
    }

    public static float easeInOutCubic(float t, float b, float c, float d){
        // In the first half (t < 1 after rescaling) the cubic accelerates from b. In the second
        // half, t − 2 runs from −1 to 0 and the cubic decelerates to b + c.
        if ((t/=d/2) < 1)
            return c/2*t*t*t + b;
        else{
            t -= 2;
            return c/2*(t*t*t + 2) + b;
        }
    }

    public static float easeOutBounce(float t, float b, float c, float d){
        // The arcs break at t/d ≈ 0.364, 0.727 and 0.909. Each arc subtracts its own centre and
        // adds its floor (0.75, 0.9375, 0.984375). For example, t/d = 0.5 gives 7.5625·0.0455² +
        // 0.75 = 0.765625.
        if ((t/=d) < (1/2.75f))
            return c*(7.5625f*t*t) + b;
        else if (t < (2/2.75f))
            return c*(7.5625f*(t-=(1.5f/2.75f))*t + .75f) + b;
        else if (t < (2.5/2.75))
            return c*(7.5625f*(t-=(2.25f/2.75f))*t + .9375f) + b;
        else{
            return c*(7.5625f*(t-=(2.625f/2.75f))*t + .984375f) + b;
        }
    }

    //t:current time b:begining value c:change value d:duration
    public static int easeNone = 0; //linear
    /**
     * These values must stay in step with the comparisons in Easing(int, …); changing a number
     * here without changing the dispatcher would select a different curve.
     */
    public static int easeInExpo = 1;
    public static int easeOutExpo = 2;
    public static int easeInOutExpo = 3;
    public static int easeInOutElastic = 4;
    public static int easeOutCubic = 5;
    public static int easeInOutQuint = 6;
    public static int easeInBack = 7;
    public static int easeOutBack = 8;
    public static int easeInOutBack = 9;
    public static int easeInOutCubic = 10;
    public static int easeOutBounce = 11;
}
