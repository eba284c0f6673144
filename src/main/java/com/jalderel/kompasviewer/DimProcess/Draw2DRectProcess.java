/*
 * Runs a two-click rectangle tool. Pick snaps each click through Viewer.GetHotPoint and moves
 * state_ from 0 to 1 to 2, keeping the first corner in the inherited hotPointX_/hotPointY_ and the
 * second corner in hotPoint2X_/hotPoint2Y_. Move rewrites the current state's corner as the
 * pointer moves. Draw and GetText rebuild the preview and prompt from both corners. A third pick
 * passes the four sides to a Draw2DLineProcess and restarts at state 1.
 */
package com.jalderel.kompasviewer.DimProcess;

import com.jalderel.kompasviewer.DrawingContour;
import com.jalderel.kompasviewer.MeshRender;
import com.jalderel.kompasviewer.Viewer;

import java.util.List;

public class Draw2DRectProcess extends BaseProcess {
	
	/**
	 * Second corner; read only once state_ reaches 2.
	 */
	public float hotPoint2X_ = 0;
	public float hotPoint2Y_ = 0;
	
	public String  GetText(){
		
		if (state_ == 0) {
			return "Выберите первую точку";			
		}
		else if (state_ == 1) {
			return "Точка 1: x="+hotPointX_+"; y ="+hotPointY_+"; Выберите вторую точку";
		}
		else if (state_ == 2) {
			// Euclidean distance between the corners, e.g. (0,0) and (3,4) give 5.
			double dis =  Math.sqrt((hotPointX_-hotPoint2X_)*(hotPointX_-hotPoint2X_) +(hotPointY_-hotPoint2Y_)*(hotPointY_-hotPoint2Y_));
			return "Точка 1: x="+hotPointX_+"; y ="+hotPointY_+
			"; Точка 2: x="+hotPoint2X_+"; y =" + hotPoint2Y_ + 
			"; Расстояние: "+dis
			;			
		}
		else if (state_ == -1) {
			return "";			
		}
		else return "Error state Dim2DPointsProcess. State = " + state_;
	}
	
	public int NextStep(){		
		// Returns the current state unchanged; steps advance only through Pick.
		return state_;
	}

	public boolean CanNextStep(){	
		return false;
	}
	public void Draw(List<DrawingContour> resContours){
		// Clearing first leaves exactly the current state's contours, none in states 0 or -1.
		resContours.clear();
		if (state_ == 1 || state_ == 2) {
			
			// cross marker at the first point
			DrawingContour marker = new DrawingContour();
			marker.color_[0] = 0;
			marker.color_[2] = 0;
			marker.width_ = 2.0f;
			// Vertices are x,y,z triples read in pairs as segments, so a first point at (10,20)
			// gives the diagonals (5,15)-(15,25) and (5,25)-(15,15).
			marker.points_ = new float[]
					{
					hotPointX_-5,hotPointY_-5,0,
					hotPointX_+5,hotPointY_+5,0,
					hotPointX_-5,hotPointY_+5,0,
					hotPointX_+5,hotPointY_-5,0
					} ;
			marker.linesCount_ = 2;
			resContours.add(marker);
		}
		if (state_ == 2) {
			
			// cross marker at the second point
			DrawingContour marker = new DrawingContour();
			marker.color_[0] = 0;
			marker.color_[2] = 0;
			marker.width_ = 2.0f;
			marker.points_ = new float[]
					{
					hotPoint2X_-5,hotPoint2Y_-5,0,
					hotPoint2X_+5,hotPoint2Y_+5,0,
					hotPoint2X_-5,hotPoint2Y_+5,0,
					hotPoint2X_+5,hotPoint2Y_-5,0
					} ;
			marker.linesCount_ = 2;
			resContours.add(marker);
			
			
			// rectangle spanned by the two points, as four separate segments
			DrawingContour rect = new DrawingContour();
			rect.color_[0] = 0;
			rect.color_[1] = 0;
			rect.width_ = 2.0f;
			// Each side lists both endpoints, so eight vertices make four segments: second corner,
			// shared-y corner, first corner, shared-x corner, and back.
			rect.points_ = new float[]
					{
					hotPoint2X_,hotPoint2Y_,0,
					hotPoint2X_,hotPointY_,0,
					hotPoint2X_,hotPointY_,0,
					hotPointX_,hotPointY_,0,
					hotPointX_,hotPointY_,0,
					hotPointX_,hotPoint2Y_,0,
					hotPointX_,hotPoint2Y_,0,
					hotPoint2X_,hotPoint2Y_,0,							
					} ;
			rect.linesCount_ = 4;
			resContours.add(rect);			
		}
		
	}
	@Override
	public boolean Pick(float[] p){
		// The raw pick coordinates are snapped using MeshRender.snapScale_ before being stored.
		float newPoint[] = Viewer.GetHotPoint( p[0], p[1],MeshRender.snapScale_);
		if (state_ == 0)
		{
			hotPointX_ = newPoint[0];
			hotPointY_ = newPoint[1];
			state_ = 1;
		}
		else if (state_ == 1)
		{  
			hotPoint2X_ = newPoint[0];
			hotPoint2Y_ = newPoint[1];
			state_ = 2;	
		}
		else if (state_ == 2)
		{
			// The previewed rectangle is added to the drawing side by side, as the line tool adds
			// its segment, before the pick becomes the next first corner.
			Draw2DLineProcess sides = new Draw2DLineProcess();
			// Same four sides, in the same order, as the preview in Draw.
			sides.AddLine(0, hotPoint2X_, hotPoint2Y_, hotPoint2X_, hotPointY_);
			sides.AddLine(0, hotPoint2X_, hotPointY_, hotPointX_, hotPointY_);
			sides.AddLine(0, hotPointX_, hotPointY_, hotPointX_, hotPoint2Y_);
			sides.AddLine(0, hotPointX_, hotPoint2Y_, hotPoint2X_, hotPoint2Y_);
			hotPointX_ = newPoint[0];
			hotPointY_ = newPoint[1];
			state_ = 1;	
		}	
		// Returns true in every state; any other state_ value leaves the fields untouched.
		return true;
	}
	
    public boolean Move(float x, float y, float z)
    {
    	
  	  	float newPoint[] = Viewer.MoveHotPoint(x, y, z, false,MeshRender.snapScale_);  	  	
  	  	// Only a result whose third component is zero is applied; otherwise false is returned and
  	  	// the corners keep their values.
  	  	if (state_ == 1 && newPoint[2]==0) {
  	  		hotPointX_ = newPoint[0];
  	  		hotPointY_ = newPoint[1];
  	  		return true;  
  	  	}
  	  	if (state_ == 2 && newPoint[2]==0) {
  	  		hotPoint2X_ = newPoint[0];
  	  		hotPoint2Y_ = newPoint[1];
  	  		return true;  
  	  	}
  	  	return false;
    }	
	public  String GetName(){
		return "Прямоугольник";
	}
}
