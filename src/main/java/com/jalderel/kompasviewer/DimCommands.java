/*
 * Builds the click listeners for the dimension toolbar. Each start listener installs a fresh
 * dimension process as the Viewer activity's current process, clears the chosen curves and asks
 * the Viewer to refresh its process view. The stop listener tears the current process down in the
 * same order. Every listener reaches the Viewer by casting the clicked view's context, so they
 * only work on views hosted by a Viewer activity; any other context throws ClassCastException.
 */
package com.jalderel.kompasviewer;

import android.view.View;

import com.jalderel.kompasviewer.DimProcess.Dim2DAngleByPointsProcess;
import com.jalderel.kompasviewer.DimProcess.Dim2DAngleProcess;
import com.jalderel.kompasviewer.DimProcess.Dim2DCurvesProcess;
import com.jalderel.kompasviewer.DimProcess.Dim2DLengthProcess;
import com.jalderel.kompasviewer.DimProcess.Dim2DPointProcess;
import com.jalderel.kompasviewer.DimProcess.Dim2DPointToCurveProcess;
import com.jalderel.kompasviewer.DimProcess.Dim2DPointsOnCurveProcess;
import com.jalderel.kompasviewer.DimProcess.Dim2DPointsProcess;

/**
 * Only static factories; each call returns a new listener with no state of its own, so one can be
 * shared or made per button.
 */
public class DimCommands {

    public static View.OnClickListener getProcessStopListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop is called only when a process exists. The field is then nulled in every
                // case, so later input reaches no process, and the chosen curves are cleared
                // before the refresh so the view no longer shows them.
                if(((Viewer)v.getContext()).process != null)
                    ((Viewer)v.getContext()).process.Stop();

                ((Viewer)v.getContext()).process = null;
                Viewer.ClearChoosenCurves();
                ((Viewer) v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getPointListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Dim2DPointProcess();
                // Curves chosen for an earlier command are dropped so the new process starts with
                // an empty selection; ClearChoosenCurves is static, so this selection is shared
                // state on Viewer rather than per instance.
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getPointsListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Dim2DPointsProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getPointToCurveListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Dim2DPointToCurveProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getPointsOnCurveListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Dim2DPointsOnCurveProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getCurvesListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Dim2DCurvesProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getAngleListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Dim2DAngleProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getAngleByPointsListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Dim2DAngleByPointsProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }

    public static View.OnClickListener getLengthListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Viewer)v.getContext()).process = new Dim2DLengthProcess();
                Viewer.ClearChoosenCurves();
                ((Viewer)v.getContext()).updateProcessView();
            }
        };
    }


}
