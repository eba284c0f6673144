// Stand-in for the native CAD kernel's side of Viewer's natives (see Kernel): a Robolectric shadow,
// listed in robolectric.properties, that hands each called native to Kernel.
package standin;

import android.content.res.AssetManager;

import com.jalderel.kompasviewer.NativeCallListener;
import com.jalderel.kompasviewer.Viewer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Byte-array paths and names become strings through Kernel.string before the Kernel call. The
 * folder and section-plane setters only store their values in Kernel fields and return 0, and
 * initModel ignores the AssetManager and returns 0. GenerateMesh builds nothing: it gives -1 while
 * Kernel.doc is null and 0 otherwise. ChooseLine passes MeshRender.snapScale_ as the aperture to
 * Kernel.chooseCurve, while MoveHotPoint drops its aperture argument.
 */
@Implements(Viewer.class)
public class ShadowViewer extends ShadowActivity {

    @Implementation
    protected void makeNativeCall(NativeCallListener listener) {
        Kernel.listener = listener;
    }

    @Implementation
    protected int StopOpening() {
        return Kernel.stopOpening();
    }

    @Implementation
    protected int initModel(AssetManager am) {
        return 0;
    }

    @Implementation
    protected int loadModel(byte[] path) {
        return Kernel.loadModel(Kernel.string(path));
    }

    @Implementation
    protected int saveModel(byte[] path) {
        return Kernel.saveModel(Kernel.string(path));
    }

    @Implementation
    protected int OpenFromCache(byte[] path) {
        return Kernel.openFromCache(Kernel.string(path));
    }

    @Implementation
    protected int SaveToCache(byte[] path) {
        return Kernel.saveToCache(Kernel.string(path));
    }

    @Implementation
    protected int isModelExist() {
        return Kernel.isModelExist();
    }

    @Implementation
    protected int getHighlightedComponent() {
        return Kernel.getHighlightedComponent();
    }

    @Implementation
    protected String getAssemblyStruct() {
        return Kernel.getAssemblyStruct();
    }

    @Implementation
    protected String getEmbodiments() {
        return Kernel.getEmbodiments();
    }

    @Implementation
    protected int getFilePreviewSize(byte[] path) {
        return Kernel.getFilePreviewSize(Kernel.string(path));
    }

    @Implementation
    protected int selectEmbodyment(byte[] name) {
        return Kernel.selectEmbodyment(Kernel.string(name));
    }

    @Implementation
    protected String getFileAutor() {
        return Kernel.info(0);
    }

    @Implementation
    protected String getFileOrgName() {
        return Kernel.info(1);
    }

    @Implementation
    protected String getFileComment() {
        return Kernel.info(2);
    }

    @Implementation
    protected int getFileVersion() {
        return Kernel.getFileVersion();
    }

    @Implementation
    protected int setPartLibFolder(byte[] path) {
        Kernel.partLibFolder = Kernel.string(path);
        return 0;
    }

    @Implementation
    protected int setCacheFolder(byte[] path) {
        Kernel.cacheFolder = Kernel.string(path);
        return 0;
    }

    @Implementation
    protected int setFontsFolder(byte[] path) {
        Kernel.fontsFolder = Kernel.string(path);
        return 0;
    }

    @Implementation
    protected int setSysFolder(byte[] path) {
        Kernel.sysFolder = Kernel.string(path);
        return 0;
    }

    @Implementation
    protected int setSectionPlaneVisible(int state) {
        Kernel.sectionVisible = state;
        return 0;
    }

    @Implementation
    protected int setSectionPlane(float x, float y, float z, float d) {
        Kernel.sectionPlane = new float[]{x, y, z, d};
        return 0;
    }

    @Implementation
    protected int setSectionPlaneDistance(float dist) {
        Kernel.sectionDistance = dist;
        return 0;
    }

    @Implementation
    protected int GenerateMesh() {
        return Kernel.doc == null ? -1 : 0;
    }

    @Implementation
    protected int setVisibleComponents(int[] list, boolean visible) {
        return Kernel.setVisibleComponents(list, visible);
    }

    @Implementation
    protected int highlightComponents(int[] list) {
        return Kernel.highlightComponents(list);
    }

    @Implementation
    protected int addText(byte[] str, float x1, float y1) {
        return Kernel.addText(Kernel.string(str), x1, y1);
    }

    @Implementation
    protected int is2DDocument() {
        return Kernel.is2DDocument();
    }

    @Implementation
    protected static int saveFilePreview(byte[] fileName, byte[] imageName) {
        return Kernel.saveFilePreview(Kernel.string(fileName), Kernel.string(imageName));
    }

    @Implementation
    protected static float[] GetHotPoint(float x, float y, float aperture) {
        return Kernel.getHotPoint(x, y, aperture);
    }

    @Implementation
    protected static int ChooseLine(float x1, float y1, boolean lineOrExtension) {
        return Kernel.chooseCurve(x1, y1, lineOrExtension, com.jalderel.kompasviewer.MeshRender.snapScale_);
    }

    @Implementation
    protected static int ChooseCurve(float x1, float y1, boolean lineOrExtension, float aperture) {
        return Kernel.chooseCurve(x1, y1, lineOrExtension, aperture);
    }

    @Implementation
    protected static float GetLengthOnCurve(float x1, float y1, float x2, float y2) {
        return Kernel.getLengthOnCurve(x1, y1, x2, y2);
    }

    @Implementation
    protected static int ClearChoosenCurves() {
        return Kernel.clearChoosenCurves();
    }

    @Implementation
    protected static float GetCurveLength() {
        return Kernel.getCurveLength();
    }

    @Implementation
    protected static float GetLineToLineAngle() {
        return Kernel.getLineToLineAngle();
    }

    @Implementation
    protected static float[] GetCurveToCurveDistance() {
        return Kernel.getCurveToCurveDistance();
    }

    @Implementation
    protected static float[] Get3DHotPoint(float nearX, float nearY, float nearZ,
                                           float farX, float farY, float farZ, float aperture) {
        return Kernel.get3DHotPoint(new float[]{nearX, nearY, nearZ}, new float[]{farX, farY, farZ}, aperture);
    }

    @Implementation
    protected static float[] ProjectPointToCurve(float x, float y) {
        return Kernel.projectPointToCurve(x, y);
    }

    @Implementation
    protected static float[] GetPointOnCurve(float x, float y) {
        return Kernel.getPointOnCurve(x, y);
    }

    @Implementation
    protected static float[] MoveHotPoint(float dx, float dy, float dz, boolean calculate, float aperture) {
        return Kernel.moveHotPoint(dx, dy, dz, calculate);
    }
}
