/*
 * A keyframe track of {time, value} pairs kept sorted by time, sampled by linear interpolation and
 * held at the first or last value outside the keyframe range.
 */
package com.teltario.microfilm.engine.controller;

import java.util.ArrayList;
import java.util.List;

public class FloatInterpolator {
    public List<float[]> mPairs = new ArrayList<>();

    FloatInterpolator() {

    }

    float getParams(float timeSec) {
        if (mPairs.isEmpty()) {
            // Float.MIN_VALUE signals an empty track; callers replace it with their own default.
            return Float.MIN_VALUE;
        }
        int i;

        // Stops at the first keyframe later than timeSec, or at size() if there is none.
        for (i = 0; i < mPairs.size(); i++) {
            if (mPairs.get(i)[0] > timeSec) {
                break;
            }
        }

        if (i == 0) {
            return mPairs.get(0)[1];
        } else if (i >= mPairs.size()) {
            return mPairs.get(i - 1)[1];
        }

        float[] node2 = mPairs.get(i);
        float[] node1 = mPairs.get(i - 1);
        // Example: keyframes (1, 10) and (3, 20) sampled at 2 give weight (3-2)/(3-1) = 0.5, so
        // the result is 10*0.5 + 20*0.5 = 15.
        float weight = (node2[0] - timeSec) / (node2[0] - node1[0]);
        float result = node1[1] * weight + node2[1] * (1 - weight);
        return result;
    }

    public FloatInterpolator add(float[] pair) {
        int index = 0;
        for (float[] node : mPairs) {
            // A keyframe with an equal time is replaced; the loop stops right after the removal,
            // so the list is not changed while being iterated.
            if (pair[0] < node[0]) {
                break;
            } else if (pair[0] == node[0]) {
                mPairs.remove(node);
                break;
            } else {
                index++;
            }
        }
        mPairs.add(index, pair);
        return this;
    }

    public FloatInterpolator add(float time, float value) {
        return add(new float[]{time, value});
    }
}
