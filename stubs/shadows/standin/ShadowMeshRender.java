// Stand-in for the native CAD kernel's side of MeshRender's natives (see Kernel): it draws
// nothing.
package standin;

import com.jalderel.kompasviewer.MeshRender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Drawing ignores both program arguments, draws nothing and returns 0; extents and the 3D flag
 * come from Kernel.
 */
@Implements(MeshRender.class)
public class ShadowMeshRender {

    @Implementation
    protected int drawCurrentModel(int program, int textureProgram) {
        return 0;
    }

    @Implementation
    protected boolean is3DModel() {
        return Kernel.is3DModel();
    }

    @Implementation
    protected boolean getGab2D(float[] gab) {
        return Kernel.getGab2D(gab);
    }

    @Implementation
    protected boolean getGab3D(float[] gab) {
        return Kernel.getGab3D(gab);
    }

    @Implementation
    protected int setVisibleGab(float x1, float y1, float x2, float y2) {
        Kernel.visibleGab = new float[]{x1, y1, x2, y2};
        return 0;
    }
}
