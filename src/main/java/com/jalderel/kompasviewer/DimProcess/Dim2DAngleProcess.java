/*
 * Measures the angle between two lines chosen in the viewer, in degrees. Step 0 advances once
 * Viewer.ChooseLine reports one chosen line and step 1 once it reports two. At that point the
 * radian angle from Viewer.GetLineToLineAngle becomes angle_. Any pick at step 2 clears the
 * viewer's choice and returns to step 0. The chosen lines live in Viewer, so Draw adds nothing.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Dim2DAngleProcess extends BaseProcess{
    public float angle_;

    public Dim2DAngleProcess() {
        angle_ = 0;
    }

    public String GetText() {

        if (state_ == 0) {
            return "Выберите первую прямую";
        } else if (state_ == 1) {
            return "Выберите вторую прямую";
        } else if (state_ == 2) {
            return "Угол: " + String.format ("%.3f", angle_);
        } else if (state_ == -1) {
            return "";
        } else {
            return "Error state Dim2DAngleProcess. State = " + state_;
        }
    }

    public int NextStep() {
        return state_;
    }

    public void Draw(List<DrawingContour> dim) {
        dim.clear();
    }

    /**
     * Takes two parameters, so it overloads rather than overrides, and calls to Move(x, y, z)
     * still reach BaseProcess and return false.
     */
    public boolean Move(float x, float y) {
        return false;
    }

    /**
     * Uses only the first two coordinates. A pick that leaves the chosen-line count short keeps
     * the step, so the user can try again.
     */
    public boolean Pick(float[] pickedCoordinates) {

        float x = pickedCoordinates[0];
        float y = pickedCoordinates[1];

        if (state_ == 0) {

            int hotLineCount = Viewer.ChooseLine(x, y, true);

            if (hotLineCount == 1) {
                state_ = 1;
            }

        } else if (state_ == 1) {
            int hotLineCount = Viewer.ChooseLine(x, y, false);

            if (hotLineCount == 2) {

                angle_ = (float)((Viewer.GetLineToLineAngle() * 180.0f) / Math.PI);
                state_ = 2;
            }
        } else if (state_ == 2) {
            Viewer.ClearChoosenCurves();
            state_ = 0;
        }
        return true;
    }

    public int Stop(){
        state_ = -1;
        return state_;
    }

    public int Restart() {
        state_ = 0;
        return state_;
    }

    public boolean CanNextStep() {
        return false;
    }

    public String GetName() {
        return "Угол между двумя прямыми";
    }
}
