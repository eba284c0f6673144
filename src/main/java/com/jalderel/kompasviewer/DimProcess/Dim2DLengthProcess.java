/*
 * Measures the length of picked curves and keeps a running sum. Each click that selects a curve
 * adds its length to summ_ and shows both values. A click that selects nothing clears the
 * selection and zeroes the sum. Nothing is drawn, so the viewer's own selection is the only
 * feedback.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Dim2DLengthProcess extends BaseProcess {
    public float length_ = 0;
    public float summ_ = 0;

    @Override
    public int NextStep() {
        return state_;
    };

    @Override
    public void Draw(List<DrawingContour> draw) {
        draw.clear();
    }

    @Override
    public boolean Pick(float[] params) {
        float x = params[0];
        float y = params[1];

        // A stopped process (state -1), or any other state, ignores clicks but still reports them
        // as handled.
        if (state_ != 0 && state_ != 1)
            return true;

        int result = Viewer.ChooseCurve(x, y, true, MeshRender.snapScale_);
        if (result == 1) {
            length_ = Viewer.GetCurveLength();
            // Example: curves of 10 and 2.5 give summ_ 12.5; a missed click afterwards resets it
            // to 0.
            summ_ += length_;
            state_ = 1;
        }
        else {
            Viewer.ClearChoosenCurves();
            length_ = 0;
            summ_ = 0;
            state_ = 0;
        }
        return true;
    }

    /**
     * Two-argument overload; it never updates anything and always returns false.
     */
    public boolean Move(float x, float y) {
        return false;
    }

    @Override
    public String GetText() {
        if (state_ == 0)
            return "Выберите кривую";
        else if (state_ == 1)
            return "Длина: " + String.format("%.3f", length_) + "; Сумма: " + String.format("%.3f", summ_);
        else if (state_ == -1)
            return "";
        return "Error state Dim2DLengthProcess. State = " + state_;
    }

    @Override
    public int Stop() {
        state_ = -1;
        return state_;
    }

    @Override
    public int Restart() {
        // A restarted measurement begins a new running total.
        summ_ = 0;
        state_ = 0;
        return state_;
    }

    @Override
    public boolean CanNextStep() {
        return false;
    }

    @Override
    public String GetName() {
        return "Длина кривой";
    }
}
