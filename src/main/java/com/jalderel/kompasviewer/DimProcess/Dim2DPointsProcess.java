/*
 * Measures the distance between two picked points, in 3D model coordinates or in 2D view
 * coordinates depending on what each hot-point lookup returns. Pick moves state_ from 0 (nothing
 * chosen) to 1 (first point) to 2 (both points), and a further pick starts again at 1 with a new
 * first point. Move updates the point for the current state from hover snapping. Draw and GetText
 * both read the stored coordinates: Draw builds marker crosses and the joining segment, and
 * GetText prints the coordinates and the distance. The first point and is3D_ live in BaseProcess
 * fields, and this class adds the second point.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Dim2DPointsProcess extends BaseProcess {
    /**
     * In 3D mode the X, Y and Z fields hold the second model point; in 2D mode X and Y get the
     * first two snapped values and the View pair gets the coordinates used for the text and the
     * distance.
     */
    public float hotPoint2X_ = 0, hotPoint2Y_ = 0, hotPoint2Z_ = 0, hotPointView2X_ = 0, hotPointView2Y_ = 0;

    @Override
    public String GetText() {
        // State -1 gives an empty string and any unknown state an error text; %.3f formats with
        // the default locale, so the decimal separator can vary.
        if(state_ == 0)
            return "Выберите первую точку";
        else if(state_ == 1)
        {
            if(is3D_)
                return ("Точка 1: x=" + String.format("%.3f", hotPointX_) + "; y =" + String.format("%.3f", hotPointY_) + "; z =" + String.format("%.3f", hotPointZ_) + "; Выберите вторую точку");
            else
                return ("Точка 1: x=" + String.format("%.3f", hotPointViewX_) + "; y =" + String.format("%.3f", hotPointViewY_) + "; Выберите вторую точку");
        }
        else if(state_ == 2)
        {
            if(is3D_)
            {
                // Euclidean distance in model space, e.g. (0,0,0) and (3,4,0) give sqrt(9+16+0) =
                // 5, printed as 5.000.
                double sqr = Math.sqrt((hotPointX_ - hotPoint2X_)*(hotPointX_ - hotPoint2X_) + (hotPointY_ - hotPoint2Y_)*(hotPointY_ - hotPoint2Y_) + (hotPointZ_ - hotPoint2Z_)*(hotPointZ_ - hotPoint2Z_));
                return (" Расстояние: " + String.format("%.3f", sqr) + "; Точка 1: x=" + String.format("%.3f", hotPointX_) + "; y =" + String.format("%.3f", hotPointY_)+ "; z =" + String.format("%.3f", hotPointZ_)+
                        "; Точка 2: x=" + String.format("%.3f", hotPoint2X_) + "; y =" + String.format("%.3f", hotPoint2Y_)+ "; z =" + String.format("%.3f", hotPoint2Z_));
            }
            else
            {
                // The 2D distance uses only the View pairs, so it agrees with the coordinates this
                // text prints.
                double sqr = Math.sqrt((hotPointViewX_ - hotPointView2X_)*(hotPointViewX_ - hotPointView2X_) + (hotPointViewY_ - hotPointView2Y_)*(hotPointViewY_ - hotPointView2Y_));
                return ("Точка 1: x=" + String.format("%.3f", hotPointViewX_) + "; y =" + String.format("%.3f", hotPointViewY_)+
                        "; Точка 2: x=" + String.format("%.3f", hotPointView2X_) + "; y =" + String.format("%.3f", hotPointView2Y_)+
                        "; Расстояние: " + String.format("%.3f", sqr));
            }
        }
        else if(state_ == -1)
            return "";
        return "Error state Dim2DPointsProcess. State = " + state_;
    }

    @Override
    public String GetName() {
        return "Расстояние между 2 точками";
    }

    @Override
    public int NextStep() {
        return state_;
    }

    @Override
    public void Draw(List<DrawingContour> contours) {
        // Clearing first leaves only the current markers: none in states 0 and -1, one cross in
        // state 1, two crosses and a segment in state 2.
        contours.clear();
        if(state_ == 1 || state_ == 2)
        {
            // Cross of three axis-aligned segments 10 units long around the origin, 18 floats = 3
            // segments x 2 endpoints x 3 coordinates, matching linesCount_ 3; position_ moves it
            // to the first point.
            DrawingContour c = new DrawingContour();
            c.color_[1] = 0;
            c.color_[2] = 0;
            c.width_ = 2;
            c.points_ = new float[18];
            c.points_[0] = -5;
            c.points_[1] = 0;
            c.points_[2] = 0.01f;
            c.points_[3] = 5;
            c.points_[4] = 0;
            c.points_[5] = 0.01f;
            c.points_[6] = 0;
            c.points_[7] = -5;
            c.points_[8] = 0.01f;
            c.points_[9] = 0;
            c.points_[10] = 5;
            c.points_[11] = 0.01f;
            c.points_[12] = 0;
            c.points_[13] = 0;
            c.points_[14] = -5;
            c.points_[15] = 0;
            c.points_[16] = 0;
            c.points_[17] = 5;
            c.position_ = new float[3];
            c.position_[0] = hotPointX_;
            c.position_[1] = hotPointY_;
            c.position_[2] = hotPointZ_;
            c.linesCount_ = 3;
            contours.add(c);
        }
        if (state_ == 2)
        {
            DrawingContour c = new DrawingContour();
            c.color_[1] = 0;
            c.color_[2] = 0;
            c.width_ = 2;
            c.points_ = new float[18];
            c.points_[0] = -5;
            c.points_[1] = 0;
            c.points_[2] = 0.01f;
            c.points_[3] = 5;
            c.points_[4] = 0;
            c.points_[5] = 0.01f;
            c.points_[6] = 0;
            c.points_[7] = -5;
            c.points_[8] = 0.01f;
            c.points_[9] = 0;
            c.points_[10] = 5;
            c.points_[11] = 0.01f;
            c.points_[12] = 0;
            c.points_[13] = 0;
            c.points_[14] = -5;
            c.points_[15] = 0;
            c.points_[16] = 0;
            c.points_[17] = 5;
            c.position_ = new float[3];
            c.position_[0] = hotPoint2X_;
            c.position_[1] = hotPoint2Y_;
            c.position_[2] = hotPoint2Z_;
            c.linesCount_ = 3;
            contours.add(c);

            // Segment from the second point to the first in model coordinates, with color
            // components 0 and 2 zeroed where the crosses zero 1 and 2.
            DrawingContour line = new DrawingContour();
            line.color_[0] = 0;
            line.color_[2] = 0;
            line.width_ = 2;
            line.points_ = new float[6];
            line.points_[0] = hotPoint2X_;
            line.points_[1] =  hotPoint2Y_;
            line.points_[2] = hotPoint2Z_;
            line.points_[3] = hotPointX_;
            line.points_[4] = hotPointY_;
            line.points_[5] = hotPointZ_;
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
        // p needs at least six values; a 3-element result is a model point, and any other length
        // is read as four values, two for the X/Y fields and two for the View fields.
        float[] fp = Viewer.Get3DHotPoint(p[0], p[1], p[2], p[3], p[4], p[5], MeshRender.snapScale_);
        // Each pick sets is3D_. A second point of the other kind than the first starts over with it
        // as the first point, so both points are in one coordinate system.
        if(state_ == 1 && is3D_ != (fp.length == 3))
            state_ = 0;
        is3D_ = fp.length == 3;
        if(state_ == 0)
        {
            hotPointX_ = fp[0];
            hotPointY_ = fp[1];
            if(is3D_) {
                hotPointZ_ = fp[2];
            }
            else
            {
                hotPointViewX_ = fp[2];
                hotPointViewY_ = fp[3];
            }
            state_ = 1;
        }
        else if(state_ == 1)
        {
            hotPoint2X_ = fp[0];
            hotPoint2Y_ = fp[1];
            if(is3D_) {
                hotPoint2Z_ = fp[2];
            }
            else
            {
                hotPointView2X_ = fp[2];
                hotPointView2Y_ = fp[3];
            }
            state_ = 2;
        }
        else if(state_ == 2)
        {
            // A pick in state 2 begins a new measurement, replacing the first point and returning
            // to state 1; the old second point stays until the next pick overwrites it.
            hotPointX_ = fp[0];
            hotPointY_ = fp[1];
            if(is3D_) {
                hotPointZ_ = fp[2];
            }
            else
            {
                hotPointViewX_ = fp[2];
                hotPointViewY_ = fp[3];
            }
            state_ = 1;
        }
        return true;
    }

    @Override
    public boolean Move(float x, float y, float z) {
        // Only a 3-element result while is3D_ is set, or a 5-element one with hp[2] equal to 0,
        // changes a point: state 1 moves the first and state 2 the second; otherwise false is
        // returned.
        float[] hp = Viewer.MoveHotPoint(x, y, z, false, MeshRender.snapScale_);
        if(is3D_ && hp.length == 3) {
            if (state_ == 1) {
                hotPointX_ = hp[0];
                hotPointY_ = hp[1];
                hotPointZ_ = hp[2];
            } else if (state_ == 2) {
                hotPoint2X_ = hp[0];
                hotPoint2Y_ = hp[1];
                hotPoint2Z_ = hp[2];
            } else
                return false;
            return true;
        }
        else
        {
            if(hp.length == 5 && hp[2] == 0) {
                if (state_ == 1) {
                    hotPointX_ = hp[0];
                    hotPointY_ = hp[1];
                    hotPointViewX_ = hp[3];
                    hotPointViewY_ = hp[4];
                } else if (state_ == 2) {
                    hotPoint2X_ = hp[0];
                    hotPoint2Y_ = hp[1];
                    hotPointView2X_ = hp[3];
                    hotPointView2Y_ = hp[4];
                } else
                    return false;
                return true;
            }
            else
                return false;
        }
    }
}
