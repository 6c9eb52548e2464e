/*
 * Checks JpegEncoder by encoding a MIDP image and decoding the result with ImageIO. A one-time
 * setup installs a headless MicroEmulator device so an lcdui Image can be created outside a
 * MIDlet. Each case fills an ARGB pattern, encodes it, and compares the decoded comment, size and
 * pixels, allowing a small mean error per channel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class JpegEncoderTest {

    /** MicroEmulator device, so that MIDP images can be created without a MIDlet. */
    @BeforeClass
    public static void setUpDevice() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Only the display and font manager are real; the other hooks return null or false.
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        // Registers the device globally for the MIDP classes used below.
        DeviceFactory.setDevice(DeviceImpl.create(context, JpegEncoderTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    @Test
    public void encodedImageDecodesWithSizeAndColours() throws Exception {
        // Sizes not divisible by 8, 37 by 21 and 300 by 7, leave partial blocks on the right and
        // bottom edges.
        assertEncodes(37, 21);
        assertEncodes(300, 7);
    }

    /** Gradients plus a blue wave, so that both DC and AC coefficients matter. */
    private static void assertEncodes(int width, int height) throws Exception {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red runs from 0 at x = 0 to 255 at the last column, and green likewise down the
                // rows; a width or height of 1 would divide by zero.
                int r = x * 255 / (width - 1);
                int g = y * 255 / (height - 1);
                // Blue stays within 28 to 228, since the sine lies in -1 to 1.
                int b = 128 + (int) (100 * Math.sin((x + 2 * y) / 5.0));
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Image image = Image.createRGBImage(argb, width, height, false);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegEncoder(image, 80, out).encode();
        // A reader is used rather than ImageIO.read so that the image metadata can be queried.
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        BufferedImage decoded = reader.read(0);
        // The COM segment's length counts its own two length bytes.
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0");
        assertEquals("JpegEncoder", ((IIOMetadataNode) tree.getElementsByTagName("com").item(0)).getAttribute("comment"));

        String size = width + "x" + height;
        assertEquals(size + " width", width, decoded.getWidth());
        assertEquals(size + " height", height, decoded.getHeight());
        long error = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int expected = argb[y * width + x];
                int actual = decoded.getRGB(x, y);
                // Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored.
                for (int shift = 0; shift < 24; shift += 8) {
                    error += Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
                }
            }
        }
        // The mean absolute difference over three channels of every pixel, in levels of 0 to 255,
        // must stay under 5.
        double meanError = (double) error / (3 * width * height);
        assertTrue(size + " mean error " + meanError, meanError < 5.0);
    }
}
