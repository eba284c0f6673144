/*
 * Drives Viewer's measuring, drawing and comment commands through real touch events on the GL
 * surface and checks the texts and contours they produce. pixel projects a model point through the
 * renderer's projection, view and model matrices into surface pixels, so taps land on model
 * coordinates whatever the current zoom or pan; tap sends a down and an up there, dragPixels a
 * down, one move and an up. Results are read from processText with a regex, and geometry from the
 * renderer's drawingContours_ and lines_ and from Kernel's document.
 */
package com.jalderel.kompasviewer;

import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Kernel;
import standin.ShadowGLHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Taps and drags on the surface of a drawing with four segments: A (0,0)-(100,0), B (0,0)-(0,50),
 * C (20,40)-(80,40) and D (50,-20)-(50,60), which crosses A and C.
 */
@RunWith(RobolectricTestRunner.class)
public class PickingTest extends ViewerTestBase {

    /**
     * The open drawing, whose path also names the copy that save writes.
     */
    private File drawing;

    private void openDrawing() throws Exception {
        start();
        // After the "KF" header each "line" gives x1 y1 x2 y2, matching segments A to D.
        drawing = write("plan.cdw", "KF", "line 0 0 100 0", "line 0 0 0 50", "line 20 40 80 40", "line 50 -20 50 60");
        open(drawing);
    }

    /** The surface pixel that shows the model point (x, y, 0). */
    private float[] pixel(float x, float y) {
        MeshRender r = render();
        float[] mv = new float[16], mvp = new float[16], p = new float[4];
        // mvp = projection * view * model, the order in which they apply to a column vector.
        Matrix.multiplyMM(mv, 0, r.viewMtr_, 0, r.modelMtr_, 0);
        Matrix.multiplyMM(mvp, 0, r.projection_, 0, mv, 0);
        Matrix.multiplyMV(p, 0, mvp, 0, new float[]{x, y, 0, 1}, 0);
        // Divides by w, then maps -1..1 onto the viewport; y is flipped because surface pixels
        // grow downward. E.g. a normalized x of 0 in a 1000-pixel-wide viewport is pixel 500.
        return new float[]{(p[0] / p[3] + 1) / 2 * r.viewport_[2], r.viewport_[3] - (p[1] / p[3] + 1) / 2 * r.viewport_[3]};
    }

