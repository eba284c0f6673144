/*
 * Measures the distance from a picked point to a chosen curve. State 0 waits for a curve, and
 * state 1 takes a point and projects it onto that curve. State 2 shows both ends and the distance,
 * and Move then drags the point and projects it again. The distance is not stored; GetText
 * computes it each time from the view coordinates of the two ends. A click in state 2 clears the
 * chosen curves and returns to state 0.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Dim2DPointToCurveProcess extends BaseProcess {
    /**
     * Projection of the hot point onto the chosen curve, in model coordinates; the View2 pair
     * holds the same point in view coordinates.
     */
    public float hotPoint2X_ = 0;
    public float hotPoint2Y_ = 0;
    public float hotPointView2X_ = 0;
    public float hotPointView2Y_ = 0;

    @Override
    public int NextStep() {
        return state_;
    };

    @Override
    public void Draw(List<DrawingContour> draw) {
        draw.clear();
        // Draws a cross marker at the picked point and a segment from that point to its
        // projection.
        if (state_ == 2) {
            DrawingContour marker = new DrawingContour();
            marker.color_[1] = 0f;
            marker.color_[2] = 0f;
            marker.width_ = 2;
            float len = 5;
            marker.points_ = new float[]{
                    -len, 0, 0.01f,
                    len, 0, 0.01f,
                    0, -len, 0.01f,
                    0, len, 0.01f,
                    0, 0, -len,
                    0, 0, len,};
            marker.position_ = new float[]{hotPointX_, hotPointY_, 0};
            marker.linesCount_ = 2;
            draw.add(marker);

            DrawingContour contour = new DrawingContour();
            contour.color_[0] = 0f;
            contour.color_[2] = 0f;
            contour.width_ = 2;
            contour.points_ = new float[]{
                    hotPointX_, hotPointY_, 0,
                    hotPoint2X_, hotPoint2Y_, 0,};
            contour.linesCount_ = 1;
            draw.add(contour);
        }
    }

    @Override
    public boolean Pick(float[] params) {
        float x = params[0];
        float y = params[1];

        if (state_ == 0) {
            int result = Viewer.ChooseCurve(x, y, true, MeshRender.snapScale_);
            // Other results keep state 0, so the user clicks again until a curve is chosen.
            if (result == 1) {
                state_ = 1;
            }
        }
        else if (state_ == 1) {
            // In this state params is read as the pick ray, near then far ends, so six values are
            // needed here, not only x and y.
            // Four values are expected here: model x,y, then view x,y at 2 and 3.
            float[] object = Viewer.Get3DHotPoint(params[0], params[1], params[2], params[3], params[4], params[5], MeshRender.snapScale_);
            hotPointX_ = object[0];
            hotPointY_ = object[1];
            hotPointViewX_ = object[2];
            hotPointViewY_ = object[3];

            // The projection array is read as model x,y at 0 and 1 and view x,y at 3 and 4; index
            // 2 is skipped.
            float[] points = Viewer.ProjectPointToCurve(hotPointX_, hotPointY_);
            hotPoint2X_ = points[0];
            hotPoint2Y_ = points[1];
            hotPointView2X_ = points[3];
            hotPointView2Y_ = points[4];
            state_ = 2;
        }
        else if (state_ == 2) {
            Viewer.ClearChoosenCurves();
            state_ = 0;
        }
        return true;
    }

    @Override
    public boolean Move(float x, float y, float z) {
        boolean returnmove = false;

        // Returns before querying the viewer while no point exists yet.
        if (state_ == 0 || state_ == 1)
            return false;

        float[] object = Viewer.MoveHotPoint(x, y, z, false, MeshRender.snapScale_);
        // A non-zero value at index 2 leaves both ends unchanged and reports no move.
        if (state_ == 2 && object[2] == 0) {
            hotPointX_ = object[0];
            hotPointY_ = object[1];
            hotPoint2X_ = object[0];
            hotPoint2Y_ = object[1];
            hotPointViewX_ = object[3];
            hotPointViewY_ = object[4];
            hotPointView2X_ = object[3];
            hotPointView2Y_ = object[4];

            // The moved point is projected again, so the second end follows the first along the
            // curve.
            float[] points = Viewer.ProjectPointToCurve(object[0], object[1]);
            hotPoint2X_ = points[0];
            hotPoint2Y_ = points[1];
            hotPointView2X_ = points[3];
            hotPointView2Y_ = points[4];

            returnmove = true;
        }
        return returnmove;
    }

    @Override
    public String GetText() {
        if (state_ == 0)
            return "Выберите кривую";
        else if (state_ == 1)
            return "Выберите точку";
        else if (state_ == 2)
        {
            // Euclidean distance between the view coordinates; for example, ends at (1, 1) and (4,
            // 5) give sqrt(9 + 16) = 5.000.
            double distance = Math.sqrt(
                (hotPointViewX_ - hotPointView2X_) *
                (hotPointViewX_ - hotPointView2X_)
                + (hotPointViewY_ - hotPointView2Y_) *
                (hotPointViewY_ - hotPointView2Y_));

            return "Точка 1: x=" + String.format("%.3f", hotPointViewX_) +
                    "; y =" + String.format("%.3f", hotPointViewY_) +
                    "; Точка 2: x=" + String.format("%.3f", hotPointView2X_) +
                    "; y =" + String.format("%.3f", hotPointView2Y_) +
                    "; Расстояние: " + String.format("%.3f", distance);
        }
        else if (state_ == -1)
            return "";
        return "Error state Dim2DPointToCurveProcess. State = " + state_;
    }

    /**
     * Stop sets state -1, for which GetText returns an empty string; Restart goes back to choosing
     * a curve.
     */
    @Override
    public int Stop() {
        state_ = -1;
        return state_;
    }

    @Override
    public int Restart() {
        state_ = 0;
        return state_;
    }

    @Override
    public boolean CanNextStep() {
        return false;
    }

    @Override
    public String GetName() {
        return "Расстояние от кривой до точки";
    }

}
