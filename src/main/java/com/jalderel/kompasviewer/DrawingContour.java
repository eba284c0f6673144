/*
 * Plain holder for one contour's RGBA color, line count, point data, line width and position.
 */
package com.jalderel.kompasviewer;

public class DrawingContour {

    public float[] color_ = new float[]{1.0f,1.0f,1.0f,1.0f};//RGBA
    public int linesCount_ = 0;
    public float[] points_ = null;
    public float width_ =  1.0f;
    public float[] position_ = null;

}
