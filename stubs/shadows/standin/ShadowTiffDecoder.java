// Stand-in for the native CAD kernel's tiff library behind TiffDecoder's natives (see Kernel):
// reads the TIFF with javax.imageio and gives its ARGB pixels.
package standin;

import com.jalderel.kompasviewer.TiffDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(TiffDecoder.class)
public class ShadowTiffDecoder {
    private static BufferedImage image = null;

    @Implementation
    protected static int nativeTiffOpen(String path) {
        try {
            image = ImageIO.read(new File(path));
        } catch (IOException e) {
            image = null;
        }
        return image == null ? -1 : 0;
    }

    @Implementation
    protected static int[] nativeTiffGetBytes() {
        int w = image.getWidth(), h = image.getHeight();
        return image.getRGB(0, 0, w, h, null, 0, w);
    }

    @Implementation
    protected static int nativeTiffGetWidth() {
        return image.getWidth();
    }

    @Implementation
    protected static int nativeTiffGetHeight() {
        return image.getHeight();
    }
}
