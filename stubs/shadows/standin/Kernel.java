// Stand-in for the native CAD kernel, the libraries (math, freetype, kSys2, kDoc2d, tiff, k3d1,
// k3d2, kView) that Viewer loads and that can't be had here. It is not a CAD system: it
// reads the plain document form of shared/kernel-standin.md (KF, author, org, comment, version,
// box, part, embodiment, ref, libref, line, text) and keeps one current document and the
// listener given to makeNativeCall. The Robolectric shadows beside it hand the app's natives here.
package standin;

import com.jalderel.kompasviewer.NativeCallListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Kernel {

    /** One component of the tree. */
    static class Component {
        String name;
        boolean hidden;

        Component(String name) {
            this.hidden = name.contains("{invisible");
            this.name = name.replace("{invisible}", "");
        }
    }

    /** A document in the stand-in's form, its references read. */
    public static class Document {
        boolean is3D;
        boolean fromCache = false;
        String author = "";
        String org = "";
        String comment = "";
        int version = 0;
        float[] box = null;
        List<Component> components = new ArrayList<Component>();
        Map<String, List<Component>> embodiments = new LinkedHashMap<String, List<Component>>();
        public List<float[]> lines = new ArrayList<float[]>();
        public List<String> texts = new ArrayList<String>();

        void join(float[] b) {
            if (box == null) {
                box = b.clone();
                return;
            }
            for (int i = 0; i < 3; i++) {
                box[i] = Math.min(box[i], b[i]);
                box[i + 3] = Math.max(box[i + 3], b[i + 3]);
            }
        }

        String text() {
            StringBuilder s = new StringBuilder("KF\n");
            s.append("author ").append(author).append('\n');
            s.append("org ").append(org).append('\n');
            s.append("comment ").append(comment).append('\n');
            s.append("version ").append(version).append('\n');
            if (box != null) {
                s.append("box");
                for (float v : box) s.append(' ').append(v);
                s.append('\n');
            }
            parts(s, components);
            for (Map.Entry<String, List<Component>> e : embodiments.entrySet()) {
                s.append("embodiment ").append(e.getKey()).append('\n');
                parts(s, e.getValue());
            }
            for (float[] l : lines) {
                s.append("line ").append(l[0]).append(' ').append(l[1]).append(' ')
                        .append(l[2]).append(' ').append(l[3]).append('\n');
            }
            for (String t : texts) s.append("text ").append(t).append('\n');
            return s.toString();
        }

        private static void parts(StringBuilder s, List<Component> list) {
            for (Component c : list) {
                s.append("part ").append(c.name).append(c.hidden ? "{invisible}" : "").append('\n');
            }
        }
    }

    public static NativeCallListener listener = null;
    public static String fontsFolder = "";
    public static String sysFolder = "";
    public static String partLibFolder = "";
    public static String cacheFolder = "";
    public static Document doc = null;
    public static volatile boolean stop = false;

    public static int sectionVisible = 0;
    public static float[] sectionPlane = new float[4];
    public static float sectionDistance = 0;
    public static float[] visibleGab = new float[4];

    static int[] highlighted = null;
    static float[] hot = null;
    static List<float[]> chosen = new ArrayList<float[]>();

    public static synchronized void reset() {
        listener = null;
        fontsFolder = sysFolder = partLibFolder = cacheFolder = "";
        doc = null;
        stop = false;
        sectionVisible = 0;
        sectionPlane = new float[4];
        sectionDistance = 0;
        highlighted = null;
        hot = null;
        chosen.clear();
    }

    static String string(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static boolean is3DFile(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".m3d") || p.endsWith(".a3d");
    }

    static float[] floats(String[] words, int count) {
        float[] f = new float[count];
        for (int i = 0; i < count; i++) f[i] = Float.parseFloat(words[i + 1]);
        return f;
    }

    /**
     * Reads a document; null when it can't be read, lacks KF, or StopOpening was called. With
     * resolve, ref and libref components are asked of the listener and read.
     */
    static Document read(String path, boolean resolve) {
        List<String> text;
        try {
            text = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (text.isEmpty() || !text.get(0).trim().equals("KF")) return null;
        Document d = new Document();
        d.is3D = is3DFile(path);
        List<Component> block = d.components;
        for (String line : text.subList(1, text.size())) {
            if (stop) return null;
            String[] w = line.trim().split("\\s+");
            String rest = line.trim().indexOf(' ') < 0 ? "" : line.trim().substring(line.trim().indexOf(' ') + 1);
            try {
                switch (w[0]) {
                    case "author": d.author = rest; break;
                    case "org": d.org = rest; break;
                    case "comment": d.comment = rest; break;
                    case "version": d.version = Integer.parseInt(rest); break;
                    case "box": d.join(floats(w, 6)); break;
                    case "part": block.add(new Component(rest)); break;
                    case "embodiment":
                        block = new ArrayList<Component>();
                        d.embodiments.put(rest, block);
                        break;
                    case "line": d.lines.add(floats(w, 4)); break;
                    case "text": d.texts.add(rest); break;
                    case "ref":
                    case "libref":
                        if (!resolve) break;
                        String full = w[0].equals("ref")
                                ? new File(new File(path).getParentFile(), rest).getPath()
                                : partLibFolder + rest;
                        if (listener != null && listener.isFileExist(full) != 1) break;
                        if (listener != null) listener.onNativeStringCall(full);
                        Document part = read(full, true);
                        if (stop) return null;
                        if (part == null) break;
                        if (part.box != null) d.join(part.box);
                        if (part.components.isEmpty()) block.add(new Component(new File(full).getName()));
                        else block.addAll(part.components);
                        break;
                    default: break;
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return d;
    }

    public static synchronized int loadModel(String path) {
        stop = false;
        if (listener != null) listener.onNativeStringCall(path);
        Document d = read(path, true);
        if (d == null) return -1;
        current(d);
        return 0;
    }

    /** Makes d the current document; what was picked in the last one is dropped. */
    static void current(Document d) {
        doc = d;
        highlighted = null;
        hot = null;
        chosen.clear();
    }

    public static int stopOpening() {
        stop = true;
        return 0;
    }

    static int write(String path, String text) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static synchronized int saveModel(String path) {
        return doc == null ? -1 : write(path, doc.text());
    }

    public static synchronized int saveToCache(String path) {
        return saveModel(path);
    }

    public static synchronized int openFromCache(String path) {
        Document d = read(path, false);
        if (d == null) return -1;
        d.is3D = true;
        d.fromCache = true;
        current(d);
        return 0;
    }

    public static synchronized int isModelExist() {
        if (doc == null || doc.fromCache) return 0;
        return doc.is3D ? 3 : 1;
    }

    public static synchronized int is2DDocument() {
        if (doc == null) return -1;
        return doc.is3D ? 0 : 1;
    }

    public static synchronized boolean is3DModel() {
        return doc != null && doc.is3D;
    }

    public static synchronized boolean getGab3D(float[] gab) {
        if (!is3DModel() || doc.box == null) return false;
        System.arraycopy(doc.box, 0, gab, 0, 6);
        return true;
    }

    public static synchronized boolean getGab2D(float[] gab) {
        if (doc == null || doc.is3D || doc.lines.isEmpty()) return false;
        float[] g = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] l : doc.lines) {
            for (int i = 0; i < 4; i += 2) {
                g[0] = Math.min(g[0], l[i]);
                g[1] = Math.min(g[1], l[i + 1]);
                g[2] = Math.max(g[2], l[i]);
                g[3] = Math.max(g[3], l[i + 1]);
            }
        }
        System.arraycopy(g, 0, gab, 0, 4);
        return true;
    }

    public static synchronized String getAssemblyStruct() {
        StringBuilder s = new StringBuilder();
        if (doc == null) return "";
        for (Component c : doc.components) {
            if (s.length() > 0) s.append('\n');
            s.append(c.name).append(c.hidden ? "{invisible}" : "");
        }
        return s.toString();
    }

    public static synchronized String getEmbodiments() {
        return doc == null ? "" : String.join("\n", doc.embodiments.keySet());
    }

    public static synchronized int selectEmbodyment(String name) {
        if (doc == null || !doc.embodiments.containsKey(name)) return -1;
        doc.components = new ArrayList<Component>();
        for (Component c : doc.embodiments.get(name)) {
            Component copy = new Component(c.name);
            copy.hidden = c.hidden;
            doc.components.add(copy);
        }
        highlighted = null;
        return 0;
    }

    public static synchronized int setVisibleComponents(int[] list, boolean visible) {
        for (int i : list) {
            if (doc != null && i >= 0 && i < doc.components.size()) doc.components.get(i).hidden = !visible;
        }
        return 0;
    }

    public static synchronized int highlightComponents(int[] list) {
        highlighted = list.clone();
        return 0;
    }

    public static synchronized int getHighlightedComponent() {
        return highlighted == null || highlighted.length == 0 ? -1 : highlighted[0];
    }

    public static synchronized String info(int which) {
        if (doc == null) return "";
        return which == 0 ? doc.author : which == 1 ? doc.org : doc.comment;
    }

    public static synchronized int getFileVersion() {
        return doc == null ? 0 : doc.version;
    }

    public static synchronized int addText(String text, float x, float y) {
        if (doc == null) return -1;
        doc.texts.add(x + " " + y + " " + text);
        return 0;
    }

    public static synchronized int addLine(float x1, float y1, float x2, float y2) {
        if (doc == null) return -1;
        doc.lines.add(new float[]{x1, y1, x2, y2});
        return 0;
    }

    // ------------------------------------------------------------------ previews

    /** A 64 x 64 TIFF of the file's document: its lines, or its gabarit, on white. */
    static byte[] preview(String file) {
        Document d = read(file, false);
        if (d == null) return null;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.BLACK);
        List<float[]> shapes = new ArrayList<float[]>(d.lines);
        if (d.box != null) {
            float[] b = d.box;
            shapes.add(new float[]{b[0], b[1], b[3], b[1]});
            shapes.add(new float[]{b[3], b[1], b[3], b[4]});
            shapes.add(new float[]{b[3], b[4], b[0], b[4]});
            shapes.add(new float[]{b[0], b[4], b[0], b[1]});
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] l : shapes) {
            minX = Math.min(minX, Math.min(l[0], l[2]));
            maxX = Math.max(maxX, Math.max(l[0], l[2]));
            minY = Math.min(minY, Math.min(l[1], l[3]));
            maxY = Math.max(maxY, Math.max(l[1], l[3]));
        }
        float k = 60f / Math.max(1e-6f, Math.max(maxX - minX, maxY - minY));
        for (float[] l : shapes) {
            g.drawLine((int) (2 + (l[0] - minX) * k), (int) (61 - (l[1] - minY) * k),
                    (int) (2 + (l[2] - minX) * k), (int) (61 - (l[3] - minY) * k));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "tiff", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    public static int saveFilePreview(String file, String image) {
        byte[] tiff = preview(file);
        if (tiff == null) return -1;
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(tiff);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int getFilePreviewSize(String path) {
        byte[] tiff = preview(path);
        return tiff == null ? 0 : tiff.length;
    }

    // ------------------------------------------------------------------ picking

    static float[] snap(float x, float y, float aperture) {
        float[] best = {x, y};
        float bestDist = aperture;
        if (doc == null) return best;
        for (float[] l : doc.lines) {
            for (int i = 0; i < 4; i += 2) {
                float d = (float) Math.hypot(l[i] - x, l[i + 1] - y);
                if (d <= bestDist) {
                    bestDist = d;
                    best = new float[]{l[i], l[i + 1]};
                }
            }
        }
        return best;
    }

    /** Parameter 0..1 of the point of segment l nearest (x, y). */
    static float param(float[] l, float x, float y) {
        float dx = l[2] - l[0], dy = l[3] - l[1];
        float len2 = dx * dx + dy * dy;
        if (len2 == 0) return 0;
        return Math.max(0, Math.min(1, ((x - l[0]) * dx + (y - l[1]) * dy) / len2));
    }

    static float[] project(float[] l, float x, float y) {
        float t = param(l, x, y);
        return new float[]{l[0] + t * (l[2] - l[0]), l[1] + t * (l[3] - l[1])};
    }

    static float length(float[] l) {
        return (float) Math.hypot(l[2] - l[0], l[3] - l[1]);
    }

    public static synchronized float[] getHotPoint(float x, float y, float aperture) {
        float[] p = snap(x, y, aperture);
        hot = new float[]{p[0], p[1], 0};
        return p;
    }

    public static synchronized float[] get3DHotPoint(float[] near, float[] far, float aperture) {
        if (!is3DModel()) {
            float[] p = snap(near[0], near[1], aperture);
            hot = new float[]{p[0], p[1], 0};
            return new float[]{p[0], p[1], p[0], p[1]};
        }
        float[] b = doc.box != null ? doc.box : new float[6];
        float[] dir = {far[0] - near[0], far[1] - near[1], far[2] - near[2]};
        float tMin = -Float.MAX_VALUE, tMax = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dir[i]) < 1e-12f) {
                if (near[i] < b[i] || near[i] > b[i + 3]) tMin = Float.MAX_VALUE;
                continue;
            }
            float t1 = (b[i] - near[i]) / dir[i], t2 = (b[i + 3] - near[i]) / dir[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
        }
        float t;
        if (tMin <= tMax && tMax >= 0) {
            t = Math.max(tMin, 0);
        } else {
            float dot = 0, len2 = 0;
            for (int i = 0; i < 3; i++) {
                dot += ((b[i] + b[i + 3]) / 2 - near[i]) * dir[i];
                len2 += dir[i] * dir[i];
            }
            t = len2 == 0 ? 0 : dot / len2;
        }
        hot = new float[]{near[0] + t * dir[0], near[1] + t * dir[1], near[2] + t * dir[2]};
        return hot.clone();
    }

    public static synchronized float[] moveHotPoint(float dx, float dy, float dz, boolean calculate) {
        if (hot == null) return new float[]{0, 0, 1, 0, 0};
        float x = hot[0] + dx, y = hot[1] + dy, z = hot[2] + dz;
        if (is3DModel()) return new float[]{x, y, z};
        if (calculate && !chosen.isEmpty()) {
            float[] p = project(chosen.get(0), x, y);
            x = p[0];
            y = p[1];
        }
        return new float[]{x, y, 0, x, y};
    }

    public static synchronized int chooseCurve(float x, float y, boolean first, float aperture) {
        if (first) chosen.clear();
        if (doc == null) return 0;
        float[] best = null;
        float bestDist = aperture;
        for (float[] l : doc.lines) {
            float[] p = project(l, x, y);
            float d = (float) Math.hypot(p[0] - x, p[1] - y);
            if (d <= bestDist) {
                bestDist = d;
                best = l;
            }
        }
        if (best == null) return 0;
        chosen.add(best);
        return chosen.size();
    }

    public static synchronized int clearChoosenCurves() {
        chosen.clear();
        return 0;
    }

    public static synchronized float getCurveLength() {
        return chosen.isEmpty() ? 0 : length(chosen.get(chosen.size() - 1));
    }

    public static synchronized float getLineToLineAngle() {
        if (chosen.size() < 2) return 0;
        float[] a = chosen.get(0), b = chosen.get(1);
        double dot = (a[2] - a[0]) * (b[2] - b[0]) + (a[3] - a[1]) * (b[3] - b[1]);
        return (float) Math.acos(Math.max(-1, Math.min(1, dot / length(a) / length(b))));
    }

    public static synchronized float[] getCurveToCurveDistance() {
        if (chosen.size() < 2) return new float[5];
        float[] a = chosen.get(0), b = chosen.get(1);
        float[] cross = intersection(a, b);
        if (cross != null) return new float[]{cross[0], cross[1], cross[0], cross[1], -1};
        float[] best = null;
        for (int i = 0; i < 4; i += 2) {
            float[] pb = project(b, a[i], a[i + 1]);
            best = nearer(best, new float[]{a[i], a[i + 1], pb[0], pb[1]});
            float[] pa = project(a, b[i], b[i + 1]);
            best = nearer(best, new float[]{pa[0], pa[1], b[i], b[i + 1]});
        }
        return new float[]{best[0], best[1], best[2], best[3], (float) Math.hypot(best[2] - best[0], best[3] - best[1])};
    }

    private static float[] nearer(float[] best, float[] c) {
        if (best == null || Math.hypot(c[2] - c[0], c[3] - c[1]) < Math.hypot(best[2] - best[0], best[3] - best[1])) {
            return c;
        }
        return best;
    }

    private static float[] intersection(float[] a, float[] b) {
        float rx = a[2] - a[0], ry = a[3] - a[1], sx = b[2] - b[0], sy = b[3] - b[1];
        float den = rx * sy - ry * sx;
        if (den == 0) return null;
        float t = ((b[0] - a[0]) * sy - (b[1] - a[1]) * sx) / den;
        float u = ((b[0] - a[0]) * ry - (b[1] - a[1]) * rx) / den;
        if (t < 0 || t > 1 || u < 0 || u > 1) return null;
        return new float[]{a[0] + t * rx, a[1] + t * ry};
    }

    public static synchronized float[] projectPointToCurve(float x, float y) {
        float[] p = chosen.isEmpty() ? new float[]{x, y} : project(chosen.get(0), x, y);
        return new float[]{p[0], p[1], 0, p[0], p[1]};
    }

    /** GetPointOnCurve: the projection, which becomes the hot point that a drag moves. */
    public static synchronized float[] getPointOnCurve(float x, float y) {
        float[] p = projectPointToCurve(x, y);
        hot = new float[]{p[0], p[1], 0};
        return p;
    }

    public static synchronized float getLengthOnCurve(float x1, float y1, float x2, float y2) {
        if (chosen.isEmpty()) return 0;
        float[] l = chosen.get(0);
        return Math.abs(param(l, x1, y1) - param(l, x2, y2)) * length(l);
    }
}
