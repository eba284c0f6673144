/*
 * Measures the angle at a vertex formed by two further points picked in the viewer, moving through
 * steps 0 to 3: vertex, first point, second point, then the result in degrees. Pick converts each
 * click through Viewer.Get3DHotPoint, stores it and computes angle_ by the law of cosines on the
 * third pick. Move, via Viewer.MoveHotPoint, shifts the point the last Pick placed and, at step 3,
 * keeps angle_ current. Draw turns the same fields into crosses, two legs and, for 2D picks, an
 * arc, while GetText reports the step.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Dim2DAngleByPointsProcess extends BaseProcess{

    /**
     * First leg's end point; its distance from the vertex also sets the arc radius in Draw.
     */
    public float hotPoint2X_;
    public float hotPoint2Y_;
    public float hotPoint2Z_;

    /**
     * Second leg's end point; Draw's closing line points along the direction to it.
     */
    public float hotPoint3X_;
    public float hotPoint3Y_;
    public float hotPoint3Z_;

    /**
     * Angle at the vertex in degrees, taken from acos and so within 0 to 180, set on the third
     * pick and refreshed by Move at step 3.
     */
    public float angle_;

    public Dim2DAngleByPointsProcess() {
        // вершина угла
        hotPointX_ = 0;
        hotPointY_ = 0;
        hotPointZ_ = 0;

        // 1я точка угла
        hotPoint2X_ = 0;
        hotPoint2Y_ = 0;
        hotPoint2Z_ = 0;

        // 2я точка угла
        hotPoint3X_ = 0;
        hotPoint3Y_ = 0;
        hotPoint3Z_ = 0;

        angle_ = 0;
    }

    /**
     * At step 3 angle_ is shown with three decimals, e.g. 45 gives "Угол: 45.000", with the
     * decimal separator taken from the default locale.
     */
    public String GetText() {

        if (state_ == 0) {
            return "Выберите вершину угла";
        } else if (state_ == 1) {
            return "Выберите точку 1";
        } else if (state_ == 2) {
            return "Выберите точку 2";
        } else if (state_ == 3) {
            return "Угол: " + String.format ("%.3f", angle_);
        } else if (state_ == -1) {
            return "";
        } else {
            return "Error state Dim2DPointsProcess. State = " + state_;
        }
    }

    public int NextStep() {
        return state_;
    }

    /**
     * Rebuilds dim on every call from the steps reached: the vertex cross from step 1, the first
     * cross and leg from step 2, and at step 3 the second cross, the second leg and the arc.
     */
    public void Draw(List<DrawingContour> dim) {
        dim.clear();

        if (state_ == 1 || state_ == 2 || state_ == 3) {
            // точка угла
            DrawingContour contour1 = new DrawingContour();
            contour1.color_[1] = 0.0f;
            contour1.color_[2] = 0.0f;
            contour1.width_ = 2.0f;
            // Three lines of length 10 crossing at the origin, one per axis, with the X and Y
            // lines raised to z = 0.01.
            contour1.points_ = new float[]{-5.0f, 0.0f, 0.01f, 5.0f, 0.0f, 0.01f, 0.0f, -5.0f, 0.01f, 0.0f, 5.0f, 0.01f, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f, 5.0f};
            contour1.position_ = new float[]{hotPointX_, hotPointY_, hotPointZ_};
            contour1.linesCount_ = 3;

            dim.add(contour1);
        }

        // 1я точка
        if (state_ == 2 || state_ == 3) {
            // рисуем крестик
            DrawingContour contour2 = new DrawingContour();
            contour2.color_[1] = 0.0f;
            contour2.color_[2] = 0.0f;
            contour2.width_ = 2.0f;
            contour2.points_ = new float[]{-5.0f, 0.0f, 0.01f, 5.0f, 0.0f, 0.01f, 0.0f, -5.0f, 0.01f, 0.0f, 5.0f, 0.01f, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f, 5.0f};
            contour2.position_ = new float[]{hotPoint2X_, hotPoint2Y_, hotPoint2Z_};
            contour2.linesCount_ = 3;

            dim.add(contour2);

            // рисуем первый отрезок
            DrawingContour contour3 = new DrawingContour();
            contour3.color_[0] = 0.0f;
            contour3.color_[2] = 0.0f;
            contour3.width_ = 2.0f;
            // A single line in absolute coordinates, with no position_, from the first point to
            // the vertex.
            contour3.points_ = new float[]{hotPoint2X_, hotPoint2Y_, hotPoint2Z_, hotPointX_, hotPointY_, hotPointZ_};
            contour3.linesCount_ = 1;

            dim.add(contour3);
        }

        // 2я точка
        if (state_ == 3) {
            // рисуем крестик
            DrawingContour contour4 = new DrawingContour();
            contour4.color_[1] = 0.0f;
            contour4.color_[2] = 0.0f;
            contour4.width_ = 2.0f;
            contour4.points_ = new float[]{-5.0f, 0.0f, 0.01f, 5.0f, 0.0f, 0.01f, 0.0f, -5.0f, 0.01f, 0.0f, 5.0f, 0.01f, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f, 5.0f};
            contour4.position_ = new float[]{hotPoint3X_, hotPoint3Y_, hotPoint3Z_};
            contour4.linesCount_ = 3;

            dim.add(contour4);

            // рисуем второй отрезок
            DrawingContour contour41 = new DrawingContour();
            contour41.color_[0] = 0.0f;
            contour41.color_[2] = 0.0f;
            contour41.width_ = 2.0f;
            contour41.points_ = new float[]{hotPoint3X_, hotPoint3Y_, hotPoint3Z_, hotPointX_, hotPointY_, hotPointZ_};
            contour41.linesCount_ = 1;

            dim.add(contour41);

            // рисуем угол
            DrawingContour contour5 = new DrawingContour();
            contour5.color_[0] = 0.0f;
            contour5.color_[2] = 0.0f;
            contour5.width_ = 1.0f;
            // The first 144 floats hold 24 arc segments of six values each (two endpoints); the
            // six after them hold the closing line.
            contour5.points_ = new float[12*4*3+12];

            // высчитываем угол между двумя векторами

            // точка относительно которой строим
            float X1, Y1, Z1;
            X1 = hotPointX_;
            Y1 = hotPointY_;
            Z1 = hotPointZ_;

            // точка по оси Х от X1
            float X2, Y2, Z2;
            // Reference point 10 units along +X, so b is always 100 and alpha1 and alpha2 come out
            // as polar angles measured from +X.
            X2 = X1 + 10;
            Y2 = Y1;
            Z2 = Z1;

            float alpha1 = 0; // угол 1й точки относительно оси X

            // вычисляем угол между вектором X1-X2(ось X) и X1-2й точкой
            // работает только когда точка 2ая существует
            // по теореме косинусов из квадратов сторон треугольника
            float a, b, c;

            // squared distance between X1 and 2nd point
            a = (hotPoint2X_ - X1) * (hotPoint2X_ - X1) + (hotPoint2Y_ - Y1) * (hotPoint2Y_ - Y1) + (hotPoint2Z_ - Z1) * (hotPoint2Z_ - Z1);

            // squared distance between X1 and X2
            b = (X2 - X1) * (X2 - X1) + (Y2 - Y1) * (Y2 - Y1) + (Z2 - Z1) * (Z2 - Z1);

            // squared distance between X2 and 2nd point
            c = (X2 - hotPoint2X_) * (X2 - hotPoint2X_) + (Y2 - hotPoint2Y_) * (Y2 - hotPoint2Y_) + (Z2 - hotPoint2Z_) * (Z2 - hotPoint2Z_);

            // Law of cosines between +X and the first leg. Example: vertex (0,0), first point
            // (0,-10): a = 100, b = 100, c = 200, cosine 0, alpha1 = π/2, which the Y test below
            // turns into 3π/2.
            double alphaCos = (a + b - c) / 2.0f / Math.sqrt(a) / Math.sqrt(b);
            alpha1 = (float)Math.acos(alphaCos);
            // True only for NaN, as when the point sits on the vertex (0/0) or rounding pushes the
            // cosine past ±1; then 0 is used unless the point lies left of the vertex, which gives
            // π.
            if (alpha1 != alpha1) {
                if (hotPoint2X_ >= X1) {
                    alpha1 = 0;
                } else {
                    alpha1 = (float) Math.PI;
                }
            }
            // acos cannot tell above from below, so points below the vertex are mirrored into π to
            // 2π.
            if (hotPoint2Y_ < Y1) {
                alpha1 = (float) (2 * Math.PI - alpha1);
            }

            float alpha2 = 0; // угол 2й точки относительно оси X
            // Same steps for the second point; b is reused because the reference point is
            // unchanged.
            a = (hotPoint3X_ - X1) * (hotPoint3X_ - X1) + (hotPoint3Y_ - Y1) * (hotPoint3Y_ - Y1) + (hotPoint3Z_ - Z1) * (hotPoint3Z_ - Z1);
            c = (X2 - hotPoint3X_) * (X2 - hotPoint3X_) + (Y2 - hotPoint3Y_) * (Y2 - hotPoint3Y_) + (Z2 - hotPoint3Z_) * (Z2 - hotPoint3Z_);

            alphaCos = (a + b - c) / 2.0f / Math.sqrt(a) / Math.sqrt(b);
            alpha2 = (float)Math.acos(alphaCos);
            if (alpha2 != alpha2) {
                if (hotPoint3X_ >= X1) {
                    alpha2 = 0;
                } else {
                    alpha2 = (float) Math.PI;
                }
            }
            if (hotPoint3Y_ < Y1) {
                alpha2 = (float) (2 * Math.PI - alpha2);
            }

            float alpha3 = alpha2 - alpha1; // угол между двумя точками

            // Each step is angle_/24, so the 24 steps span the measured angle; 90° gives 3.75°
            // (about 0.0654 rad) per step.
            float gamma = (float)(angle_ * Math.PI / 180 / 24); // шаг дуги в радианах
            // The sweep runs toward decreasing polar angle when the short way round does. Example:
            // alpha1 = 350°, alpha2 = 10° gives alpha3 = -340°, gamma stays positive and the arc
            // runs 350° to 370°; swapped, alpha3 = 340° and it runs 10° down to -10°.
            if (alpha3 > Math.PI || (alpha3 < 0 && alpha3 > -Math.PI) ) {
                gamma = -gamma;
            }

            // высчитываем радиус дуги
            a = (hotPoint2X_ - X1) * (hotPoint2X_ - X1) + (hotPoint2Y_ - Y1) * (hotPoint2Y_ - Y1) + (hotPoint2Z_ - Z1) * (hotPoint2Z_ - Z1);
            float r = (float)Math.sqrt(a) / 2;
            // Segment i joins angles alpha1 + i*gamma and alpha1 + (i+1)*gamma on the circle
            // around the vertex, in the plane z = 0.
            for (int i = 0; i < 24; i++) {
                double alphaF = i * gamma + alpha1;
                double alphaS = (1 + i) * gamma + alpha1;

                contour5.points_[i*6] = (float) (X1 + r * Math.cos(alphaF));
                contour5.points_[i*6+1] = (float) (Y1 + r * Math.sin(alphaF));
                contour5.points_[i*6+2] = 0;

                contour5.points_[i*6+3] = (float) (X1 + r * Math.cos(alphaS));
                contour5.points_[i*6+4] = (float) (Y1 + r * Math.sin(alphaS));
                contour5.points_[i*6+5] = 0;
            }

            // The 25th line runs from the vertex out to radius r along alpha2.
            contour5.points_[12*4*3] = X1;
            contour5.points_[12*4*3+1] = Y1;
            contour5.points_[12*4*3+2] = 0;

            contour5.points_[12*4*3+3] = (float) (X1 + r * Math.cos(alpha2));
            contour5.points_[12*4*3+4] = (float) (Y1 + r * Math.sin(alpha2));
            contour5.points_[12*4*3+5] = 0;

            contour5.linesCount_ = 25;

            // The arc uses only X and Y at z = 0, so it is added only for 2D picks.
            if (!is3D_) {
                dim.add(contour5);
            }
        }
    }

    /**
     * Always returns true. Steps run 0, 1, 2, 3, and a pick at step 3 starts over at step 1 with
     * that point as the new vertex. At step -1 only is3D_ changes, plus the Z fields when the mode
     * switches.
     */
    public boolean Pick(float[] pickedCoordinates) {

        // pickedCoordinates must hold at least 6 values. Each pick sets is3D_. A pick of the other
        // kind than the points before it zeroes the Z fields, which 2D picks leave as they are, and
        // starts over with it as the vertex, so all three points are in one coordinate system.
        float[] ret = Viewer.Get3DHotPoint(pickedCoordinates[0], pickedCoordinates[1], pickedCoordinates[2], pickedCoordinates[3], pickedCoordinates[4], pickedCoordinates[5], MeshRender.snapScale_);
        if (is3D_ != (ret.length == 3)) {
            hotPointZ_ = hotPoint2Z_ = hotPoint3Z_ = 0;
            // Step 3 needs no reset because its next pick already becomes the vertex, and step 0
            // holds nothing yet.
            if (state_ == 1 || state_ == 2)
                state_ = 0;
        }
        is3D_ = ret.length == 3;
        if (state_ == 0) {
            hotPointX_ = ret[0];
            hotPointY_ = ret[1];
            if (is3D_) {
                hotPointZ_ = ret[2];
            }
            state_ = 1;
        } else if (state_ == 1) {
            hotPoint2X_ = ret[0];
            hotPoint2Y_ = ret[1];
            if (is3D_) {
                hotPoint2Z_ = ret[2];
            }
            state_ = 2;
        } else if (state_ == 2) {
            hotPoint3X_ = ret[0];
            hotPoint3Y_ = ret[1];
            if (is3D_) {
                hotPoint3Z_ = ret[2];
            }

            // вычисляем угол между двумя точками
            float a, b, c;

            // squared distance between vertex and 1st point
            a = (hotPoint2X_ - hotPointX_) * (hotPoint2X_ - hotPointX_) + (hotPoint2Y_ - hotPointY_) * (hotPoint2Y_ - hotPointY_) + (hotPoint2Z_ - hotPointZ_) * (hotPoint2Z_ - hotPointZ_);

            // squared distance between vertex and 2nd point
            b = (hotPoint3X_ - hotPointX_) * (hotPoint3X_ - hotPointX_) + (hotPoint3Y_ - hotPointY_) * (hotPoint3Y_ - hotPointY_) + (hotPoint3Z_ - hotPointZ_) * (hotPoint3Z_ - hotPointZ_);

            // squared distance between 1st point and 2nd point
            c = (hotPoint3X_ - hotPoint2X_) * (hotPoint3X_ - hotPoint2X_) + (hotPoint3Y_ - hotPoint2Y_) * (hotPoint3Y_ - hotPoint2Y_) + (hotPoint3Z_ - hotPoint2Z_) * (hotPoint3Z_ - hotPoint2Z_);

            // Law of cosines with the vertex as apex, converted to degrees. Example: vertex
            // (0,0,0) and points (10,0,0) and (0,10,0) give a = 100, b = 100, c = 200, cosine 0
            // and angle_ 90.
            double alphaCos = (b + a - c) / 2.0f / Math.sqrt(b) / Math.sqrt(a);
            double alpha = Math.acos(alphaCos);

            angle_ = (float)((alpha * 180) / Math.PI);
            state_ = 3;
        } else if (state_ == 3) {
            // The next two picks overwrite the old leg points.
            hotPointX_ = ret[0];
            hotPointY_ = ret[1];
            if (is3D_) {
                hotPointZ_ = ret[2];
            }

            state_ = 1;
        }
        return true;
    }

    /**
     * Moves the point the last Pick stored: the vertex at step 1, the first point at step 2, the
     * second point at step 3, where angle_ is recomputed too. Returns true only when a point
     * changed, and false at steps 0 and -1.
     */
    public boolean Move(float x, float y, float z) {
        float[] ret = Viewer.MoveHotPoint(x, y, z, false, MeshRender.snapScale_);
        // A three-value result is used only in 3D mode. In 2D mode it falls through to false.
        if (is3D_ && ret.length == 3) {
            if (state_ == 1) {
                hotPointX_ = ret[0];
                hotPointY_ = ret[1];
                hotPointZ_ = ret[2];

                return true;
            } else if (state_ == 2) {
                hotPoint2X_ = ret[0];
                hotPoint2Y_ = ret[1];
                hotPoint2Z_ = ret[2];

                return true;
            } else if (state_ == 3) {
                hotPoint3X_ = ret[0];
                hotPoint3Y_ = ret[1];
                hotPoint3Z_ = ret[2];

                float a, b, c;
                // squared distance between vertex and 2nd point
                a = (hotPoint3X_ - hotPointX_) * (hotPoint3X_ - hotPointX_) + (hotPoint3Y_ - hotPointY_) * (hotPoint3Y_ - hotPointY_) + (hotPoint3Z_ - hotPointZ_) * (hotPoint3Z_ - hotPointZ_);

                // squared distance between vertex and 1st point
                b = (hotPoint2X_ - hotPointX_) * (hotPoint2X_ - hotPointX_) + (hotPoint2Y_ - hotPointY_) * (hotPoint2Y_ - hotPointY_) + (hotPoint2Z_ - hotPointZ_) * (hotPoint2Z_ - hotPointZ_);

                // squared distance between 1st point and 2nd point
                c = (hotPoint2X_ - hotPoint3X_) * (hotPoint2X_ - hotPoint3X_) + (hotPoint2Y_ - hotPoint3Y_) * (hotPoint2Y_ - hotPoint3Y_) + (hotPoint2Z_ - hotPoint3Z_) * (hotPoint2Z_ - hotPoint3Z_);

                // a and b are the reverse of Pick's, which leaves the cosine the same.
                double alphaCos = (a + b - c) / 2.0f / Math.sqrt(a) / Math.sqrt(b);
                double alpha = Math.acos(alphaCos);

                angle_ = (float) ((alpha * 180) / Math.PI);
                return true;
            }
        } else if (ret.length == 5) {
            if (ret[2] == 0d) {
                if (state_ == 1) {
                    hotPointX_ = ret[0];
                    hotPointY_ = ret[1];

                    return true;
                } else if (state_ == 2) {
                    hotPoint2X_ = ret[0];
                    hotPoint2Y_ = ret[1];

                    return true;
                } else if (state_ == 3) {
                    hotPoint3X_ = ret[0];
                    hotPoint3Y_ = ret[1];

                    float a, b, c;
                    // squared distance between vertex and 2nd point
                    a = (hotPoint3X_ - hotPointX_) * (hotPoint3X_ - hotPointX_) + (hotPoint3Y_ - hotPointY_) * (hotPoint3Y_ - hotPointY_) + (hotPoint3Z_ - hotPointZ_) * (hotPoint3Z_ - hotPointZ_);

                    // squared distance between vertex and 1st point
                    b = (hotPoint2X_ - hotPointX_) * (hotPoint2X_ - hotPointX_) + (hotPoint2Y_ - hotPointY_) * (hotPoint2Y_ - hotPointY_) + (hotPoint2Z_ - hotPointZ_) * (hotPoint2Z_ - hotPointZ_);

                    // squared distance between 1st point and 2nd point
                    c = (hotPoint2X_ - hotPoint3X_) * (hotPoint2X_ - hotPoint3X_) + (hotPoint2Y_ - hotPoint3Y_) * (hotPoint2Y_ - hotPoint3Y_) + (hotPoint2Z_ - hotPoint3Z_) * (hotPoint2Z_ - hotPoint3Z_);

                    double alphaCos = (a + b - c) / 2.0f / Math.sqrt(a) / Math.sqrt(b);
                    double alpha = Math.acos(alphaCos);

                    angle_ = (float) ((alpha * 180) / Math.PI);
                    return true;
                }
            }
        }

        return false;
    }

    public  boolean CanNextStep() { return false; }

    public String GetName() { return "Угол по 3 точкам"; }
}
