/*
 * Measures the distance between two curves picked in turn. State 0 waits for the first curve,
 * state 1 waits for the second, and state 2 holds the result. Pick advances state_ from the Viewer
 * selection results. Draw shows the connecting segment only in state 2, and GetText reports the
 * prompt or the distance from the same state_.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Dim2DCurvesProcess extends BaseProcess {
    /**
     * Second end of the distance segment; the first end is the inherited hotPointX_, hotPointY_.
     */
    public float hotPoint2X_ = 0;
    public float hotPoint2Y_ = 0;
    /**
     * Curve-to-curve distance from the viewer; a negative value is reported as an intersection
     * instead of a number.
     */
    public float length_ = 0;

    @Override
    public int NextStep() {
        return state_;
    };

    @Override
    public void Draw(List<DrawingContour> draw) {
        draw.clear();
        if (state_ == 2) {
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
            // Only a result of 1 advances; any other result leaves state 0, so the next click
            // retries.
            if (result == 1) {
                state_ = 1;
            }
        }
        else if (state_ == 1) {
            int result = Viewer.ChooseCurve(x, y, false, MeshRender.snapScale_);
            if (result == 2) {
                // The array is read as first point x,y at 0 and 1, second point x,y at 2 and 3,
                // and the distance at 4.
                float[] points = Viewer.GetCurveToCurveDistance();
                hotPointX_ = points[0];
                hotPointY_ = points[1];
                hotPoint2X_ = points[2];
                hotPoint2Y_ = points[3];
                length_ = points[4];
                state_ = 2;
            }
        }
        else if (state_ == 2) {
            Viewer.ClearChoosenCurves();
            state_ = 0;
        }
        return true;
    }

    public boolean Move(float x, float y) {
        return false;
    }

    @Override
    public String GetText() {
        if (state_ == 0)
            return "Выберите первую кривую";
        else if (state_ == 1)
            return "Выберите вторую кривую";
        else if (state_ == 2) {
            if (length_ < 0)
                return "Объекты пересекаются";
            return "Расстояние: " + String.format("%.3f", length_);
        } else if (state_ == -1)
            return "";
        return "Error state Dim2DCurvesProcess. State = " + state_;
    }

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
        return "Расстояние между двумя кривыми";
    }
}
