/*
 * Keeps float points in insertion order in a public list that callers fill one at a time or in
 * bulk, read directly, or empty.
 */
package com.teltario.microfilm.util;

import android.graphics.PointF;

import java.util.ArrayList;

public class PathF {
    public ArrayList<PointF> path;

    public PathF() {
        path = new ArrayList<>();
    }

    public void addPoint(PointF point) {
        path.add(point);
    }

    /**
     * Appends every point of the given list after the existing ones, in order, keeping duplicates.
     */
    public void addAllPoint(ArrayList<PointF> mPathF) {
        path.addAll(mPathF);
    }

    public void clearPoints() {
        path.clear();
    }

}
