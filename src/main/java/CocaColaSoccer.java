import java.io.DataInputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the penalty game, drawing a custom loading screen and reading four power-up image
 * pairs from one resource file.
 */
public class CocaColaSoccer extends BaseCanvas {


    private int offsetX;


    private int offsetY;


    /**
	 * Current column of the loading strip
	 */
    private int index;


    public CocaColaSoccer()
    {
        // Passes the game instance together with a two-colour palette of white and black.
        super(new
            PenaltyShootout(), true, false, new int[] {
            0x00FFFFFF,
            0x00000000, });

        bgColor = 0x00FFFFFF;
        frameColor = 0x00707070;
        // Game field scale
        scale = 1 ;

    }

    /**
     *  Load images
     */
    final public void loadImages(Gauge loadingGauge)
    {
        // Any read or decode failure is swallowed, leaving the remaining power-up images null;
        // callers must tolerate missing entries.
        try
        {
            // Init image array
            ((PenaltyShootout)game).powerUpImages = new Image[4][2];

            firstFrames = new Image[4];

            // Read images
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/pus.mbi"));

            // Read all image pairs
            for (int i = 0 ; i < 4; i++)
            {
                // Read first frame
                byte[] imageBuffer = new byte[dis.readInt()];
                // Each image is stored as a 4-byte length followed by that many PNG bytes; reading
                // a wrong count misaligns every later image.
                for (int j=0; j < imageBuffer.length; j++)
                {
                    imageBuffer[j] = dis.readByte();
                }

                ((PenaltyShootout)game).powerUpImages[i][0] = PenaltyShootout.createPngImage(imageBuffer);
                // Collecting between the decodes frees each temporary byte buffer before the next
                // allocation on small heaps.
                System.gc();

                // Read second frame
                imageBuffer = new byte[dis.readInt()];
                for (int j=0; j < imageBuffer.length; j++)
                {
                    imageBuffer[j] = dis.readByte();
                }
                ((PenaltyShootout)game).powerUpImages[i][1] = PenaltyShootout.createPngImage(imageBuffer);

                // The first frame of each power-up doubles as its first frame in firstFrames, so
                // both arrays share the same Image objects.
                firstFrames[i] = ((PenaltyShootout)game).powerUpImages[i][0];


                // Update progress bar
                loadingGauge.setValue(10 + 2 * i);
                System.gc();
            }
            // Close input stream
            dis.close();

        } catch (Exception e)
        {
        }

    }

    /**
     * Finish loading
     */
    final public void finishLoading(Gauge loadingGauge)
    {
        ((PenaltyShootout)game).layoutMenu();
    }

    /**
     *  Paint progress bar
     * @param g Graphics
     * @param progress Progress
     */
    final public void paintProgress(Graphics g, int progress)
    {
        // Until the loading image exists, the base class draws the default progress bar instead.
        if (((PenaltyShootout)game).loadingImage == null)
        {
            super.paintProgress(g, progress);
            return ;
        }
        // Calculate x offset
        offsetX = (176 - ((PenaltyShootout)game).loadingImage.getWidth()) / 2;
        // Calculate y offset
        offsetY = (208 - ((PenaltyShootout)game).loadingImage.getHeight()) / 2;

        // Set red background color
        g.setColor(0x00FF0000);
        // Fills the whole 176x208 area that the centering offsets assume; anything outside the
        // loading image stays red.
        g.fillRect(0,0, 176, 208);
        // Set black color
        g.setColor(0x00000000);
        // Paint black background
        g.fillRect(offsetX, offsetY, ((PenaltyShootout)game).loadingImage.getWidth(),((PenaltyShootout)game).loadingImage.getHeight());

        // Paint loading strip
        for (index = 0 ; index < (progress * ((PenaltyShootout)game).loadingImage.getWidth() / 100); index++)
        {
            // Check gradient
            if (index / 60 % 2 == 0)
            {
                // Set gradient
                g.setColor(0x00FF - 105 * (index % 60) / 60, 0x00FF - 103 * (index % 60) / 60, 0x00FF - 100 * (index % 60) / 60);
            } else
            {
                // Create invert gradient
                g.setColor(0x00FF - 105 * (60 - index % 60) / 60, 0x00FF - 103 * (60 - index % 60) / 60, 0x00FF - 100 * (60 - index % 60) / 60);
            }

            // Paint strip
            g.drawLine(offsetX + index, offsetY, offsetX + index, offsetY + ((PenaltyShootout)game).loadingImage.getHeight() -1);
        }

        // Paint front image
        g.drawImage(((PenaltyShootout)game).loadingImage, offsetX, offsetY, Graphics.LEFT|Graphics.TOP);
    }
}
