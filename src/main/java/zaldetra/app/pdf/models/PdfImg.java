/*
 * Describes one image placed on a PDF page: its position, size and encoded bytes, plus rotation,
 * dithering, colour reduction and opacity, all serialized as JSON properties. bufferedImage builds
 * the displayed picture from the bytes, applies opacity, then both filters in an order set by
 * isReverseOrder, then rotation, and caches the result. The setters for data, angle, filters,
 * order and opacity drop that cache, so the next paint rebuilds the picture. paintComponent draws
 * the cached picture scaled into the element's box, with a composite and border that depend on
 * focus and the behind flag.
 */
package zaldetra.app.pdf.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import zaldetra.app.pdf.PdfElementView;
import zaldetra.app.pdf.utils.DitherFilter;
import zaldetra.db.JsonMapper;
import zaldetra.utils.ImageUtils;

public class PdfImg extends PdfElementView {

    @JsonProperty("x")
    private int x;
    @JsonProperty("y")
    private int y;
    @JsonProperty("width")
    private int width;
    @JsonProperty("height")
    private int height;
    @JsonProperty("data")
    private byte[] data;
    @JsonProperty("angle")
    private int angle;
    @JsonProperty("filterImg")
    private int filterImg = FilterImg.NONE;
    @JsonProperty("filterColor")
    private int filterColor = FilterColor.NONE;
    /**
     * -1 means no change, because bufferedImage applies opacity only for values from 0 to 1
     * inclusive; any other value also leaves the picture as decoded.
     */
    @JsonProperty("opacity")
    private float opacity = -1f;
    @JsonProperty("isReverseOrder")
    private boolean isReverseOrder;

    /**
     * Only paintComponent reads this flag here, to pick different composites; clone copies it.
     */
    @JsonProperty("behind")
    public boolean behind = false;

    /**
     * JsonIgnore keeps this out of the JSON, so a deserialized image rebuilds it from data the
     * first time it is painted.
     */
    @JsonIgnore
    private BufferedImage cacheImg;

