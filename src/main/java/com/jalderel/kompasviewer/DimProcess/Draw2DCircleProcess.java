/*
 * Draws a 2D circle from a picked center and a picked point on the circle. Pick moves state_ from
 * 0 to 1 (center set) to 2 (second point set, radius_ computed), and a further pick starts a new
 * circle at state 1. Move follows the hover point for the current state and keeps radius_ in step.
 * Draw refills the contour list with cross markers and, in state 2, a 24-segment polygon.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Draw2DCircleProcess extends BaseProcess {
    /**
     * radius_ is the distance from the center (hotPointX_, hotPointY_) to the second point,
     * recomputed whenever that point changes.
     */
    public float hotPoint2X_ = 0, hotPoint2Y_ = 0, radius_ = 0;

    @Override
    public String GetText() {
        // Coordinates are concatenated without formatting, so they print in Java's default
        // float-to-string form.
        if(state_ == 0)
            return "Выберите первую точку";
        else if(state_ == 1)
            return "Точка 1: x=" + hotPointX_ + "; y =" + hotPointY_ + "; Выберите вторую точку";
        else if(state_ == 2)
        {
            return "Точка 1: x=" + hotPointX_ + "; y =" + hotPointY_+
                    "; Точка 2: x=" + hotPoint2X_ + "; y =" + hotPoint2Y_+
                    "; Радиус: " + radius_;
        }
        else if(state_ == -1)
            return "";
        return "Error state Dim2DPointsProcess. State = " + state_;
    }

    @Override
    public String GetName() {
        return "Окружность";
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
            // X-shaped marker made of the two diagonals of a 10 by 10 square around the center at
            // z 0, in absolute coordinates, so position_ is not set; 12 floats = 2 segments x 6.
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

            // circle approximated by 24 line segments
            DrawingContour line = new DrawingContour();
            line.color_[0] = 0;
            line.color_[1] = 0;
            line.width_ = 2;
            line.points_ = new float[144];
            for(int i = 0; i < 24; i++)
            {
                // Angles step by PI/12, or 15 degrees; segment 0 runs from 0 to 15 degrees and
                // segment 23 ends at 24*PI/12 = 2*PI, closing the circle, with 6 floats per
                // segment giving 144.
                float a = (float)(i * (Math.PI / (24/2)));
                float b = (float)((i + 1) * (Math.PI / (24/2)));
                line.points_[i * 6 + 0] = (float)(hotPointX_ + radius_ * Math.cos(a));
                line.points_[i * 6 + 1] = (float)(hotPointY_ + radius_ * Math.sin(a));
                line.points_[i * 6 + 2] = 0;
                line.points_[i * 6 + 3] = (float)(hotPointX_ + radius_ * Math.cos(b));
                line.points_[i * 6 + 4] = (float)(hotPointY_ + radius_ * Math.sin(b));
                line.points_[i * 6 + 5] = 0;
            }
            line.linesCount_ = 24;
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
            // e.g. center (0,0) and picked point (3,4) give radius sqrt(9+16) = 5.
            radius_ = (float)Math.sqrt((hotPointX_ - hotPoint2X_)*(hotPointX_ - hotPoint2X_) + (hotPointY_ - hotPoint2Y_)*(hotPointY_ - hotPoint2Y_));
            state_ = 2;
        }
        else if(state_ == 2)
        {
            // The new center is stored while radius_ keeps its old value, which is drawn only
            // after state 2 is reached again.
            hotPointX_ = fp[0];
            hotPointY_ = fp[1];
            state_ = 1;
        }
        return true;
    }

    @Override
    public boolean Move(float x, float y, float z) {
        float[] hp = Viewer.MoveHotPoint(x, y, z, false, MeshRender.snapScale_);
        // Hover updates apply only when hp[2] is 0; otherwise false is returned and nothing
        // changes.
        if(state_ == 1 && hp[2] == 0) {
            hotPointX_ = hp[0];
            hotPointY_ = hp[1];
            return true;
        } else if(state_ == 2 && hp[2] == 0)
        {
            hotPoint2X_ = hp[0];
            hotPoint2Y_ = hp[1];
            radius_ = (float)Math.sqrt((hotPointX_ - hotPoint2X_)*(hotPointX_ - hotPoint2X_) + (hotPointY_ - hotPoint2Y_)*(hotPointY_ - hotPoint2Y_));
            return true;
        }
        return false;
    }
}
