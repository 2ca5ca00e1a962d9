/*
 * Encodes images with ImageIO, decodes them with JpegDecoder and ImageToolkit.decoder, and
 * compares sizes and pixels with ImageIO's own decode of the same bytes.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JpegDecoderTest {

    @Test
    public void builtInDecoderMatchesAReferenceDecodeWithTheShippedTables() throws Exception {
        BufferedImage source = new BufferedImage(37, 29, BufferedImage.TYPE_INT_RGB);
        // Red x*7 reaches 252, green y*8 224 and blue (x+y)*3 192, so no channel passes 255 into
        // its neighbour.
        for (int y = 0; y < 29; y++)
            for (int x = 0; x < 37; x++)
                source.setRGB(x, y, (x * 7 << 16) | (y * 8 << 8) | ((x + y) * 3));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(source, "jpg", out);
        byte[] data = out.toByteArray();
        BufferedImage reference = ImageIO.read(new ByteArrayInputStream(data));

        // With the last argument true the result packs width into the high 16 bits and height into
        // the low: 37 << 16 | 29 is 2424861.
        assertEquals(37 << 16 | 29, new JpegDecoder().decode(data, 0, data.length, 0, true));
        JpegDecoder decoder = new JpegDecoder();
        // With false it returns 0 and fills decoder.pixels row by row.
        assertEquals(0, decoder.decode(data, 0, data.length, 0, false));
        long error = 0;
        for (int y = 0; y < 29; y++)
            for (int x = 0; x < 37; x++)
                for (int shift = 0; shift < 24; shift += 8)
                    error += Math.abs((reference.getRGB(x, y) >> shift & 255) - (decoder.pixels[y * 37 + x] >> shift & 255));
        // 37*29 pixels times 3 channels is 3219 samples; the bound of 9657 allows a mean error
        // under 3 per sample.
        assertTrue("mean error " + error / (37 * 29 * 3.0), error < 37 * 29 * 3 * 3);
    }

    /**
     * The timeout fails the test if the decode does not end.
     */
    @Test(timeout = 60000)
    public void aCorruptSegmentLengthOrAnEnlargingRatioEndsTheDecode() throws Exception {
        // A start-of-image marker, then an APP0 marker whose length field is 1, too small to cover
        // its own two length bytes.
        byte[] corrupt = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 1, 0, 0 };
        assertEquals(0, new JpegDecoder().decode(corrupt, 0, corrupt.length, 0, false));

        Emulator.start();
        BufferedImage source = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(source, "jpg", out);
        byte[] data = out.toByteArray();
        // With 512 as the ratio the 20 by 10 image comes out at 40 by 20.
        Image2 doubled = ImageToolkit.decoder.decodeScaled(data, 0, data.length, 512, null, true);
        assertEquals(40, doubled.getWidth());
        assertEquals(20, doubled.getHeight());
    }
}
