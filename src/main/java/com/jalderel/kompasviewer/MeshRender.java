/*
 * Renders one model through native calls on an OpenGL ES 2.0 surface: a 3D model over a gradient
 * background with a small axis indicator, or a flat 2D drawing on white, plus annotation contours
 * and blue line segments drawn in Java. Four matrices (model, view, axis-indicator rotation,
 * projection) are kept as shared state and combined on every frame into projection × view × model.
 * Touch handlers change that state: move pans the view, rotate turns the model and the indicator,
 * and scale zooms the model. In 2D, move and scale limit their steps using the drawing bounds that
 * the native side reports. onSurfaceCreated must run before any frame because it builds the
 * shaders, onSurfaceChanged sets the viewport and projection, and setRes must be called before a
 * 3D frame because the axis indicator reads display metrics.
 */
package com.jalderel.kompasviewer;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.TypedValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MeshRender implements GLSurfaceView.Renderer {
    private Resources res_;
    private Shader shader2D_;
    private Shader shader3D_;
    private Shader shaderGradient_;
    private Shader textureShader_;
    /**
     * Holds the model's rotation and scaling. scale() multiplies it by the change in scale_, and
     * normalizeViewMatrix keeps the model centre at depth zero.
     */
    public float [] modelMtr_;
    /**
     * Holds pans only. In this class only setIdentityM and translateM write to it, so pans add up
     * as plain offsets.
     */
    public float [] viewMtr_;
    /**
     * Rotation of the axis indicator. rotate() turns it by the negative of the model's angle.
     */
    public float [] navView_;
    public float [] projection_;

    public List<Float> lines_;
    public List<DrawingContour> drawingContours_;

    /**
     * Holds x, y, width and height. onSurfaceChanged fills it, and it is also the viewport
     * argument passed to gluUnProject.
     */
    public int [] viewport_;
    /**
     * Suppresses only the 2D model draw; annotations are still drawn.
     */
    public boolean stopDrawing_;
    public float ratio_;
    /**
     * Total zoom factor. clearMatrix resets it together with modelMtr_, so it matches the scale
     * already baked into that matrix, and it is clamped to the range 0.001 to 1000.
     */
    public float scale_;

    public MeshRender() {
        viewport_ = new int[4];
        modelMtr_ = new float[16];
        viewMtr_ = new float[16];
        navView_ = new float[16];
        projection_ = new float[16];
        clearMatrix();

        lines_ = new ArrayList<>();
        drawingContours_ = new ArrayList<>();

        stopDrawing_ = false;
        ratio_ = 1;
        scale_ = 1;
    }
    /**
     * Resets scale_ along with the matrices so that later scale() ratios start from 1 again.
     */
    public void clearMatrix() {
        scale_ = 1;
        Matrix.setIdentityM(modelMtr_, 0);
        Matrix.setIdentityM(viewMtr_, 0);
        Matrix.setIdentityM(navView_, 0);
        Matrix.setIdentityM(projection_, 0);
    }
    @Override
    public void onDrawFrame(GL10 gl) {            
        // A dark grey clear colour for 3D, which the gradient quad then covers, and white for 2D
        // drawings.
        if (is3DModel())
            GLES20.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
        else
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Alpha blending lets contour colours and the 3D fColor.w come out translucent.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        boolean is3D = is3DModel();

        float[] mtrModelView = new float[16];
        float[] mtrProjectionView = new float[16];
        float[] mtrNavModel = new float[16];
        float[] mtrNavView = new float[16];
        // An identity matrix, so the gradient quad's −1..1 coordinates land straight in clip space
        // and fill the viewport.
        float[] mtrNOView = new float[16];

        Matrix.setIdentityM(mtrNOView, 0);

        Matrix.setIdentityM(mtrNavView, 0);
        // A ±45 cube that encloses the 40-unit axis lines.
        Matrix.orthoM(mtrNavView, 0, -45f, 45f, -45f, 45f, -45f, 45f);

        // Multiplication order: view × model first, then the projection on the left, so pans in
        // viewMtr_ are in projection units and are not scaled by the model zoom.
        Matrix.multiplyMM(mtrModelView, 0, viewMtr_, 0, modelMtr_, 0);
        Matrix.multiplyMM(mtrProjectionView, 0, projection_, 0, mtrModelView, 0);

        Matrix.multiplyMM(mtrNavModel, 0, navView_, 0, mtrNavView, 0);

        // Resets the viewport on every frame because drawAxes shrinks it to a corner square.
        gl.glViewport(viewport_[0], viewport_[1], viewport_[2], viewport_[3]);

        shaderGradient_.linkModelViewProjectionMatrix(mtrNOView);
        shader2D_.linkModelViewProjectionMatrix(mtrProjectionView);
        shader3D_.linkModelViewProjectionMatrix(mtrProjectionView);

        // Screen corners (0,0) and (width,height) are unprojected. unProjectPoint flips y, so
        // (0,0) becomes the top edge. With these affine matrices w stays 1, so x and y are world
        // coordinates.
        float[] ptLD = new float[4];
        float[] ptRU = new float[4];
        unProjectPoint(viewport_[0], viewport_[1], 0.0f, ptLD);
        unProjectPoint(viewport_[2], viewport_[3], 0.0f, ptRU);

        // 3D order: background, then the model, then annotations while shader2D_ still holds the
        // model matrix, and only after that the relinked indicator matrix.
        if (is3D) {
            drawBackground(gl);

            // The 3D program is made current before the native draw, which receives the handles.
            GLES20.glUseProgram(shader3D_.program_Handle);

            drawCurrentModel(
                shader3D_.program_Handle,
                textureShader_.program_Handle
            );
            drawAnnotateLines(gl);
            // Replaces the shader2D_ matrix for the indicator; the next frame links the model
            // matrix again before annotations are drawn.
            shader2D_.linkModelViewProjectionMatrix(mtrNavModel);
            drawAxes(gl);
        }
        else {
            // Passes the visible world rectangle to the native side before the 2D draw.
            setVisibleGab(ptLD[0], ptLD[1], ptRU[0], ptRU[1]);
            if (!stopDrawing_) {
                drawCurrentModel(
                    shader2D_.program_Handle,
                    textureShader_.program_Handle
                );
            }

            drawAnnotateLines(gl);
        }
    }
    public void setRes(Resources res) {
        res_ = res;
    }

    // Draws a full-screen vertical gradient quad behind the 3D model.
    public void drawBackground(GL10 gl) {
        GLES20.glUseProgram(shaderGradient_.program_Handle);

        int positionHandle = GLES20.glGetAttribLocation(shaderGradient_.program_Handle, "vPosition");
        int colorHandle = GLES20.glGetAttribLocation(shaderGradient_.program_Handle, "fColor");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(colorHandle);

        // RGBA for each of the six vertices below. The two vertices at y = −1 are white and the
        // ones at y = 1 are light blue, so the quad fades from white at the bottom to blue at the
        // top.
        float [] color = new float [] {
                1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.415f, 0.650f, 0.880f, 1.0f,
                0.415f, 0.650f, 0.880f, 1.0f, 0.415f, 0.650f, 0.880f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f
        };

        // GL reads vertex data from native memory, so the buffer is direct, in native byte order,
        // and 4 bytes per float.
        ByteBuffer bbColor = ByteBuffer.allocateDirect(4 * color.length);
        bbColor.order(ByteOrder.nativeOrder());
        FloatBuffer colorBuff = bbColor.asFloatBuffer();
        GLES20.glEnableVertexAttribArray(positionHandle);
        colorBuff.put(color);
        colorBuff.position(0);

        // Two triangles covering the clip square from −1 to 1 at z = 0.
        float [] contour = new float [] {
                -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f,
                1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f
        };
        ByteBuffer bbContour = ByteBuffer.allocateDirect(4 * contour.length);
        bbContour.order(ByteOrder.nativeOrder());
        FloatBuffer contourBuff = bbContour.asFloatBuffer();
        GLES20.glEnableVertexAttribArray(positionHandle);
        contourBuff.put(contour);
        contourBuff.position(0);

        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, contourBuff);
        GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, 0, colorBuff);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
        // The depth is cleared after the quad so that, with depth testing on, the background never
        // hides the model.
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
    }
    /**
     * Both values are in dp and are converted to pixels in drawAxes.
     */
    final float SIZE_AXES_VIEWPORT = 54;
    final float MARGIN_AXES_VIEWPORT = 10;
    public void drawAxes(GL10 gl) {
        // Converts dp to pixels using the display density; at density 2 that gives a 20 px margin
        // and a 108 px square.
        int lpx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_AXES_VIEWPORT, res_.getDisplayMetrics());
        int wpx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIZE_AXES_VIEWPORT, res_.getDisplayMetrics());
        float d = res_.getDisplayMetrics().density;

        gl.glViewport(lpx, lpx, wpx, wpx);

        GLES20.glUseProgram(shader2D_.program_Handle);

        int positionHandle = GLES20.glGetAttribLocation(shader2D_.program_Handle, "vPosition");
        // In shader2D_, fColor is a uniform, unlike in the gradient shader where it is an
        // attribute.
        int colorHandle = GLES20.glGetUniformLocation(shader2D_.program_Handle, "fColor");
        GLES20.glEnableVertexAttribArray(positionHandle);

        // Three 40-unit lines from the origin: x in red, y in green, z in blue.
        float line[] = new float [] {
                0.0f, 0.0f, 0.0f, 40.0f, 0.0f, 0.0f
        };
        GLES20.glLineWidth(2.0f);
        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * line.length);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuff = vbb.asFloatBuffer();
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertexBuff.put(line);
        vertexBuff.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuff);
        GLES20.glUniform4f(colorHandle, 1.0f, 0.0f, 0.0f, 1.0f);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);

        // The buffer is reused. Its position was reset to 0 after the previous put, so each new
        // six floats overwrite the old ones before the pointer is set again.
        line = new float [] {0.0f, 0.0f, 0.0f, 0.0f, 40.0f, 0.0f};
        vertexBuff.put(line);
        vertexBuff.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuff);
        GLES20.glUniform4f(colorHandle, 0.0f, 1.0f, 0.0f, 1.0f);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);

        line = new float [] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 40.0f};
        vertexBuff.put(line);
        vertexBuff.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuff);
        GLES20.glUniform4f(colorHandle, 0.0f, 0.0f, 1.0f, 1.0f);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
    }
    /**
     * Draws with shader2D_ and whatever matrix it holds at that moment; in onDrawFrame that is the
     * model matrix.
     */
    public void drawAnnotateLines(GL10 gl) {
        GLES20.glUseProgram(shader2D_.program_Handle);
        int positionHandle = GLES20.glGetAttribLocation(shader2D_.program_Handle, "vPosition");
        int colorHandle = GLES20.glGetUniformLocation(shader2D_.program_Handle, "fColor");
        GLES20.glEnableVertexAttribArray(positionHandle);

        // Each contour is drawn separately with its own line width and colour.
        if (drawingContours_ != null && !drawingContours_.isEmpty()) {
            float [] lineAll;
            for (DrawingContour contour : drawingContours_) {
                GLES20.glLineWidth(contour.width_);
                // Works on a copy so that contour.points_ is never changed; when position_ is null
                // the raw points are drawn.
                lineAll = new float[contour.points_.length];
                System.arraycopy(contour.points_, 0, lineAll, 0, contour.points_.length);

                if (contour.position_ != null) {
                    // Integer division: any floats left over after the last full x, y, z triple
                    // are copied without change.
                    for (int i = 0; i < contour.points_.length / 3; i++) {
                        // Dividing by scale_ cancels the zoom in modelMtr_, so the contour keeps
                        // its screen size while position_ follows the model. For example, x 10,
                        // scale_ 2 and position 5 give 10.
                        lineAll[i * 3] = contour.points_[i * 3] / scale_ + contour.position_[0];
                        lineAll[i * 3 + 1] = contour.points_[i * 3 + 1] / scale_ + contour.position_[1];
                        lineAll[i * 3 + 2] = contour.points_[i * 3 + 2] / scale_ + contour.position_[2];
                    }
                }

                ByteBuffer vbb = ByteBuffer.allocateDirect(4 * lineAll.length);
                vbb.order(ByteOrder.nativeOrder());
                FloatBuffer vertexBuff = vbb.asFloatBuffer();
                GLES20.glEnableVertexAttribArray(positionHandle);
                vertexBuff.put(lineAll);
                vertexBuff.position(0);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuff);
                GLES20.glUniform4f(
                    colorHandle,
                    contour.color_[0], contour.color_[1], contour.color_[2], contour.color_[3]
                );
                // Draws linesCount_ × 2 vertices, so points_ must hold at least linesCount_ × 6
                // floats.
                gl.glDrawArrays(GL10.GL_LINES, 0, contour.linesCount_ * 2);
            }
        }

        // Line comments: each segment is six floats, x, y, z for each end.
        if (!lines_.isEmpty()) {
            // The vertex attribute was already enabled above, so this path only copies the boxed
            // floats into a primitive array.
            float [] lineAll = new float[lines_.size()];
            for (int i = 0; i < lineAll.length; i++)
                lineAll[i] = lines_.get(i);
            ByteBuffer vbb = ByteBuffer.allocateDirect(4 * lineAll.length);
            vbb.order(ByteOrder.nativeOrder());
            FloatBuffer vertexBuff = vbb.asFloatBuffer();
            vertexBuff.put(lineAll);
            vertexBuff.position(0);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuff);
            GLES20.glUniform4f(colorHandle, 0.0f, 0.0f, 1.0f, 1.0f);
            // Vertex count is the float count divided by 3; for example, 12 floats give 4
            // vertices, which is 2 segments.
            gl.glDrawArrays(GL10.GL_LINES, 0, lineAll.length / 3);
        }
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glGetString(GL10.GL_VERSION);
               
        viewport_[0] = 0;
        viewport_[1] = 0;
        viewport_[2] = width;
        viewport_[3] = height;
    
        // Aspect ratio; 1080×1920 gives 0.5625.
        ratio_ = (float) width / height;
                
        // Refreshes the model centre from the native bounds before the projection is rebuilt.
        setGab();
                    
        Matrix.setIdentityM(projection_, 0);
        // Projection is 200 units tall and 200 × ratio_ wide (x ±56.25 at ratio 0.5625), with a
        // depth of ±10000 so the model centre at z 0 stays well inside the clip range.
        Matrix.orthoM(projection_, 0, -100 * ratio_, 100 * ratio_, -100, 100, -10000, 10000);
    }
       
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {    	               
        // Culling is off so back faces reach the 3D fragment shader, which colours them in section
        // mode.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        shader2D_ = new Shader(
        "uniform mat4 u_modelViewProjectionMatrix;\n" +
        "attribute vec3 vPosition;\n" +
        "attribute vec3 a_normal;\n" +
        "varying lowp vec4 colorVarying;\n" +
        "uniform vec4 fColor;\n" +
        "void main() {\n" +
        "vec4 diffuseColor = fColor;\n" +
        "colorVarying = vec4(diffuseColor.xyz, 1.0);\n" +
        "gl_Position = u_modelViewProjectionMatrix * vec4(vPosition,1.0);\n" +
        "}\n",
        "varying lowp vec4 colorVarying;\n" +
        "void main() {\n" +
        "gl_FragColor = colorVarying;\n" +
        "}\n"
        );

        // Lit colour is diffuse × |normal · light direction| plus 30% ambient, keeping alpha from
        // fColor. When aShowSection is 1, fragments on the negative side of u_clipPlane are
        // discarded and back faces are painted a fixed tan, showing the cut interior.
        shader3D_ = new Shader(
        "uniform mat4 u_modelViewProjectionMatrix;\n" +
        "uniform int aShowSection;\n" +
        "attribute vec3 vPosition;\n" +
        "attribute vec3 a_normal;\n" +
        "varying lowp vec4 colorVarying;\n" +
        "varying lowp vec4 colorConst;\n" +
        "uniform vec4 fColor;\n" +
        "uniform vec4 u_clipPlane;\n" +
        "varying highp float u_clipDist;\n" +
        "void main() {\n" +
        "vec3 eyeNormal = normalize(a_normal);\n" +
        "vec3 lightPosition = vec3(0.0, 0.0, -1000.0);\n" +
        "vec4 lp = vec4(lightPosition, 1.0) * u_modelViewProjectionMatrix;\n" +
        "vec4 light_vector = lp;\n" +
        "vec3 lightvector = normalize(light_vector.xyz-vPosition);\n" +
        "vec3 reflectvector = reflect(-lightvector, eyeNormal);\n" +
        "vec4 diffuseColor = fColor;\n" +
        "vec4 ambientColor = fColor*0.3;\n" +
        "float nDotVP = abs(dot(eyeNormal, normalize(lp.xyz)));\n" +
        "colorVarying = vec4(diffuseColor.xyz * nDotVP + ambientColor.xyz, fColor.w);\n" +
        "colorConst = vec4(diffuseColor.xyz, fColor.w);\n" +
        "gl_Position = u_modelViewProjectionMatrix * vec4(vPosition,1.0);\n" +
        "u_clipDist = dot(vPosition.xyz, u_clipPlane.xyz) + u_clipPlane.w;\n"+
        "}\n",
        "uniform int aShowSection;\n" +
        "varying lowp vec4 colorVarying;\n" +
        "varying lowp vec4 colorConst;\n" +
        "varying highp float u_clipDist;\n" +
        "void main() {\n" +
        "if (aShowSection != 1)\n" +
            "  gl_FragColor = colorVarying;\n" +
        "else {\n" +
            "if (u_clipDist < 0.0) discard;\n" +
            "if (gl_FrontFacing) gl_FragColor = colorVarying;\n" +
            "else gl_FragColor = vec4(0.8,0.6,0.4,1.0);\n" +
            "}\n" +
        "}\n"
        );

        // Samples sTexture at the given coordinates; only its handle is used here, passed to the
        // native draw.
        textureShader_ = new Shader(
        "uniform mat4 u_modelViewProjectionMatrix;\n" +
        "attribute vec3 vPosition;\n" +
        "attribute vec2 aTextureCoord;\n" +
        "varying vec2 vTextureCoord;\n" +
        "void main() {\n" +
            "  gl_Position = u_modelViewProjectionMatrix * vec4(vPosition,1.0);\n" +
            "  vTextureCoord = aTextureCoord;\n" +
        "}\n",
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform sampler2D sTexture;\n" +
        "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
        "}\n"
        );

        // fColor is a per-vertex attribute here, matching the colour array that drawBackground
        // supplies.
        shaderGradient_ = new Shader(
        "uniform mat4 u_modelViewProjectionMatrix;\n" +
        "attribute vec3 vPosition;\n" +
        "attribute vec3 a_normal;\n" +
        "varying lowp vec4 colorVarying;\n" +
        "attribute vec4 fColor;\n" +
        "void main() {\n" +
        "vec4 diffuseColor = fColor;\n" +
        "colorVarying = vec4(diffuseColor.xyz, 1.0);\n" +
        "gl_Position = u_modelViewProjectionMatrix * vec4(vPosition,1.0);\n" +
        "}\n",
        "varying lowp vec4 colorVarying;\n" +
        "void main() {\n" +
        "gl_FragColor = colorVarying;\n" +
        "}\n"
        );
    }

    /**
     * p must hold at least 4 floats and receives the gluUnProject output; z 0 is the near plane
     * and z 1 is the far plane.
     */
    public void unProjectPoint(int x, int y, float z, float p[]) {
        float wx = x;
        // Android touch y grows downward while GL window y grows upward, so y is mirrored against
        // the viewport height.
        float wy = viewport_[3] - y;

        float mtr[] = new float[16];
        Matrix.multiplyMM(mtr, 0, viewMtr_, 0, modelMtr_, 0);

        GLU.gluUnProject(
        wx, wy, z,
        mtr, 0,
        projection_, 0,
        viewport_, 0,
        p, 0
        );

        convertTo3d(p);
    }

    /**
     * Fills p[0..2] with the near point and p[3..5] with the far point under the same pixel, which
     * is a pick ray; p needs at least 6 floats.
     */
    public void pick(int x, int y, float p[]) {
        float [] near = new float[4];
        float [] far = new float[4];

        unProjectPoint(x, y, 0.0f, near);
        p[0] = near[0];
        p[1] = near[1];
        p[2] = near[2];

        unProjectPoint(x, y, 1.0f, far);
        p[3] = far[0];
        p[4] = far[1];
        p[5] = far[2];
    }

    /**
     * Perspective divide into a new 4-element array; the input is left unchanged.
     */
    private float [] convertTo3d(float[] pt) {
        float [] res = new float[4];
        for (int i = 0; i < pt.length; i++)
            res[i] = pt[i] / pt[3];
        return res;
    }

    /**
     * Pans by x and y in projection units. In 3D there is no limit; in 2D each component is
     * dropped when both screen corners' world coordinates are already past the matching entries of
     * the native bounds in that direction.
     */
    public void move(float x, float y) {
        float [] gab = new float[6];
        if (!is3DModel() && getGab2D(gab)) {
            float gxR = gab[0];
            float gyT = gab[1];
            float gxL = gab[2];
            float gyB = gab[3];

            float [] ptLD = new float[4];
            unProjectPoint(0, 0, 0.0f, ptLD);
            float wxR = ptLD[0];
            float wyT = ptLD[1];

            unProjectPoint(viewport_[2], viewport_[3], 0.0f, ptLD);
            float wxL = ptLD[0];
            float wyB = ptLD[1];

            // Stop panning once the drawing bounds would leave the visible area
            if (x < 0 && wxR >= gxR && wxL > gxL)
                x = 0;
            if (x > 0 && wxR < gxR && wxL <= gxL)
                x = 0;
            if (y < 0 && wyB >= gyT && wyT > gyB)
                y = 0;
            if (y > 0 && wyB < gyT && wyT <= gyB)
                y = 0;
        }

        Matrix.translateM(viewMtr_, 0, x, y, 0.0f);
    }

    /**
     * Rotates only in 3D. The drag (x, y) becomes the screen-space axis (−y, −x), which is
     * perpendicular to the drag, with w 0 so that translations do not affect it.
     */
    public void rotate(float x, float y) {
        if (is3DModel()) {
            float arr[] = new float[4];
            float aIn[] = { -y, -x, 0, 0 };
            // Checks that the model centre sits at depth zero, as normalizeViewMatrix arranges;
            // otherwise it throws.
            Matrix.multiplyMV(arr, 0, modelMtr_, 0, modelGabCenter_, 0);

            if (Math.abs(arr[2]) > 0.001f)
                throw new RuntimeException("View Matrix is not valid.");

            // Translate, rotate, then translate back gives M·T(c)·R·T(−c), so the model turns
            // around modelGabCenter_.
            Matrix.translateM(modelMtr_, 0, modelGabCenter_[0], modelGabCenter_[1], modelGabCenter_[2]);

            float [] mtrInv = new float [16];
            if (!Matrix.invertM(mtrInv, 0, modelMtr_, 0))
                throw new IllegalArgumentException("ModelView is not invertible.");

            float [] aOut = new float[4];
            // Maps the screen axis back through the inverse model matrix, so the rotation appears
            // about a fixed screen direction however the model is already turned.
            Matrix.multiplyMV(aOut, 0, mtrInv, 0, aIn, 0);

            if (!Matrix.invertM(mtrInv, 0, navView_, 0))
                throw new IllegalArgumentException("ModelView is not invertible.");

            float [] aNav = new float[4];
            Matrix.multiplyMV(aNav, 0, mtrInv, 0, aIn, 0);

            // Angle in degrees equals the drag length; a drag of (3, 4) turns 5°.
            float angle = (float)Math.hypot(x, -y);
            Matrix.rotateM(modelMtr_, 0, angle, aOut[0], aOut[1], aOut[2]);

            Matrix.rotateM(navView_, 0, -angle, aNav[0], aNav[1], aNav[2]);

            Matrix.translateM(modelMtr_, 0, -modelGabCenter_[0], -modelGabCenter_[1], -modelGabCenter_[2]);

            Matrix.multiplyMV(arr, 0, modelMtr_, 0, modelGabCenter_, 0);

            if (Math.abs(arr[2]) > 0.001f)
                throw new RuntimeException("View Matrix is not valid.");
        }
    }

    /**
     * Static, so it is shared by all instances. scale() sets it to 5 / scale_; for example, scale_
     * 2 gives 2.5.
     */
    public static float snapScale_ = 10;

    /**
     * New scale = old × magn + dist, clamped to 0.001..1000. For example, 1 × 1.5 + 0 gives 1.5.
     */
    public void scale(float magn, float dist) {
        float scale = scale_;
        scale_ = scale_ * magn;
        scale_ = scale_ + dist;
        if (scale_ < 0.001f)
            scale_ = 0.001f;
        if (scale_ > 1000.0f)
            scale_ = 1000.0f;

        float [] gab = new float[6];
        // 2D floor is 85% of the smaller fit factor. With width (gab[2] − gab[0]) 100, height 200
        // and ratio 0.5, the factors are 1.333 and 0.333, so scale_ cannot drop below 0.283.
        if (!is3DModel() && getGab2D(gab)) {
            float vDiff = gab[2] - gab[0];
            float hDiff = gab[3] - gab[1];

            float scaleMagnH = 2000f / vDiff / 15f;
            float scaleMagnV = 2000f / hDiff * ratio_ / 15f;
            float scaleSeeAll = 0;
            if (scaleMagnH > scaleMagnV)
                scaleSeeAll = scaleMagnV * 0.85f;
            else
                scaleSeeAll = scaleMagnH * 0.85f;

            if (scale_ < scaleSeeAll)
                scale_ = scaleSeeAll;
        }        

        // Applies only the change, so the total scale inside modelMtr_ keeps matching scale_; the
        // old value is never 0 because of the clamp.
        float m = scale_ / scale;
        Matrix.scaleM(modelMtr_, 0, m, m, m);
        snapScale_ = 5.0f / scale_;
        normalizeViewMatrix();
    }

    /**
     * Pairs (0,3), (1,4) and (2,5) are the two ends of the x, y and z ranges, as setDrawGabarit
     * reads them.
     */
    float [] modelGab_ = new float [] {
        -1000.0f, -1000.0f, -1000.0f, 1000.0f, 1000.0f, 1000.0f
    };
    float modelGabDiag_ = 3500.0f;
    /**
     * w is 1 so that multiplyMV applies translations to this point.
     */
    float[] modelGabCenter_ = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

    /**
     * Stores the array reference itself. For example, (0,0,0, 30,40,0) gives centre (15,20,0) and
     * diagonal 50.
     */
    public void setDrawGabarit(float gab[]) {
        modelGab_ = gab;
        modelGabCenter_[0] = (gab[0] + gab[3]) * 0.5f;
        modelGabCenter_[1] = (gab[1] + gab[4]) * 0.5f;
        modelGabCenter_[2] = (gab[2] + gab[5]) * 0.5f;
        
        float dx = gab[3] - gab[0];
        float dy = gab[4] - gab[1];
        float dz = gab[5] - gab[2];
        
        modelGabDiag_ = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);

        normalizeViewMatrix();
    }

    /**
     * Element 14 is the z translation in column-major order. Subtracting the centre's transformed
     * z moves the centre to depth 0, which rotate() checks and which keeps it mid-range of the
     * ±10000 projection.
     */
    public void normalizeViewMatrix() {
        float [] arr = new float[4];
        Matrix.multiplyMV(arr, 0, modelMtr_, 0, modelGabCenter_, 0);
        modelMtr_[14] -= arr[2];

        Matrix.multiplyMV(arr, 0, modelMtr_, 0, modelGabCenter_, 0); 
        if (Math.abs(arr[2]) > 0.001f)
            throw new RuntimeException("View Matrix is not valid.");
    }

    /**
     * The centre's clip x and y are scaled back to projection units (100 × ratio_ and 100); for
     * example, (0.2, −0.1) at ratio 0.5 gives move(−10, 10), which brings the centre to the middle
     * of the screen.
     */
    public void modelToCenter() {
        float [] pt = getModelCenterProjection();
        move(
            -100 * ratio_ * pt[0],
            -100 * pt[1]
        );
    }

    /**
     * Callers treat the getGab methods' boolean as whether gab was filled and skip their work when
     * it is false.
     */
    public native int drawCurrentModel(int program, int textureProgram);

    public native int drawNavModel(int program);

    public native boolean is3DModel();

    public native boolean getGab2D(float[] gab);

    public native boolean getGab3D(float[] gab);

    public native int setVisibleGab(float x1, float y1, float x2, float y2);

    /**
     * Clip coordinates of the model centre under projection × view × model; w stays 1 for these
     * affine matrices.
     */
    public float [] getModelCenterProjection() {
        float [] res = new float [4];
        float [] mtrMul = new float [16];
        float [] mtrMod = new float [16];
        Matrix.multiplyMM(mtrMod, 0, viewMtr_, 0, modelMtr_, 0);
        Matrix.multiplyMM(mtrMul, 0, projection_, 0, mtrMod, 0);
        Matrix.multiplyMV(res, 0, mtrMul, 0, modelGabCenter_, 0);
        return res;
    }

    public float [] getModelNullPointProjection() {
        float[] res = new float[4];
        float[] mtrMul = new float[16];
        float[] mtrMod = new float[16];
        float[] modelGabNull = { 0, 0, 0, 1 };
        Matrix.multiplyMM(mtrMod, 0, viewMtr_, 0, modelMtr_, 0);
        Matrix.multiplyMM(mtrMul, 0, projection_, 0, mtrMod, 0);
        Matrix.multiplyMV(res, 0, mtrMul, 0, modelGabNull, 0);
        return res;
    }

    /**
     * The target scale is 250 / diagonal; dividing by scale_ first means scale() ends there before
     * clamping. A diagonal of 50 gives 5.
     */
    public void setScaleAll() {
        float dsc = (float) (250.0 / modelGabDiag_);
        float scl = dsc / scale_;
        scale(scl, 0);
    }

    /**
     * In 2D this only recentres modelGabCenter_ at z 0 and leaves the matrices alone; in 3D
     * setDrawGabarit also renormalises depth.
     */
    public void setGab() {
        float [] curr3D = new float [6];
        float [] curr2D = new float [6];

        if (!is3DModel()) {
            if (getGab2D(curr2D)) {
                float gabLeft = curr2D[2];
                float gabRight = curr2D[0];
                float gabUp = curr2D[3];
                float gabDown = curr2D[1];
                float cx = (gabLeft + gabRight) / 2;
                float cy = (gabUp + gabDown) / 2;
                modelGabCenter_[0] = cx;
                modelGabCenter_[1] = cy;
                modelGabCenter_[2] = 0;

            }
        }
        else {
            if (getGab3D(curr3D)) {
                setDrawGabarit(curr3D);
            }
        }
    }

    /**
     * Fits the whole model on screen. The 2D branch resets every matrix first, while the 3D branch
     * keeps the current rotation and only rescales and recentres.
     */
    public void showAll() {
        float[] curr3D = new float[6];
        float[] curr2D = new float[6];

        if (!is3DModel()) {
            if (getGab2D(curr2D)) {
                float vDiff = 0, hDiff = 0;
                float seeAllLeft = curr2D[2];
                float seeAllRight = curr2D[0];
                float seeAllUp = curr2D[3];
                float seeAllDown = curr2D[1];
                vDiff = seeAllLeft - seeAllRight;
                hDiff = seeAllUp - seeAllDown;
                float cx = (seeAllLeft + seeAllRight) / 2;
                float cy = (seeAllUp + seeAllDown) / 2;
                modelGabCenter_[0] = cx;
                modelGabCenter_[1] = cy;
                modelGabCenter_[2] = 0;

                // clearMatrix also sets the projection to identity, so it is rebuilt just below.
                clearMatrix();
                Matrix.setIdentityM(projection_, 0);
                Matrix.orthoM(projection_, 0, -100 * ratio_, 100 * ratio_, -100, 100, -10000, 10000);

                // Fit factor for each axis; the smaller one is used, and scale() may raise it to
                // its own 2D floor.
                float scaleH = 200f / vDiff / 15f;
                float scaleV = 200f / hDiff * ratio_ / 15f;

                float scl = 0;
                if (scaleH > scaleV) scl = scaleV;
                else scl = scaleH;

                scale(scl, 0);
                move(-10 * scl * cx, -10 * scl * cy);
            }
        }
        else {
            if (getGab3D(curr3D)) {
                setDrawGabarit(curr3D);

                Matrix.setIdentityM(projection_, 0);
                Matrix.orthoM(projection_, 0, -100 * ratio_, 100 * ratio_, -100, 100, -10000, 10000);

                setScaleAll();
                modelToCenter();
            }
        }
    }
}
