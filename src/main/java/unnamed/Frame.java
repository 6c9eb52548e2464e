package unnamed;

import javax.microedition.lcdui.Image;

/**
    Frame header values and YCbCr sample rows of the image for JpegEncoder.

    Baseline, 3 components, no subsampling.
*/
final class Frame
{
    /** image height */
    int height;
    /** image width */
    int width;
    /** COM text */
    String name = "JpegEncoder";
    int precision = 8;
    int componentCount = 3;
    int[] componentIds = {1, 2, 3};
    int[] horizontalSampling = {1, 1, 1};
    int[] verticalSampling = {1, 1, 1};
    int[] quantTableIds = {0, 1, 1};
    int[] dcTableIds = {0, 1, 1};
    int[] acTableIds = {0, 1, 1};
    int spectralEnd = 63;
    /** blocks across, per component */
    int[] colCounts;
    /** blocks down, per component */
    int[] rowCounts;
    int rowsPerBatch = 16;
    /** float[rowsPerBatch][blocks across * 8] of Y, Cb and Cr, 0..255 */
    Object[] planes;

    private Image image;
    private int imageWidth;
    private int imageHeight;
    private int[] argb;

    Frame(JpegEncoder encoder, Image image)
    {
        this.image = image;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        this.height = this.imageHeight;
        this.width = this.imageWidth;

        int blocksAcross = (this.imageWidth + 7) / 8;
        int blocksDown = (this.imageHeight + 7) / 8;
        this.colCounts = new int[]{blocksAcross, blocksAcross, blocksAcross};
        this.rowCounts = new int[]{blocksDown, blocksDown, blocksDown};

        this.planes = new Object[this.componentCount];
        for (int c = 0; c < this.componentCount; ++c)
        {
            this.planes[c] = new float[this.rowsPerBatch][blocksAcross * 8];
        }
        this.argb = new int[this.imageWidth * this.rowsPerBatch];
    }

    /**
        Fills planes with image rows firstRow .. firstRow + rowsPerBatch - 1.
        Rows and columns outside the image repeat the last row and column.
    */
    void loadRows(int firstRow)
    {
        int rows = Math.min(this.rowsPerBatch, this.imageHeight - firstRow);
        this.image.getRGB(this.argb, 0, this.imageWidth, 0, firstRow, this.imageWidth, rows);

        float[][] yPlane = (float[][]) this.planes[0];
        float[][] cbPlane = (float[][]) this.planes[1];
        float[][] crPlane = (float[][]) this.planes[2];
        int paddedWidth = yPlane[0].length;

        for (int y = 0; y < this.rowsPerBatch; ++y)
        {
            int rowStart = Math.min(y, rows - 1) * this.imageWidth;

            for (int x = 0; x < paddedWidth; ++x)
            {
                int pixel = this.argb[rowStart + Math.min(x, this.imageWidth - 1)];
                float r = (pixel >> 16) & 0xFF;
                float g = (pixel >> 8) & 0xFF;
                float b = pixel & 0xFF;
                yPlane[y][x] = 0.299f * r + 0.587f * g + 0.114f * b;
                cbPlane[y][x] = -0.16874f * r - 0.33126f * g + 0.5f * b + 128f;
                crPlane[y][x] = 0.5f * r - 0.41869f * g - 0.08131f * b + 128f;
            }
        }
    }
}
