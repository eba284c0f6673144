/*
 * Holds the step counter and hot-point fields shared by the measuring commands, with defaults that
 * subclasses replace: Pick and Move report no change, Draw leaves the contour list empty, Stop
 * sets the step to -1 and Restart sets it back to 0.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;

import java.util.List;

public class BaseProcess {
    /**
     * Current step: 0 at start and after Restart, -1 after Stop; the subclasses here use positive
     * values for the steps in between.
     */
    public int state_ = 0;

    public float hotPointX_;
    public float hotPointY_;
    public float hotPointZ_;
    public float hotPointViewX_;
    public float hotPointViewY_;

    public boolean is3D_;

    public BaseProcess() {
        hotPointX_ = 0;
        hotPointY_ = 0;
        hotPointZ_ = 0;
        hotPointViewX_ = 0;
        hotPointViewY_ = 0;
        is3D_ = false;
    }

    public int NextStep() {
        return state_;
    }

    public boolean Pick(float[] viewCoordinates) {return false;}

    public void Draw(List<DrawingContour> dim) {
        dim.clear();
    }

    public int Stop(){
        state_ = -1;
        return state_;
    }

    public int Restart() {
        state_ = 0;
        return state_;
    }

    public boolean Move(float x, float y, float z) {
        return false;
    }

    public boolean CanNextStep() {
        return false;
    }

    // название текущего шага
    public String GetText() {
        return "Base process text";
    }

    // название команды
    public String GetName() { return "Базовый процесс"; }
}
