/*
 * Draws straight 2D segments from two picked endpoints. Pick moves state_ from 0 to 1 (first
 * endpoint) to 2 (second endpoint). A further pick first passes the finished segment to the native
 * AddLine and then starts a new one from the picked point. Move drags the endpoint for the current
 * state, Draw shows cross markers and the segment, and GetText reports both endpoints and the
 * length.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Draw2DLineProcess extends BaseProcess {
    public float hotPoint2X_ = 0, hotPoint2Y_ = 0;

    @Override
    public String GetText() {
        if(state_ == 0)
            return "Выберите первую точку";
        else if(state_ == 1)
            return "Точка 1: x=" + hotPointX_ + "; y =" + hotPointY_ + "; Выберите вторую точку";
        else if(state_ == 2)
        {
            // The length is computed on each call, so Move needs no cached value; e.g. (0,0) to
            // (3,4) gives 5.0.
            double sqr = Math.sqrt((hotPointX_ - hotPoint2X_)*(hotPointX_ - hotPoint2X_) + (hotPointY_ - hotPoint2Y_)*(hotPointY_ - hotPoint2Y_));
            return "Точка 1: x=" + hotPointX_ + "; y =" + hotPointY_+
                    "; Точка 2: x=" + hotPoint2X_ + "; y =" + hotPoint2Y_+
                    "; Длина: " + sqr;
        }
        else if(state_ == -1)
            return "";
        return "Error state Dim2DPointsProcess. State = " + state_;
    }

    @Override
    public String GetName() {
        return "Отрезок";
    }

    @Override
    public int NextStep() {
        return state_;
    }

    @Override
    public void Draw(List<DrawingContour> contours) {
        contours.clear();
        if(state_ == 1 || state_ == 2)
        {
            // X-shaped cross made of the two diagonals of a 10 by 10 square around the first
            // endpoint at z 0, given in absolute coordinates.
            DrawingContour c = new DrawingContour();
            c.color_[0] = 0;
            c.color_[2] = 0;
            c.width_ = 2;
            c.points_ = new float[12];
            c.points_[0] = hotPointX_ - 5;
            c.points_[1] = hotPointY_ - 5;
            c.points_[2] = 0;
            c.points_[3] = hotPointX_ + 5;
            c.points_[4] = hotPointY_ + 5;
            c.points_[5] = 0;
            c.points_[6] = hotPointX_ - 5;
            c.points_[7] = hotPointY_ + 5;
            c.points_[8] = 0;
            c.points_[9] = hotPointX_ + 5;
            c.points_[10] = hotPointY_ - 5;
            c.points_[11] = 0;
            c.linesCount_ = 2;
            contours.add(c);
        }
        if (state_ == 2)
        {
            DrawingContour c = new DrawingContour();
            c.color_[0] = 0;
            c.color_[2] = 0;
            c.width_ = 2;
            c.points_ = new float[12];
            c.points_[0] = hotPoint2X_ - 5;
            c.points_[1] = hotPoint2Y_ - 5;
            c.points_[2] = 0;
            c.points_[3] = hotPoint2X_ + 5;
            c.points_[4] = hotPoint2Y_ + 5;
            c.points_[5] = 0;
            c.points_[6] = hotPoint2X_ - 5;
            c.points_[7] = hotPoint2Y_ + 5;
            c.points_[8] = 0;
            c.points_[9] = hotPoint2X_ + 5;
            c.points_[10] = hotPoint2Y_ - 5;
            c.points_[11] = 0;
            c.linesCount_ = 2;
            contours.add(c);

            // Segment from the second endpoint to the first at z 0, with color components 0 and 1
            // zeroed while the crosses zero 0 and 2.
            DrawingContour line = new DrawingContour();
            line.color_[0] = 0;
            line.color_[1] = 0;
            line.width_ = 2;
            line.points_ = new float[6];
            line.points_[0] = hotPoint2X_;
            line.points_[1] =  hotPoint2Y_;
            line.points_[2] = 0;
            line.points_[3] = hotPointX_;
            line.points_[4] = hotPointY_;
            line.points_[5] = 0;
            line.linesCount_ = 1;
            contours.add(line);
        }
    }

    @Override
    public boolean CanNextStep() {
        return false;
    }

    @Override
    public boolean Pick(float[] p) {
        // Only p[0] and p[1] reach the lookup, and fp[0], fp[1] give the snapped 2D point.
        float[] fp = Viewer.GetHotPoint(p[0], p[1], MeshRender.snapScale_);
        if(state_ == 0)
        {
            hotPointX_ = fp[0];
            hotPointY_ = fp[1];
            state_ = 1;
        }
        else if(state_ == 1)
        {
            hotPoint2X_ = fp[0];
            hotPoint2Y_ = fp[1];
            state_ = 2;
        }
        else if(state_ == 2)
        {
            // The finished segment is handed on before the first endpoint is overwritten; swapping
            // these steps would pass the new point instead of the completed segment.
            AddLine(0, hotPointX_, hotPointY_, hotPoint2X_, hotPoint2Y_);
            hotPointX_ = fp[0];
            hotPointY_ = fp[1];
            state_ = 1;
        }
        // Returns true on every call, even in state -1 where nothing is stored.
        return true;
    }

    @Override
    public boolean Move(float x, float y, float z) {
        float[] hp = Viewer.MoveHotPoint(x, y, z, false, MeshRender.snapScale_);
        // Hover updates apply only when hp[2] is 0, moving the first endpoint in state 1 and the
        // second in state 2; otherwise false is returned and nothing changes.
        if(state_ == 1 && hp[2] == 0) {
            hotPointX_ = hp[0];
            hotPointY_ = hp[1];
            return true;
        } else if(state_ == 2 && hp[2] == 0)
        {
            hotPoint2X_ = hp[0];
            hotPoint2Y_ = hp[1];
            return true;
        }
        return false;
    }

    /**
     * Implemented in native code and only called from Pick, here and in Draw2DRectProcess. Its
     * return value is not used.
     */
    native public int AddLine(int style, float x1, float y1, float x2, float y2);
}
