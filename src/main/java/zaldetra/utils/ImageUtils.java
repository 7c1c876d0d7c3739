package zaldetra.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Pixel filters for image layers. Each returns a new ARGB image and keeps the alpha of each pixel
 * unless it is the one being changed.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    private static int luminance(int rgb) {
        return (int) (0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF));
    }

    /**
     * Each pixel becomes black or white, with the threshold at the middle of the luminance range.
     */
    public static BufferedImage blackAndWhite(BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                int v = luminance(rgb) < 128 ? 0 : 255;
                out.setRGB(x, y, (rgb & 0xFF000000) | (v << 16) | (v << 8) | v);
            }
        }
        return out;
    }

    public static BufferedImage grayscale(BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                int v = luminance(rgb);
                out.setRGB(x, y, (rgb & 0xFF000000) | (v << 16) | (v << 8) | v);
            }
        }
        return out;
    }

    /**
     * Multiplies the alpha of every pixel by opacity, from 0 (transparent) to 1 (unchanged).
     */
    public static BufferedImage opacity(BufferedImage img, float opacity) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                int alpha = Math.round((argb >>> 24) * opacity);
                out.setRGB(x, y, (alpha << 24) | (argb & 0xFFFFFF));
            }
        }
        return out;
    }

    /**
     * Turns the image clockwise by degrees about its centre. The canvas grows to hold the whole
     * turned image, so 90 degrees swaps width and height; the corners left over are transparent.
     */
    public static BufferedImage rotate(BufferedImage img, int degrees) {
        double rad = Math.toRadians(degrees);
        double sin = Math.abs(Math.sin(rad));
        double cos = Math.abs(Math.cos(rad));
        int w = img.getWidth();
        int h = img.getHeight();
        int nw = (int) Math.round(w * cos + h * sin);
        int nh = (int) Math.round(h * cos + w * sin);
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = out.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.translate(nw / 2d, nh / 2d);
        g2.rotate(rad);
        g2.translate(-w / 2d, -h / 2d);
        g2.drawImage(img, 0, 0, null);
        g2.dispose();
        return out;
    }
}
