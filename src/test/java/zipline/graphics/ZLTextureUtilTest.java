/*
 * Passes padded ABGR pixel rows to ZLTextureUtil's PNG and JPEG encoders, decodes the bytes with
 * ImageIO, and checks each pixel. A passing test shows that red and blue swap, that the stride is
 * taken in bytes, and that padding ints never reach the image.
 */
package zipline.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZLTextureUtilTest {
    /**
     * Fills each row's unused stride, so a misread stride would show this value in the decoded
     * image.
     */
    private static final int PADDING = 0xFF00FF00;

    private static BufferedImage decode(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    @Test
    public void pngKeepsEveryOpaquePixelWithAbgrTurnedIntoArgbAndTheStrideInBytes() throws IOException {
        // Two rows of two ABGR pixels, each row padded to three ints (12 bytes).
        int[] abgr = { 0xFF0000FF, 0xFFFF0000, PADDING, 0xFF336699, 0xFFFFFFFF, PADDING };
        // A 12-byte stride is three ints per row, so the third int of each row is skipped. ABGR
        // 0xFF0000FF decodes as ARGB 0xFFFF0000, and 0xFF336699 decodes as 0xFF996633.
        BufferedImage image = decode(ZLTextureUtil.compressPNG(abgr, 2, 2, 12, false));
        assertEquals(0xFFFF0000, image.getRGB(0, 0));
        assertEquals(0xFF0000FF, image.getRGB(1, 0));
        assertEquals(0xFF996633, image.getRGB(0, 1));
        assertEquals(0xFFFFFFFF, image.getRGB(1, 1));
    }

    @Test
    public void jpegKeepsTheColoursWithAbgrTurnedIntoArgbAndTheStrideInBytes() throws IOException {
        int width = 8;
        int[] abgr = new int[(width + 2) * width];
        for (int i = 0; i < abgr.length; i++)
            abgr[i] = i % (width + 2) < width ? 0xFF2080E0 : PADDING;
        // The stride is (8 + 2) * 4 = 40 bytes, so two padding ints end each row. JPEG is lossy,
        // so each channel may drift by less than 8 from E0, 80 and 20.
        BufferedImage image = decode(ZLTextureUtil.compressJPEG(abgr, width, width, (width + 2) * 4, 90));
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                assertTrue(Integer.toHexString(rgb), Math.abs((rgb >> 16 & 0xFF) - 0xE0) < 8
                        && Math.abs((rgb >> 8 & 0xFF) - 0x80) < 8 && Math.abs((rgb & 0xFF) - 0x20) < 8);
            }
        }
    }
}
