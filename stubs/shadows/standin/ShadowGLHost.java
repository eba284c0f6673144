// Stand-in for the GL host: GLSurfaceView's GL thread, EGL and the GPU don't exist here. This
// shadow keeps the renderer and, on requestRender once the view has a size, calls its
// onSurfaceCreated (the first time), onSurfaceChanged (when the size changes) and onDrawFrame,
// with a GL10 that does nothing but count the vertices of the lines drawn.
package standin;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLHost extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;

    private GLSurfaceView.Renderer renderer = null;
    private boolean created = false;
    private int width = -1;
    private int height = -1;

    /** The vertex count of each GL_LINES draw of the last frame. */
    public final List<Integer> lineVertices = new ArrayList<Integer>();

    private final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("glDrawArrays") && (int) args[0] == GL10.GL_LINES) {
                    lineVertices.add((Integer) args[2]);
                }
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                return null;
            });

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        if (renderer == null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        if (!created) {
            renderer.onSurfaceCreated(GL, null);
            created = true;
        }
        if (width != view.getWidth() || height != view.getHeight()) {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceChanged(GL, width, height);
        }
        lineVertices.clear();
        renderer.onDrawFrame(GL);
    }

    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }
}
