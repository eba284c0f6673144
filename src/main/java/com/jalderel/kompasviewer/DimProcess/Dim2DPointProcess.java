/*
 * Reports the coordinates of one picked point and lets it be dragged. Pick asks the viewer for a
 * hot point and records in is3D_ whether it is a 3D model point or a 2D point with separate view
 * coordinates. is3D_ then decides which Move results are accepted and which coordinates GetText
 * shows. Draw puts a small cross at the point while state_ is 1.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Dim2DPointProcess extends BaseProcess {
    @Override
    public String GetText() {
        if (state_ == 0)
            return "Выберите точку";
        else if (state_ == 1) {
            // 3D points show model coordinates; 2D points show the view coordinates, not the model
            // x and y.
            if (is3D_)
                return "x=" + String.format("%.3f", hotPointX_) + "; y =" +
                    String.format("%.3f", hotPointY_) + "; z =" +
                    String.format("%.3f", hotPointZ_);
            else
                return "x=" + String.format("%.3f", hotPointViewX_) + "; y =" +
                    String.format("%.3f", hotPointViewY_);
        }
        else if (state_ == -1)
            return "";
        return "Error state Dim2DPointProcess. State = " + state_;
    }

    @Override
    public int NextStep() {
        // Only state 1 goes back to 0; CanNextStep is true in exactly that state.
        if (state_ == 1) {
            state_ = 0;
        }
        return state_;
    };

    @Override
    public void Draw(List<DrawingContour> draw) {
        draw.clear();
        if (state_ == 1) {
            DrawingContour contour = new DrawingContour();
            contour.color_[1] = 0f;
            contour.color_[2] = 0f;
            contour.width_ = 2;
            // Half-length of each of the three cross arms; the x and y arms are raised to z 0.01.
            float len = 5;
            contour.points_ = new float[]{
                    -len, 0, 0.01f,
                    len, 0, 0.01f,
                    0, -len, 0.01f,
                    0, len, 0.01f,
                    0, 0, -len,
                    0, 0, len,};
            contour.position_ = new float[]{hotPointX_, hotPointY_, hotPointZ_};
            contour.linesCount_ = 3;
            draw.add(contour);
        }
    }

    @Override
    public boolean Pick(float[] params) {

        float[] object = Viewer.Get3DHotPoint(params[0], params[1], params[2], params[3], params[4], params[5], MeshRender.snapScale_);
        hotPointX_ = object[0];
        hotPointY_ = object[1];
        // A three-value result is a 3D point, and a four-value result carries view x,y at 2 and 3.
        // Any other length updates only x and y and keeps the previous is3D_.
        if (object.length == 3) {
            hotPointZ_ = object[2];
            is3D_ = true;
        }
        else if (object.length == 4) {
            hotPointViewX_ = object[2];
            hotPointViewY_ = object[3];
            is3D_ = false;
        }
        // Every pick ends in state 1, whatever the viewer returned.
        state_ = 1;
        return true;
    }

    @Override
    public boolean Move(float x, float y, float z) {
        boolean returnmove = false;

        float[] object = Viewer.MoveHotPoint(x, y, z, false, MeshRender.snapScale_);
        if (is3D_ && state_ == 1 && object.length == 3) {
            hotPointX_ = object[0];
            hotPointY_ = object[1];
            hotPointZ_ = object[2];
            returnmove = true;
        }
        else if (state_ == 1 && object.length == 5 && object[2] == 0) {
            hotPointX_ = object[0];
            hotPointY_ = object[1];
            hotPointViewX_ = object[3];
            hotPointViewY_ = object[4];
            returnmove = true;
        }

        return returnmove;
    }

    @Override
    public boolean CanNextStep() {
        return state_ == 1;
    }

    @Override
    public String GetName() {
        return "Координаты точки";
    }
}
