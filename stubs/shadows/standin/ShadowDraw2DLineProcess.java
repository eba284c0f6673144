// Stand-in for the native CAD kernel's side of Draw2DLineProcess.AddLine (see Kernel).
package standin;

import com.jalderel.kompasviewer.DimProcess.Draw2DLineProcess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Draw2DLineProcess.class)
public class ShadowDraw2DLineProcess {

    @Implementation
    protected int AddLine(int style, float x1, float y1, float x2, float y2) {
        return Kernel.addLine(x1, y1, x2, y2);
    }
}
