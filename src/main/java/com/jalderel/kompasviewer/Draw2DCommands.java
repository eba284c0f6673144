/*
 * Builds click listeners for the 2D drawing toolbar. Each one installs a new drawing process
 * (line, circle, arc or rectangle) on the Viewer reached through the clicked view's context,
 * clears the chosen curves and refreshes the process view.
 */
package com.jalderel.kompasviewer;

import android.view.View;

import com.jalderel.kompasviewer.DimProcess.Draw2DArcProcess;
import com.jalderel.kompasviewer.DimProcess.Draw2DCircleProcess;
import com.jalderel.kompasviewer.DimProcess.Draw2DLineProcess;
import com.jalderel.kompasviewer.DimProcess.Draw2DRectProcess;

public class Draw2DCommands {

    public static View.OnClickListener getProcessStopListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).stopProcess();
            }
        };
    }

    public static View.OnClickListener getLineListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Draw2DLineProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getCircleListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Draw2DCircleProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getArcListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Draw2DArcProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getRectListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Draw2DRectProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

}
