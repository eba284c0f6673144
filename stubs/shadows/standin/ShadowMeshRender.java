// Stand-in for the native CAD kernel's side of MeshRender's natives (see Kernel): it draws
// nothing.
package standin;

import com.jalderel.kompasviewer.MeshRender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeshRender.class)
public class ShadowMeshRender {

    @Implementation
    protected int drawCurrentModel(int p0, int p1) {
        return 0;
    }

    @Implementation
    protected boolean is3DModel() {
        return Kernel.is3DModel();
    }

    @Implementation
    protected boolean getGab2D(float[] p0) {
        return Kernel.getGab2D(p0);
    }

    @Implementation
    protected boolean getGab3D(float[] p0) {
        return Kernel.getGab3D(p0);
    }

    @Implementation
    protected int setVisibleGab(float p0, float p1, float p2, float p3) {
        Kernel.visibleGab = new float[]{p0, p1, p2, p3};
        return 0;
    }
}
