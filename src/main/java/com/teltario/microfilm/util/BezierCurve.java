package com.teltario.microfilm.util;

import android.graphics.PointF;
import android.util.Log;

public class BezierCurve {

    public PathF BezierCurveThreePoint(PointF P0, PointF P1, PointF P2, float segment) {
        // B(t) = (1-t)^2*P0 + 2*(1-t)t*P1 + t^2*P2
        float dx = Math.abs(P0.x - P2.x);
        float dy = Math.abs(P0.y - P2.y);
        float dt = (float) (Math.sqrt(dx * dx + dy * dy) / segment); // number of steps: distance P0-P2 divided by segment length
        // Parameter step: distance 10, segment 2 gives dt 5, n 0.2.
        float n = 1 / dt;
        // Starting at the origin drops the first point when P0 rounds to (0,0).
        float Xb = 0, Yb = 0;
        Log.e("launch_microfilm", "dt: " + dt);

        PathF path = new PathF();

        float t = 0;
        // t stays below 1, so P2 is never added; equal P0 and P2 give an empty path.
        for (int i = 0; i < dt; i++) {
            t = i * n;
            float tmpXb = Xb;
            float tmpYb = Yb;
            Xb = (1 - t) * (1 - t) * P0.x + 2 * (1 - t) * t * P1.x + t * t * P2.x;
            Yb = (1 - t) * (1 - t) * P0.y + 2 * (1 - t) * t * P1.y + t * t * P2.y;

            // only keep points that land on a different rounded position than the previous one
            if (Math.round(tmpXb) != Math.round(Xb) || Math.round(tmpYb) != Math.round(Yb)) {
                PointF addPoint = new PointF(Xb, Yb);
                path.addPoint(addPoint);
            }

        }
        return path;
    }
}
