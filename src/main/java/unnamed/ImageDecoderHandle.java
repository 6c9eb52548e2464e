package unnamed;

import javax.microedition.lcdui.Image;

/**
    Holds the image decoded by ImageDecoder.
*/
public final class ImageDecoderHandle
{
    Image image;

    /**
        @return the decoded image, null before a successful decode
    */
    public Image getImage()
    {
        return this.image;
    }
}
