/*
 * Builds small PNG-backed PdfImg layers and checks how the colour filter, opacity, rotation and
 * dither filter show in the image that bufferedImage() returns. image() fills a picture with one
 * ARGB colour but gives the top-left pixel its own colour, so its place after a rotation can be
 * traced. pixels() gathers the set of distinct colours so a filter's output can be compared as a
 * whole.
 */
package zaldetra.app.pdf.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PdfImgTest {

    /** An image filled with argb except its top-left pixel, which is corner. */
    static PdfImg image(int w, int h, int argb, int corner) throws Exception {
        // TYPE_INT_ARGB keeps the alpha channel through the PNG encoding.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        }
        img.setRGB(0, 0, corner);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        // The layer sits at 0,0 with the image's own pixel size.
        return new PdfImg(0, 0, w, h, out.toByteArray());
    }

    static Set<Integer> pixels(BufferedImage img) {
        Set<Integer> set = new HashSet<>();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) set.add(img.getRGB(x, y));
        }
        return set;
    }

    @Test
    void greyAtHalfOpacityTurnedRight() throws Exception {
        // 4 wide and 2 high, red everywhere except a blue top-left pixel.
        PdfImg img = image(4, 2, 0xFFFF0000, 0xFF0000FF);
        img.setFilterColor(PdfImg.FilterColor.SCALE_GRAY);
        img.setOpacity(0.5f);
        img.rotate(90);

        BufferedImage out = img.bufferedImage();
        // Turning by 90 swaps the sides: 4 x 2 becomes 2 x 4, and the layer's own width follows.
        assertEquals(2, out.getWidth());
        assertEquals(4, out.getHeight());
        assertEquals(2, img.getWidth());
        // Red and blue become grey 76 and 29 at alpha 128; the blue top-left corner turns to top-right.
        assertGrey(29, out.getRGB(1, 0));
        assertGrey(76, out.getRGB(0, 0));
        assertGrey(76, out.getRGB(1, 3));
    }

    /** Alpha 128 and the grey level in each channel, give or take the rounding of drawing translucent pixels. */
    static void assertGrey(int grey, int argb) {
        // The unsigned shift reads the alpha byte as 0..255, with no sign extension.
        assertEquals(128, argb >>> 24);
        // Shifts 0, 8 and 16 check blue, green and red in turn, each within 1 of the grey level.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(grey, (argb >> shift) & 0xFF, 1);
        }
    }

    @Test
    void ditherMixesBlackAndWhiteWhereBlackAndWhiteGivesOne() throws Exception {
        // Every pixel, the corner too, is grey 0x64 (100) at alpha 0xC8 (200), so the image is one
        // flat colour.
        PdfImg img = image(16, 16, 0xC8646464, 0xC8646464);
        img.setFilterImg(PdfImg.FilterImg.DITHER);
        // Dithering spreads the grey over pure black and pure white and keeps the alpha of 200.
        assertEquals(Set.of(0xC8000000, 0xC8FFFFFF), pixels(img.bufferedImage()));

        // Dither is switched off first so only the colour filter shapes the next result.
        img.setFilterImg(PdfImg.FilterImg.NONE);
        img.setFilterColor(PdfImg.FilterColor.BLACK_AND_WHITE);
        // Without dithering, grey 100 becomes wholly black under the black-and-white filter.
        assertEquals(Set.of(0xC8000000), pixels(img.bufferedImage()));
    }
}