    public PdfImg(int x, int y, int width, int height, byte[] data, BufferedImage cacheImg) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.data = data;
        // All settings are still at their defaults here, so no opacity, filter or rotation step
        // runs and the given image becomes the cache as it is; a null image makes bufferedImage
        // decode data instead.
        this.cacheImg = bufferedImage(cacheImg);
    }

    public PdfImg(int x, int y, int width, int height, byte[] data) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public PdfImg(byte[] data) {
        this.data = data;
        // The bytes are decoded once to get the natural size and to fill the cache. If decoding
        // throws, or ImageIO.read returns null for an unreadable format so that getWidth fails,
        // the element falls back to 200 by 200 with no cache and keeps the bytes.
        try (ByteArrayInputStream is = new ByteArrayInputStream(data)) {
            final BufferedImage img = ImageIO.read(is);
            width = img.getWidth();
            height = img.getHeight();
            cacheImg = bufferedImage(img);
        } catch (Exception e) {
            width = 200;
            height = 200;
        }
    }

    public PdfImg() {
    }

    @Override
    public PdfImg clone() {
        // The bytes are copied so the clone can change its data independently. The cache is not
        // copied, so the clone decodes its own picture the first time it is painted. data must not
        // be null here.
        final byte[] newData = new byte[data.length];
        System.arraycopy(data, 0, newData, 0, data.length);
        final PdfImg newImg = new PdfImg(x, y, width, height, newData);
        newImg.angle = angle;
        newImg.filterImg = filterImg;
        newImg.filterColor = filterColor;
        newImg.isReverseOrder = isReverseOrder;
        newImg.opacity = opacity;
        newImg.behind = behind;
        return newImg;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        invalidCache();
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
        invalidCache();
    }

    public int getFilterImg() {
        return filterImg;
    }

    public void setFilterImg(int filterImg) {
        this.filterImg = filterImg;
        invalidCache();
    }

    public int getFilterColor() {
        return filterColor;
    }

    public void setFilterColor(int filterColor) {
        this.filterColor = filterColor;
        invalidCache();
    }

    public boolean isIsReverseOrder() {
        return isReverseOrder;
    }

    public void setIsReverseOrder(boolean isReverseOrder) {
        this.isReverseOrder = isReverseOrder;
        invalidCache();
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        invalidCache();
    }

    @Override
    public String toString() {
        return '{' +
            super.toString() +
            ", angle=" + angle +
            ", filterColor=" + filterColor +
            ", opacity=" + opacity +
            ", filterImg=" + filterImg +
            ", isReverseOrder=" + isReverseOrder +
            '}';
    }

    private BufferedImage createBufferedImage() {
        // A zero width or height gives a 1x1 transparent image, since BufferedImage rejects zero
        // sizes. Missing data, or a decode that throws, gives a blank transparent image of the
        // element's size.
        if (width == 0 || height == 0) {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
        if (data == null || data.length == 0) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        try (ByteArrayInputStream is = new ByteArrayInputStream(data)) {
            return ImageIO.read(is);
        } catch (Exception e) {
            return new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        }
    }

    private BufferedImage filterImg(BufferedImage img) {
        switch (filterImg) {
            case FilterImg.DITHER:
                return DitherFilter.apply(img);
            case FilterImg.NONE:
            default:
                return img;
        }
    }

    private BufferedImage filterColor(BufferedImage img) {
        switch (filterColor) {
            case FilterColor.BLACK_AND_WHITE:
                return ImageUtils.blackAndWhite(img);
            case FilterColor.SCALE_GRAY:
                return ImageUtils.grayscale(img);
            case FilterColor.NONE:
            default:
                return img;
        }
    }

    /**
     * When a cache exists it is returned and img is ignored, so changes reach the picture only
     * through invalidCache. With isReverseOrder false, colour reduction runs before dithering;
     * with it true, dithering runs first. Rotation runs last, so it turns the already filtered
     * picture. The method is synchronized together with invalidCache, so a rebuild and a reset
     * cannot interleave.
     */
    public synchronized BufferedImage bufferedImage(BufferedImage img) {
        if (cacheImg != null) {
            return cacheImg;
        }
        if (img == null) {
            img = createBufferedImage();
        }
        if (opacity >= 0d && opacity <= 1d) {
            img = ImageUtils.opacity(img, opacity);
        }

        if (isReverseOrder) {
            img = filterColor(filterImg(img));
        } else {
            img = filterImg(filterColor(img));
        }
        if (angle != 0) {
            img = ImageUtils.rotate(img, angle);
        }

        cacheImg = img;

        return cacheImg;
    }

    public BufferedImage bufferedImage() {
        return bufferedImage(null);
    }

    public synchronized void invalidCache() {
        cacheImg = null;
    }

    @Override
    public void paintComponent(Graphics2D g2, int scale, boolean isFocus) {
        // A focused element gets the same composite whether or not behind is set. Every coordinate
        // is multiplied by the integer scale; for example, x 10 at scale 2 draws at 20.
        g2.setComposite(isFocus ? COMPOSITE_OVER_06 : (behind ? COMPOSITE_OVER_03 : COMPOSITE_OVER_09));
        final BufferedImage bi = bufferedImage();
        g2.drawImage(bi, getX() * scale, getY() * scale, getWidth() * scale, getHeight() * scale, null);
        g2.setStroke(isFocus ? STROKE_2 : STROKE_1);
        g2.setComposite(isFocus ? COMPOSITE_OVER_06 : (behind ? COMPOSITE_OVER_02 : COMPOSITE_OVER_06));
        g2.setPaint(isFocus ? B_COLOR_FOCUS : B_COLOR_1);
        g2.drawRect(getX() * scale, getY() * scale, getWidth() * scale, getHeight() * scale);
        if (isFocus) {
            g2.setComposite(COMPOSITE_OVER_03);
            g2.setPaint(isFocus ? COLOR_FOCUS : COLOR_1);
            g2.fillRect(getX() * scale, getY() * scale, getWidth() * scale, getHeight() * scale);
        }
        super.paintComponent(g2, scale, isFocus);
    }

    @Override
    public void rotate(int angle) {
        // The angle is cumulative: 90 followed by 90 gives 180. setAngle drops the cache, so the
        // next paint rotates the freshly decoded bytes by the full total.
        setAngle(this.angle + angle);
        super.rotate(angle);
    }

    public interface FilterImg {
        /**
         * These values are matched in the filter switches; any other number falls to the default
         * branch and behaves like NONE.
         */
        int NONE = -1;
        int DITHER = 0;
    }

    public interface FilterColor {
        int NONE = -1;
        int BLACK_AND_WHITE = 0;
        int SCALE_GRAY = 1;
    }

    /**
     * Reads a JSON array of images through the application's shared mapper, with one type token
     * kept per deserializer instance.
     */
    public static class DeserializerList extends JsonDeserializer<List<PdfImg>> {
        TypeReference<List<PdfImg>> type = new TypeReference<>() {
        };

        @Override
        public List<PdfImg> deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JacksonException {
            return JsonMapper.getInstance().deserialize(jp, type);
        }
    }

}
