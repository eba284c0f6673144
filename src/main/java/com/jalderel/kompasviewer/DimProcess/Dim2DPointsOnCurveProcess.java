/*
 * Measures the length along a chosen curve between two points placed on it. State 0 waits for a
 * curve, state 1 places the first point, and state 2 places the second point and computes the
 * length between them. State 3 shows the result, and a further click clears the chosen curves and
 * starts over. From state 2 on, Move drags the most recently placed point, and in state 3 it also
 * recomputes the length.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Dim2DPointsOnCurveProcess extends BaseProcess {
    public float hotPoint2X_ = 0;
    public float hotPoint2Y_ = 0;
    public float hotPointView2X_ = 0;
    public float hotPointView2Y_ = 0;
    /**
     * Length along the curve between the two points, from GetLengthOnCurve; it is set only once
     * the second point exists.
     */
    public float length_ = 0;

    @Override
    public int NextStep() {
        return state_;
    };

    @Override
    public void Draw(List<DrawingContour> draw) {
        draw.clear();
        // The first marker appears from state 2 on; the second appears only in state 3, once the
        // second point is placed.
        if (state_ == 2 || state_ == 3) {
            DrawingContour marker1 = new DrawingContour();
            marker1.color_[1] = 0f;
            marker1.color_[2] = 0f;
            marker1.width_ = 2;
            float len = 5;
            marker1.points_ = new float[]{
                    -len, 0, 0.01f,
                    len, 0, 0.01f,
                    0, -len, 0.01f,
                    0, len, 0.01f,
                    0, 0, -len,
                    0, 0, len,};
            marker1.position_ = new float[]{hotPointX_, hotPointY_, 0};
            marker1.linesCount_ = 2;
            draw.add(marker1);
        }
        if (state_ == 3) {
            DrawingContour marker2 = new DrawingContour();
            marker2.color_[1] = 0f;
            marker2.color_[2] = 0f;
            marker2.width_ = 2;
            float len = 5;
            marker2.points_ = new float[]{
                    -len, 0, 0.01f,
                    len, 0, 0.01f,
                    0, -len, 0.01f,
                    0, len, 0.01f,
                    0, 0, -len,
                    0, 0, len,};
            marker2.position_ = new float[]{hotPoint2X_, hotPoint2Y_, 0};
            marker2.linesCount_ = 2;
            draw.add(marker2);
        }
    }

    @Override
    public boolean Pick(float[] params) {
        float x = params[0];
        float y = params[1];

        if (state_ == 0) {
            int result = Viewer.ChooseCurve(x, y, true, MeshRender.snapScale_);
            if (result == 1) {
                state_ = 1;
            }
        }
        else if (state_ == 1) {
            // GetPointOnCurve answers with model x,y at 0 and 1 and view x,y at 3 and 4.
            float[] object = Viewer.GetPointOnCurve(x, y);
            hotPointX_ = object[0];
            hotPointY_ = object[1];
            hotPointViewX_ = object[3];
            hotPointViewY_ = object[4];
            state_ = 2;
        }
        else if (state_ == 2) {
            float[] object = Viewer.GetPointOnCurve(x, y);
            hotPoint2X_ = object[0];
            hotPoint2Y_ = object[1];
            hotPointView2X_ = object[3];
            hotPointView2Y_ = object[4];
            // Takes the model coordinates of both points, not the view ones shown in GetText.
            length_ = Viewer.GetLengthOnCurve(hotPointX_, hotPointY_, hotPoint2X_, hotPoint2Y_);
            state_ = 3;
        }
        else if (state_ == 3) {
            Viewer.ClearChoosenCurves();
            state_ = 0;
        }
        return true;
    }

    @Override
    public boolean Move(float x, float y, float z) {
        boolean returnmove = false;

        if (state_ == 0 || state_ == 1)
            return false;

        // Passes true where the other distance processes pass false; a non-zero index 2 in the
        // result rejects the move.
        float[] object = Viewer.MoveHotPoint(x, y, z, true, MeshRender.snapScale_);
        // In state 2 the first point is dragged; the length is not computed until the second point
        // exists.
        if (state_ == 2 && object[2] == 0) {
            hotPointX_ = object[0];
            hotPointY_ = object[1];
            hotPointViewX_ = object[3];
            hotPointViewY_ = object[4];

            returnmove = true;
        }
        else if (state_ == 3 && object[2] == 0) {
            hotPoint2X_ = object[0];
            hotPoint2Y_ = object[1];
            hotPointView2X_ = object[3];
            hotPointView2Y_ = object[4];

            length_ = Viewer.GetLengthOnCurve(hotPointX_, hotPointY_, hotPoint2X_, hotPoint2Y_);

            returnmove = true;
        }
        return returnmove;
    }

    @Override
    public String GetText() {
        if (state_ == 0)
            return "Выберите кривую";
        else if (state_ == 1)
            return "Выберите первую точку";
        else if (state_ == 2)
            return "Точка 1: x=" + String.format("%.3f", hotPointViewX_) +
                    "; y =" + String.format("%.3f", hotPointViewY_);
        else if (state_ == 3)
            return " Расстояние: " + String.format("%.3f", length_) +
                    "; Точка 1: x=" + String.format("%.3f", hotPointViewX_) +
                    "; y =" + String.format("%.3f", hotPointViewY_) +
                    "; Точка 2: x=" + String.format("%.3f", hotPointView2X_) +
                    "; y =" + String.format("%.3f", hotPointView2Y_);
        else if (state_ == -1)
            return "";
        return "Error state Dim2DPointsOnCurveProcess. State = " + state_;
    }

    /**
     * Stop sets -1, which GetText shows as an empty string; Restart returns to choosing a curve
     * but keeps earlier points until they are picked again.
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
        return "Расстояние между 2 точками на кривой";
    }
}