    private void touch(int action, float[] at) {
        long t = SystemClock.uptimeMillis();
        // Sent to the surface view itself, so TouchSurfaceView.onTouchEvent handles them as it
        // would a finger.
        viewer.findViewById(R.id.surface).dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0], at[1], 0));
        idle();
    }

    private void tap(float x, float y) {
        float[] at = pixel(x, y);
        // A down and an up at the same pixel never leave the touch slop, so they count as a tap.
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
    }

    private void dragPixels(float[] from, float[] to) {
        touch(MotionEvent.ACTION_DOWN, from);
        // A single move far past the slop becomes a drag from the pick taken at the down.
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    private String shownText() {
        return text(R.id.processText);
    }

    /** Whether the word that the layout lays over the button can be seen. */
    private boolean wordShown(int id) {
        // The word is the second child of the button's parent.
        return ((ViewGroup) viewer.findViewById(id).getParent()).getChildAt(1).isShown();
    }

    private static float number(String text, String label) {
        // Takes the first number after the label, allowing spaces and a minus sign; if none is
        // found the failure message is the text itself.
        Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*(-?[0-9.]+)").matcher(text);
        assertTrue(text, m.find());
        return Float.parseFloat(m.group(1));
    }

    /**
     * Order matters: in3D below is matched to these buttons by index.
     */
    private static final int[] DIM_BUTTONS = {R.id.dim_point, R.id.dim_points, R.id.dim_point_to_curve,
            R.id.dim_points_on_curve, R.id.dim_curves, R.id.dim_angle, R.id.dim_angle_by_points, R.id.dim_length};

    @Test
    public void dimButtonShowsTheCommandsOfTheDocumentAndHidingStopsTheCommand() throws Exception {
        openDrawing();
        assertTrue(wordShown(R.id.dim));
        // Before dim is pressed only its own word is shown.
        for (int id : DIM_BUTTONS) assertFalse(wordShown(id));
        click(R.id.dim);
        for (int id : DIM_BUTTONS) assertTrue(shown(id) && wordShown(id));
        click(R.id.dim_point);
        assertTrue(shown(R.id.processLayout));
        // Pressing dim again while a command runs ends it and hides the panel and all eight
        // buttons with their words.
        click(R.id.dim);
        assertNull(viewer.process);
        assertFalse(shown(R.id.processLayout));
        for (int id : DIM_BUTTONS) assertFalse(shown(id) || wordShown(id));

        open(write("part.m3d", "KF", "box 0 0 0 100 50 20"));
        click(R.id.dim);
        // For a 3D model only point, two points and angle by points are offered.
        boolean[] in3D = {true, true, false, false, false, false, true, false};
        for (int i = 0; i < DIM_BUTTONS.length; i++) {
            assertEquals(in3D[i], shown(DIM_BUTTONS[i]));
            assertEquals(in3D[i], wordShown(DIM_BUTTONS[i]));
        }
    }

    @Test
    public void pointCoordinatesFollowTapDragNextStepAndStop() throws Exception {
        openDrawing();
        click(R.id.dim);
        click(R.id.dim_point);
        assertEquals("Координаты точки", text(R.id.processName));
        assertEquals("Выберите точку", shownText());

        // The tap one unit away from A's end gives exactly (100, 0), and a marker contour is
        // placed at that point.
        tap(99, 1);
        assertEquals("x=100.000; y =0.000", shownText());
        assertArrayEquals(new float[]{100, 0, 0}, render().drawingContours_.get(0).position_, 0);

        // Dragging from that point carries it to C's end at (80, 40), within 1 unit.
        dragPixels(pixel(100, 0), pixel(80, 40));
        assertEquals(80f, number(shownText(), "x="), 1f);
        assertEquals(40f, number(shownText(), "y ="), 1f);
        assertEquals(80f, render().drawingContours_.get(0).position_[0], 1f);

        click(R.id.next_process_step);
        assertEquals("Выберите точку", shownText());
        click(R.id.process_stop);
        assertNull(viewer.process);
        assertFalse(shown(R.id.processLayout));
        // Stopping also removes the markers.
        assertTrue(render().drawingContours_.isEmpty());
    }

    @Test
    public void pointOnAModelLiesOnItsNearFace() throws Exception {
        start();
        open(write("part.m3d", "KF", "box 0 0 0 100 50 20"));
        click(R.id.orient);
        // After front orientation, the tap at (50, 25) is expected to hit the box's face at z =
        // 20.
        click(R.id.buttonFront);
        click(R.id.dim);
        click(R.id.dim_point);
        tap(50, 25);
        assertEquals(50f, number(shownText(), "x="), 1f);
        assertEquals(25f, number(shownText(), "y ="), 1f);
        assertEquals(20f, number(shownText(), "z ="), 1e-3f);
    }

    @Test
    public void distanceBetweenTwoPoints() throws Exception {
        openDrawing();
        click(R.id.dim);
        click(R.id.dim_points);
        tap(1, 1);
        assertEquals("Точка 1: x=0.000; y =0.000; Выберите вторую точку", shownText());
        tap(99, -1);
        // The taps near (0, 0) and (100, 0) are 100 apart.
        assertEquals(100f, number(shownText(), "Расстояние:"), 1e-3f);
        assertEquals(3, render().drawingContours_.size());
    }

    @Test
    public void pointToCurveMissesThenMeasures() throws Exception {
        openDrawing();
        click(R.id.dim);
        click(R.id.dim_point_to_curve);
        // (95, 55) lies on no segment, so the prompt stays; after C is chosen, the point (100, 0)
        // is nearest C's end (80, 40), giving hypot(20, 40).
        tap(95, 55);
        assertEquals("Выберите кривую", shownText());
        tap(30, 40);
        assertEquals("Выберите точку", shownText());
        tap(100, 0);
        assertEquals((float) Math.hypot(20, 40), number(shownText(), "Расстояние:"), 1e-3f);
        assertEquals(80f, number(shownText(), "Точка 2: x="), 1e-3f);
    }

    @Test
    public void twoPointsOnACurve() throws Exception {
        openDrawing();
        click(R.id.dim);
        click(R.id.dim_points_on_curve);
        // (70, 0) chooses A; the next two taps land near x = 10 and x = 90 and are expected 80
        // apart on y = 0.
        tap(70, 0);
        assertEquals("Выберите первую точку", shownText());
        tap(10, 3);
        tap(90, -3);
        assertEquals(80f, number(shownText(), "Расстояние:"), 1f);
        assertEquals(90f, number(shownText(), "Точка 2: x="), 1f);
        assertTrue(shownText().endsWith("y =0.000"));

        // Dragging the second point from x = 90 to x = 30 leaves it 20 from the first point at x =
        // 10.
        dragPixels(pixel(90, 0), pixel(30, 0));
        assertEquals(20f, number(shownText(), "Расстояние:"), 1f);
        assertEquals(30f, number(shownText(), "Точка 2: x="), 1f);
    }

    @Test
    public void curveToCurveDistanceOrCrossing() throws Exception {
        openDrawing();
        click(R.id.dim);
        click(R.id.dim_curves);
        // A and C are parallel and 40 apart; after a result the command starts over, and A with D,
        // which cross at (50, 0), gives the crossing text.
        tap(70, 0);
        assertEquals("Выберите вторую кривую", shownText());
        tap(30, 40);
        assertEquals("Расстояние: 40.000", shownText());
        tap(30, 40);
        assertEquals("Выберите первую кривую", shownText());
        tap(70, 0);
        tap(50, 20);
        assertEquals("Объекты пересекаются", shownText());
    }

    @Test
    public void angleBetweenTwoLinesAndByThreePoints() throws Exception {
        openDrawing();
        click(R.id.dim);
        click(R.id.dim_angle);
        // A is horizontal and D vertical, so the angle is 90.
        tap(70, 0);
        tap(50, 20);
        assertEquals("Угол: 90.000", shownText());

        click(R.id.dim_angle_by_points);
        // The first point is the vertex: rays to (80, 40) at 26.565 degrees and to (0, 50) at 90
        // degrees give 63.435.
        tap(0, 0);
        tap(80, 40);
        tap(0, 50);
        assertEquals(90 - Math.toDegrees(Math.atan2(40, 80)), number(shownText(), "Угол:"), 1e-3f);
        assertEquals(6, render().drawingContours_.size());
        assertEquals(25, render().drawingContours_.get(5).linesCount_);
    }

    @Test
    public void curveLengthKeepsARunningSumUntilAMiss() throws Exception {
        openDrawing();
        click(R.id.dim);
        click(R.id.dim_length);
        // A is 100 long; B then adds 50 for a running sum of 150; a tap on nothing brings back the
        // curve prompt.
        tap(70, 0);
        assertEquals("Длина: 100.000; Сумма: 100.000", shownText());
        tap(0, 25);
        assertEquals("Длина: 50.000; Сумма: 150.000", shownText());
        tap(95, 55);
        assertEquals("Выберите кривую", shownText());
    }

    @Test
    public void drawingCommitsLinesAndShowsCircleRectangleAndArc() throws Exception {
        openDrawing();
        click(R.id.draw_2d_line);
        assertEquals("Отрезок", text(R.id.processName));
        // The segment from (0, 50) to (80, 40) enters the document only at the next tap, so the
        // count is still 4 after two taps and 5 after the third.
        tap(0, 50);
        tap(80, 40);
        assertEquals(4, Kernel.doc.lines.size());
        tap(100, 0);
        assertEquals(5, Kernel.doc.lines.size());
        assertArrayEquals(new float[]{0, 50, 80, 40}, Kernel.doc.lines.get(4), 0);
        click(R.id.save);
        // Save writes a copy named after the drawing with "2.frw" appended.
        String saved = new String(Files.readAllBytes(new File(drawing.getPath() + "2.frw").toPath()), "UTF-8");
        assertTrue(saved.contains("line 0.0 50.0 80.0 40.0"));

        click(R.id.draw_2d_circle);
        tap(0, 0);
        tap(0, 50);
        // Centre (0, 0) and a point at (0, 50) give radius 50.
        assertEquals(50f, number(shownText(), "Радиус:"), 1e-3f);
        assertEquals(24, render().drawingContours_.get(2).linesCount_);

        click(R.id.draw_2d_rect);
        tap(0, 0);
        tap(80, 40);
        // A rectangle from (0, 0) to (80, 40) reports its diagonal, hypot(80, 40).
        assertEquals((float) Math.hypot(80, 40), number(shownText(), "Расстояние:"), 1e-3f);
        assertEquals(4, render().drawingContours_.get(2).linesCount_);
        tap(100, 0);
        assertEquals(9, Kernel.doc.lines.size());
        assertArrayEquals(new float[]{80, 40, 80, 0}, Kernel.doc.lines.get(5), 0);

        click(R.id.draw_2d_arc);
        // The arc button leaves the base process running, and a tap there draws no contours.
        assertEquals("Базовый процесс", text(R.id.processName));
        tap(0, 0);
        assertEquals("Base process text", shownText());
        assertTrue(render().drawingContours_.isEmpty());
    }

    private int background(int id) {
        return shadowOf(viewer.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private ShadowGLHost host() {
        return Shadow.extract(viewer.findViewById(R.id.surface));
    }

    @Test
    public void commentsPlaceTextsAndLinesAndToggleTheirButtons() throws Exception {
        openDrawing();
        ((EditText) viewer.findViewById(R.id.commentText)).setText("Проверить");
        click(R.id.addText);
        // The button background shows whether text placing is on.
        assertEquals(R.drawable.btn_top_light1, background(R.id.addText));
        // While on, a tap places the typed text, stored with its x as the first field and the text
        // as the third.
        tap(100, 0);
        assertEquals(1, Kernel.doc.texts.size());
        String[] placed = Kernel.doc.texts.get(0).split(" ", 3);
        assertEquals(100f, Float.parseFloat(placed[0]), 1f);
        assertEquals("Проверить", placed[2]);
        click(R.id.addText);
        assertEquals(R.drawable.btn_top1, background(R.id.addText));
        // Once off, a tap places nothing.
        tap(50, 20);
        assertEquals(1, Kernel.doc.texts.size());

        click(R.id.addLine);
        assertEquals(R.drawable.btn_top_light1, background(R.id.addLine));
        // A comment line needs two picks: nothing is stored after the first, six floats after the
        // second, drawn with 2 vertices.
        tap(0, 0);
        assertTrue(render().lines_.isEmpty());
        tap(100, 0);
        assertEquals(6, render().lines_.size());
        assertEquals(0f, render().lines_.get(3), 1f);
        assertEquals(Arrays.asList(2), host().lineVertices);

        // A drag on the surface adds a second line, and the renderer then draws 4 vertices.
        dragPixels(pixel(0, 50), pixel(50, 50));
        assertEquals(12, render().lines_.size());
        assertEquals(50f, render().lines_.get(9), 1f);
        assertEquals(Arrays.asList(4), host().lineVertices);
        click(R.id.addLine);
        // Turned off, taps add no more lines.
        tap(0, 0);
        tap(100, 0);
        assertEquals(12, render().lines_.size());

        open(write("other.cdw", "KF", "line 0 0 10 0"));
        // Opening another document clears the comment lines.
        assertTrue(render().lines_.isEmpty());
    }

    @Test
    public void dragRotatesAModelOrPansADrawingAndPinchZooms() throws Exception {
        start();
        open(write("part.m3d", "KF", "box 0 0 0 100 50 20"));
        // A separate renderer given the same starting matrices computes the expected rotation for
        // the 30 by 10 pixel drag below.
        MeshRender expected = new MeshRender();
        expected.modelMtr_ = render().modelMtr_.clone();
        expected.navView_ = render().navView_.clone();
        expected.modelGabCenter_ = render().modelGabCenter_.clone();
        expected.rotate(30, 10);
        dragPixels(new float[]{100, 200}, new float[]{130, 210});
        assertArrayEquals(expected.modelMtr_, render().modelMtr_, 1e-4f);
        assertArrayEquals(expected.navView_, render().navView_, 1e-4f);

        float scale = render().scale_;
        long t = SystemClock.uptimeMillis();
        View surface = viewer.findViewById(R.id.surface);
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // Pointer 1 goes down 50 pixels from pointer 0 and then moves to 100, so the span doubles
        // and so does the scale.
        surface.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        surface.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 100));
        surface.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0));
        idle();
        assertEquals(scale * 2, render().scale_, 1e-4f);

        open(write("plan.cdw", "KF", "line 0 0 100 0", "line 0 0 0 50"));
        float[] view = render().viewMtr_.clone();
        // Panning converts pixels to units as 200 / height; the drag is +20 in x and -10 in screen
        // y, which is +10 in view y.
        float unit = 200f / surface.getHeight();
        dragPixels(new float[]{100, 200}, new float[]{120, 190});
        assertEquals(view[12] + 20 * unit, render().viewMtr_[12], 1e-3f);
        assertEquals(view[13] + 10 * unit, render().viewMtr_[13], 1e-3f);
        // Confirms the pan moved the view at all.
        assertNotEquals(view[12], render().viewMtr_[12]);
    }

    /** Two fingers at (100, 200) and (100 + span, 200). */
    private static MotionEvent pinch(long t, int action, float span) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 200;
        coords[1].x = 100 + span;
        coords[1].y = 200;
        // Two pointers with ids 0 and 1; the remaining arguments are meta state, buttons, x and y
        // precision, device, edge flags, source and flags.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
