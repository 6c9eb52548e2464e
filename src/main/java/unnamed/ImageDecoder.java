package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
    Decodes an image stream and scales it to a target size.
*/
public final class ImageDecoder
{
    /**
        Decodes the stream and scales the image by nearest neighbour to fit inside
        maxWidth x maxHeight, keeping the aspect ratio. The result goes to handle.

        @param freeRam not used
        @return true when the image is in handle
        @throws IOException if the stream cannot be read or decoded
    */
    public boolean decode(InputStream in, ImageDecoderHandle handle, int maxWidth, int maxHeight, int freeRam)
            throws IOException
    {
        Image image = Image.createImage(in);
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int width = maxHeight * srcWidth / srcHeight;
        int height = maxHeight;

        if (width > maxWidth)
        {
            width = maxWidth;
            height = maxWidth * srcHeight / srcWidth;
        }

        width = Math.max(width, 1);
        height = Math.max(height, 1);

        if (width != srcWidth || height != srcHeight)
        {
            // one source row at a time, so the full-size pixels are never held
            int[] row = new int[srcWidth];
            int[] scaled = new int[width * height];

            for (int y = 0; y < height; ++y)
            {
                image.getRGB(row, 0, srcWidth, 0, y * srcHeight / height, srcWidth, 1);

                for (int x = 0; x < width; ++x)
                {
                    scaled[y * width + x] = row[x * srcWidth / width];
                }
            }

            image = Image.createRGBImage(scaled, width, height, true);
        }

        handle.image = image;
        return true;
    }
}
