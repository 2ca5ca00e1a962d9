import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from a byte range, picking the decoder from the leading bytes: WebP when the
 * device supports it, three built-in pixel formats, the native decoder, or JpegDecoder for
 * everything else. Subclasses supply image creation and native decoding.
 */
public abstract class ImageDecoder
{
    // Checks for a RIFF....WEBP header
    public boolean isWebp(byte[] data, int offset, int length)
    {
        // If buffer is smaller than 20 bytes, return false
        if (length < 20)
            return false;

        // check header
        if (!(data[offset] == 0x52 && data[offset + 1] == 0x49 && data[offset + 2] == 0x46 && data[offset + 3] == 0x46 && data[offset + 8] == 0x57 && data[offset + 9] == 0x45
                && data[offset + 10] == 0x42 && data[offset + 11] == 0x50))
            return false;

        // Only bytes 0-3 and 8-11 are compared; bytes 4-7 are not checked.
        return true;
    }

    /**
     * offset and length select the data. width and height are the wanted size, or -1. ratio is a
     * scale in 1/256 units: 256 means natural size and -1 means fit to width by height. The decoded
     * image goes to unscaled[0] before it is scaled. Returns null
     * on unreadable input or cancellation.
     */
    private Image2 decode(byte data[], int offset, int length, int width, int height, int ratio, Image2 unscaled[], boolean flag) throws IOException
    {
        // Callers pass -1 for unused size arguments, so only an explicit zero is rejected here.
        if (width == 0 || height == 0 || ratio == 0)
            return null;

        // prepare data array to be decoded
        if (DeviceBase.copyInputBuffers && offset != 0)
        {
            // After this copy the data starts at index 0, so offset is reset and every later index
            // stays relative to offset.
            byte copy[] = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            data = copy;
            offset = 0;
        }

        // if webp support exists and is necessary
        Image2 image = null;
        // Without WebP support, WebP data falls through to the first-byte checks below.
        if (DeviceBase.webpSupported && isWebp(data, offset, length))
        {
            // The base createWebpDecoder returns null, so subclasses must override it whenever
            // DeviceBase.webpSupported is set.
            WebpDecoder webpDecoder = createWebpDecoder();
            if (webpDecoder.probe(data, offset, length) == false)
                return null;

            final int w = webpDecoder.getWidth();
            final int h = webpDecoder.getHeight();
            final int[] px = webpDecoder.getPixels();
            final boolean hasAlpha = webpDecoder.hasAlpha();

            // ratio 256 keeps the natural size. Any other non-negative ratio scales the height by
            // ratio/256, rounded up. With ratio -1 the requested width and height are kept.
            if (ratio == 256)
            {
                height = h;
                width = w;
            }
            else if (ratio >= 0)
            {
                // Rounded-up h*ratio/256, e.g. h=101, ratio=128: (3309568+65535)>>16 = 51.
                height = h * ratio * 256 + 0xffff >> 16;
                // Width follows the aspect ratio and is at least 1, e.g. w=200, h=101, height=51 gives
                // 100.
                width = Math.max(1, w * height / h);
            }

            // An exact size match skips scaling.
            if (h == height && w == width)
            {
                image = createImage(px, w, h, hasAlpha, flag);
            }
            else
            {
                // check if the platform was stopped/cancelled
                if (AppServices.platform.isCancelled())
                    return null;

                // scale the image
                int hasBorder = 0;
                // This value is passed as the filter. Enlarging either axis selects bilinear, and
                // scaleWithBorders treats 2 like 1. Shrinking only uses nearest neighbour.
                if (height > h || width > w)
                    hasBorder = (hasAlpha ? 2 : 1);

                image = createScaledImage(px, w, h, width, height, hasBorder, hasAlpha);
            }
        }
        else if (data[offset] == 82 || data[offset] == 67 || data[offset] == 88)
        {
            // Built-in formats: a marker byte, size bytes, then pixels. The pixels start at offset+3,
            // or at offset+4 for the marker with 11-bit sizes.
            int w;
            int h;
            // The header reads up to offset+3.
            if (length < 4)
                return null;
            if (data[offset] == 88)
            {
                // Two 11-bit sizes packed over three bytes, e.g. bytes 0x01 0x40 0x10 give w=10,
                // h=4. The first byte is signed, so values of 0x80 and above give a negative width
                // that is rejected below.
                w = (data[offset + 1] << 3) | ((data[offset + 2] & 0xFF) >>> 5);
                h = ((data[offset + 2] & 0x1F) << 6) | ((data[offset + 3] & 0xFF) >>> 2);
            }
            else
            {
                // One signed byte each, so only 1 to 127 pass the check below.
                w = data[offset + 1];
                h = data[offset + 2];
            }
            if (w <= 0 || h <= 0)
                return null;
            // Uncompressed data needs 4 bytes per pixel after the 3-byte header, e.g. a 2x2 image
            // needs length >= 19.
            if (data[offset] == 82 && (length - 3) / 4 < w * h)
                return null;
            int px[] = new int[w * h];
            int x, y;
            if (data[offset] == 82)
            {
                x = offset + 3;
                for (y = 0; y < w * h; y++)
                {
                    // Four bytes in order form one pixel, with the first byte in bits 24-31.
                    px[y] = ((data[x] & 0xFF) << 24) + ((data[x + 1] & 0xFF) << 16) + ((data[x + 2] & 0xFF) << 8) + (data[x + 3] & 0xFF);
                    x += 4;
                }

            }
            else if (data[offset] == 67)
            {
                // Two bytes per pixel, inflated into a fresh buffer. Any bytes the stream does not
                // write remain zero.
                byte rgba[] = new byte[w * h * 2];
                ByteStream inflater = AppServices.platform.newByteStream();
                inflater.setOutput(rgba);
                inflater.setInput(data, offset + 3, length - 3);
                inflater.read(null, 0, rgba.length);
                inflater.close();
                for (x = 0; x < w * h * 2; x++)
                {
                    // Each 4-bit value is widened by repeating it, e.g. 0xA becomes 0xAA.
                    int r1 = (((rgba[x] & 0xF0) >>> 4) | (rgba[x] & 0xF0));
                    int g1 = (((rgba[x] & 0x0F) << 4) | (rgba[x] & 0x0F));
                    x++;
                    int b1 = (((rgba[x] & 0xF0) >>> 4) | (rgba[x] & 0xF0));
                    int a1 = (((rgba[x] & 0x0F) << 4) | (rgba[x] & 0x0F));
                    // x was advanced once inside the loop, so x>>1 is the pixel index.
                    px[x >> 1] = (r1 << 24) + (g1 << 16) + (b1 << 8) + a1;
                }

            }
            else
            {
                // Three bytes per pixel, inflated from the data after the 4-byte header.
                byte rgb[] = new byte[w * h * 3];
                ByteStream inflater = AppServices.platform.newByteStream();
                inflater.setOutput(rgb);
                inflater.setInput(data, offset + 4, length - 4);
                inflater.read(null, 0, rgb.length);
                inflater.close();

                // device with optimized RGB unpack
                if (DeviceBase.fastRgbUnpack)
                {
                    // The base unpackRgb does nothing, so px stays all zero unless a subclass that
                    // enables fastRgbUnpack overrides it.
                    unpackRgb(rgb, px, w * h);
                }
                // otherwise use the default one: four 6-bit channels packed in three bytes
                else
                {
                    // Each 6-bit value sits in the top six bits of a byte. v | v>>6 fills the low
                    // two bits, e.g. 0xFC becomes 0xFF.
                    for (x = 0; x < w * h * 3; x++)
                    {
                        int r2 = rgb[x] & 0xFC;
                        int g2 = (rgb[x] << 6) & 0xF0;
                        x++;
                        g2 |= (rgb[x] >> 2) & 0x3C;
                        int b2 = (rgb[x] << 4) & 0xF0;
                        x++;
                        b2 |= (rgb[x] >> 4) & 0xC;
                        int a2 = (rgb[x] & 0x3F) << 2;
                        // After two increments x = 3p+2, so x/3 is pixel p.
                        px[x / 3] = ((r2 | r2 >> 6) << 24) + ((g2 | g2 >> 6) << 16) + ((b2 | b2 >> 6) << 8) + (a2 | a2 >> 6);
                    }
                }
            }

            // Built-in formats ignore width, height and ratio and are always created with alpha.
            image = createImage(px, w, h, true, flag);
        }
        else if (DeviceBase.useNativeDecoder || data[offset] == (byte) 137)
        {
            if (data[offset] == (byte) 137)
            {
            }

            // Taken for all remaining data when DeviceBase.useNativeDecoder is set, otherwise only for
            // that first-byte value. hasAlpha is passed as the filter, as in the WebP branch.
            int hasAlpha = 0;

            // use native decoder
            Image2 inputImage = decodeNative(data, offset, length, flag);

            // check if we are calculating a scale ratio
            if (ratio == 256)
            {
                // Same size rules as the WebP branch.
                height = inputImage.getHeight();
                width = inputImage.getWidth();
            }
            else if (ratio >= 0)
            {
                height = inputImage.getHeight() * ratio * 256 + 0xffff >> 16;
                width = Math.max(1, inputImage.getWidth() * height / inputImage.getHeight());
            }

            // rescale if the decoded size differs from the wanted one
            if (inputImage.getHeight() != height || inputImage.getWidth() != width)
            {
                // save decoded data
                if (unscaled != null)
                    unscaled[0] = inputImage;

                // check if scaling isn't already cancelled
                if (AppServices.platform.isCancelled())
                    return null;

                // use internal rescaler taking into consideration source alpha
                if (width > inputImage.getWidth() || height > inputImage.getHeight())
                    hasAlpha = (inputImage.transparent ? 2 : 1);

                // call the custom rescaler
                image = inputImage.transform(0, 0, inputImage.getWidth(), inputImage.getHeight(), width, height, 0, 0, 0, 0, hasAlpha, inputImage.transparent);
            }
            // we already have the expected dimensions
            else
            {
                // No copy is made; the decoded image itself is returned.
                image = inputImage;
            }
        }
        else
        {
            // Load image with custom decoder:
            int xsize = 0;
            // JpegDecoder path.
            int ysize = 0;

            // first calculate scaled image size
            if (ratio == -1)
            {
                // Fit-to-size: probe the full size, then pick a ratio that covers width and height
                // without enlarging, e.g. 800x600 into 200x100 gives xscale 64, yscale 42, ratio
                // 64.
                int[] phints = new int[3];
                DeviceBase.probe(data, offset, length, 256, phints);
                xsize = DeviceBase.probeWidth();
                ysize = DeviceBase.probeHeight();

                ///////////////////////////////
                // IMAGE SIZE HAS FAILED
                ///////////////////////////////
                if (xsize <= 0 || ysize <= 0)
                    return null;

                //////////////////////////////
                // CALCULATE THE BEST SIZE
                //////////////////////////////
                int xscale = Math.min(256, 256 * width / xsize);
                int yscale = Math.min(256, 256 * height / ysize);
                ratio = Math.max(xscale, yscale);
            }

            // then decode regular baseline image
            JpegDecoder decoder = new JpegDecoder();
            if (ratio == 256)
            {
                // Full-size decode. The result is enlarged only when smaller than width by height; a
                // larger image is kept at natural size. A nonzero error leaves image null.
                int err = decoder.decode(data, offset, length, 0, false);
                if (err == 0 && decoder.outWidth != 0 && decoder.height != 0)
                {
                    if (decoder.outWidth < width || decoder.height < height)
                        image = createScaledImage(decoder.pixels, decoder.outWidth, decoder.height, width, height, 1, false);
                    else
                        image = createImage(decoder.pixels, decoder.outWidth, decoder.height, false, flag);
                }
            }
            // decode at a reduced scale
            else
            {
                ///////////////////////////////////
                // CHECK IF THE PROCESS WAS CANCELLED
                ///////////////////////////////////
                if (AppServices.platform.isCancelled())
                    return null;

                ///////////////////////////////////
                // WE NEED A PARTIAL SIZE TO SCALE
                // (width in the high, height in the low 16 bits)
                ///////////////////////////////////
                int dims = decoder.decode(data, offset, length, 0, true);
                // Width in the high 16 bits, height in the low, e.g. 0x03200258 gives 800x600.
                int tmpXsize = (dims & ~0xffff) >> 16;
                int tmpYsize = dims & 0xffff;

                ///////////////////////////////////
                // PICK THE DECODER SCALE SHIFT
                // CLOSEST TO THE WANTED RATIO
                ///////////////////////////////////
                int scale = 3;
                // Picks the power-of-two reduction 1/2^scale, at most 1/8, that stays larger than
                // ratio/256, e.g. ratio 64 or 100 gives scale 1, meaning half size. For a ratio
                // below 32, scale stays 3; from 256 up it is 0, the full size.
                while (scale > 0 && 256 >> scale <= ratio)
                    scale--;
                // The reduced decode would have a zero-sized side.
                if ((tmpXsize >> scale) == 0 || (tmpYsize >> scale) == 0)
                    return null;

                ///////////////////////////////////
                // DECODE AT THE REDUCED SCALE
                ///////////////////////////////////
                int err = decoder.decode(data, offset, length, scale, false);
                if (err != 0)
                    return null;

                ///////////////////////////////////
                // FINAL SCALE
                ///////////////////////////////////
                if (width == -1 || height == -1)
                {
                    // Only decodeScaled leaves the width and height -1. The target is computed from the full
                    // size, not the reduced decode, e.g. 800x600 at ratio 100 gives 313x235.
                    height = tmpYsize * ratio * 256 + 0xffff >> 16;
                    width = tmpXsize * ratio * 256 + 0xffff >> 16;
                }

                // Bilinear only when enlarging an axis.
                int filter = 0;
                if (decoder.outWidth < width || decoder.height < height)
                    filter = 1;
                image = createScaledImage(decoder.pixels, decoder.outWidth, decoder.height, width, height, filter, false);
            }
        }

        // CHECK THAT THE IMAGE DOES NOT HAVE ZERO HEIGHT
        if (image != null && image.getHeight() == 0)
            throw new OutOfMemoryError("");

        // return image
        return image;
    }

    /**
     * Converts count pixels of three bytes each into pixels, with the same layout as the loop in
     * decode. The base version leaves pixels untouched.
     */
    protected void unpackRgb(byte[] rgb, int[] pixels, int count)
    {
        // default empty implementation
    }

    public abstract Image2 decodeStream(InputStream inputStream, boolean flag);

    /**
     * Required override when DeviceBase.webpSupported is set.
     */
    protected WebpDecoder createWebpDecoder()
    {
        // default empty implementation
        return null;
    }

    protected abstract Image2 decodeNative(byte[] data, int offset, int length, boolean flag);

    public abstract Image2 createImage(int[] argb, int width, int height, boolean processAlpha, boolean flag);

    public abstract Image2 createImage(int width, int height);

    /**
     * All borders are zero, so only one region is scaled. The width is recovered from the array
     * length, which also covers a negative dstWidth. The image is always created with alpha and
     * with the second flag true.
     */
    public Image2 createScaledImage(int[] pixels, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int filter, boolean hasAlpha)
    {
        // do scaling
        final int[] scaledArray = scaleWithBorders(pixels, srcWidth, srcHeight, dstWidth, dstHeight, 0, 0, 0, 0, filter, hasAlpha);

        // creating image
        return createImage(scaledArray, scaledArray.length / dstHeight, dstHeight, true, true);
    }

    /**
     * Natural size, ratio 256.
     */
    public Image2 decodeBytes(byte[] data, int offset, int length, boolean flag) throws IOException
    {
        return decodeScaled(data, offset, length, 256, null, flag);
    }

    /**
     * ratio is in 1/256 units, e.g. 128 gives half size, rounded up.
     */
    public Image2 decodeScaled(byte[] data, int offset, int length, int ratio, Image2 unscaled[], boolean flag) throws IOException
    {
        return decode(data, offset, length, -1, -1, ratio, unscaled, flag);
    }

    /**
     * WebP and native results are scaled to exactly width by height, and built-in formats ignore the size.
     */
    public Image2 decodeSized(byte[] data, int offset, int length, int width, int height, Image2 unscaled[], boolean flag) throws IOException
    {
        return decode(data, offset, length, width, height, -1, unscaled, flag);
    }

    ////////////////////////////////////////////////////////////////////
    //
    //      Image filters
    //
    ////////////////////////////////////////////////////////////////////

    public int[] scaleWithBorders(int[] srcArray, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int x0, int y0, int x1, int y1, int filter, boolean hasAlpha)
    {
        // derive the width from the aspect ratio
        if (dstWidth < 0)
            dstWidth = Math.max(1, srcWidth * dstHeight / srcHeight);

        // Filter 2 is treated like 1. A negative dstWidth is derived from the aspect ratio, e.g.
        // 200x100 scaled to height 50 gives 100.
        if (filter == 2)
            filter = 1;

        // scale the center column (top, middle, bottom)
        int[] dstArray = new int[dstWidth * dstHeight];
        // Nine regions. Corners are copied unscaled, the side strips scale only in height, and the
        // top and bottom strips only in width. dst must be at least x0+x1 wide and y0+y1 tall.
        scaleRegion(srcArray, x0, 0, srcWidth - x0 - x1, y0, srcWidth, dstArray, x0, 0, dstWidth - x0 - x1, y0, dstWidth, filter, hasAlpha);
        scaleRegion(srcArray, x0, y0, srcWidth - x0 - x1, srcHeight - y0 - y1, srcWidth, dstArray, x0, y0, dstWidth - x0 - x1, dstHeight - y0 - y1, dstWidth, filter, hasAlpha);
        scaleRegion(srcArray, x0, srcHeight - y1, srcWidth - x0 - x1, y1, srcWidth, dstArray, x0, dstHeight - y1, dstWidth - x0 - x1, y1, dstWidth, filter, hasAlpha);

        // scale the left and right sides
        scaleRegion(srcArray, 0, y0, x0, srcHeight - y0 - y1, srcWidth, dstArray, 0, y0, x0, dstHeight - y0 - y1, dstWidth, filter, hasAlpha);
        scaleRegion(srcArray, srcWidth - x1, y0, x1, srcHeight - y0 - y1, srcWidth, dstArray, dstWidth - x1, y0, x1, dstHeight - y0 - y1, dstWidth, filter, hasAlpha);

        // copy the corners
        copyRegion(srcArray, 0, 0, srcWidth, dstArray, 0, 0, dstWidth, x0, y0);
        copyRegion(srcArray, 0, srcHeight - y1, srcWidth, dstArray, 0, dstHeight - y1, dstWidth, x0, y1);
        copyRegion(srcArray, srcWidth - x1, 0, srcWidth, dstArray, dstWidth - x1, 0, dstWidth, x1, y0);
        copyRegion(srcArray, srcWidth - x1, srcHeight - y1, srcWidth, dstArray, dstWidth - x1, dstHeight - y1, dstWidth, x1, y1);

        // return the filtered array
        return dstArray;
    }

    // Copy a region between arrays
    protected void copyRegion(int[] src, int sx, int sy, int sw, int[] dst, int dx, int dy, int dw, int width, int height)
    {
        // A zero height already copies nothing.
        if (width == 0)
            return;
        for (int i = 0; i < height; i++)
            System.arraycopy(src, sx + (sy + i) * sw, dst, dx + (dy + i) * dw, width);
    }

    /**
     * sRun and dRun are the row strides of the source and destination arrays.
     */
    protected void scaleRegion(int[] srcArray, int sx, int sy, int sw, int sh, int sRun, int[] dstArray, int dx, int dy, int dw, int dh, int dRun, int filter, boolean hasAlpha)
    {
        // if the region is not valid, don't do
        if (sw == 0 || sh == 0 || dw == 0 || dh == 0)
            return;

        // we don't need to scale if we don't need to
        if (sw == dw && sh == dh)
        {
            copyRegion(srcArray, sx, sy, sRun, dstArray, dx, dy, dRun, sw, sh);
            return;
        }

        ////////////////////////////////////////////////////////////
        // SO WE NEED TO CONVERT THE PIXEL MATRIX RATIO
        ////////////////////////////////////////////////////////////
        // lets optimize this with integer math
        int x0 = sx + sy * sRun;
        // Linear start indexes of the two regions.
        int xp0 = dx + dy * dRun;

        ////////////////////////////////////////////////////////////
        // TWO SOURCE ROWS OF EQUAL WIDTH:
        // INTERPOLATE EACH COLUMN VERTICALLY
        ////////////////////////////////////////////////////////////
        if (sh == 2 && dh >= 2 && sw == dw)
        {
            // With two rows of equal width, each channel moves to bits 16-23 so the per-row step
            // keeps 16 fractional bits. col carries bits 24-31, colAlpha 16-23, colBlur 8-15,
            // colBlurAlpha 0-7. The first row equals col1, and the guard dh >= 2 keeps the divisor
            // nonzero. For example, 0 to 255 over dh=3 gives 0x00, 0x7f, 0xff.
            for (int dx1 = x0, dxp = xp0; dx1 < x0 + sw; dx1++, dxp++)
            {
                int col1 = srcArray[dx1];
                int col2 = srcArray[dx1 + sRun];

                int col = (col1 >> 8) & 0xff0000;
                int colAlpha = (col1) & 0xff0000;
                int colBlur = (col1 << 8) & 0xff0000;
                int colBlurAlpha = (col1 << 16) & 0xff0000;

                // per channel step per destination pixel
                int absR = (((col2 >> 8) & 0xff0000) - col) / (dh - 1);
                int absG = (((col2) & 0xff0000) - colAlpha) / (dh - 1);
                int absB = (((col2 << 8) & 0xff0000) - colBlur) / (dh - 1);
                int absA = (((col2 << 16) & 0xff0000) - colBlurAlpha) / (dh - 1);

                for (int dy1 = 0, dyp = dxp; dy1 < dh; dy1++, dyp += dRun)
                {
                    // The masks and the shift drop the fraction bits. hasAlpha is not applied on
                    // this path.
                    dstArray[dyp] = (col & 0xff0000) << 8 | colAlpha & 0xff0000 | (colBlur & 0xff0000) >> 8 | colBlurAlpha >> 16;

                    // incremental sum by average
                    col += absR;
                    colAlpha += absG;
                    colBlur += absB;
                    colBlurAlpha += absA;
                }
            }
            return;
        }

        // we increment each pixel as integer math
        // this step fits this image in the destination
        int xf = sw * 0x100 / dw;
        // Source pixels per destination pixel in 8.8 fixed point, e.g. 300 to 100 gives 0x300,
        // over the 0x200 limit, so filtering is turned off.
        int yf = sh * 0x100 / dh;

        // no filtering when shrinking beyond half size
        if (xf > 0x200 || yf > 0x200)
            filter = 0;

        // last valid source index
        sw--;
        // sw and sh now hold the last source index.
        sh--;

        // fix special range cases
        if (sw == 0 || sh == 0 || dw == 1 || dh == 1)
            filter = 0;

        // bilinear or nearest neighbour
        if (filter == 1)
        {
            // A single source or destination row or column also turns filtering off, which keeps
            // dw-1 and dh-1 nonzero below. Bilinear maps the first and last destination pixels
            // onto the first and last source pixels: pos = last*index/(count-1) in 8.8, e.g. last
            // 3, dw 7, x1 2 gives 1.0.
            for (int y1 = 0; y1 < dh; y1++)
            {
                // fixed 8.8 resolution
                int xpos, ypos;
                ypos = (sh * y1 << 8) / (dh - 1);
                int y2 = ypos & 0xff;
                ypos = ypos >>> 8;

                for (int x1 = 0; x1 < dw; x1++)
                {
                    xpos = (sw * x1 << 8) / (dw - 1);
                    int x2 = xpos & 0xff;
                    xpos = xpos >>> 8;

                    // linear interpolation
                    int xp1 = x0 + xpos;
                    int xfp = xp0 + x1;
                    // The neighbour is clamped, so the last column and row sample the same pixel
                    // twice. The offsets below are 0 or 1.
                    int xf2 = Math.min(1 + xpos, sw);

                    xp1 += sRun * ypos;
                    xfp += dRun * y1;

                    // increase sample
                    int yp1 = Math.min(1 + ypos, sh);

                    // The four weights sum to 65536, so each channel total fits in an int and
                    // >>>16 returns 8 bits.
                    int rgba1 = srcArray[xp1];
                    int rgba2 = srcArray[xp1 + xf2 - xpos];
                    int rgba3 = srcArray[xp1 + sRun * (yp1 - ypos)];
                    int rgba4 = srcArray[xp1 + sRun * (yp1 - ypos) + xf2 - xpos];

                    // interpolate 8.16
                    int gray1 = (rgba1 >>> 24) * (0x100 - x2) * (0x100 - y2);
                    gray1 += (rgba2 >>> 24) * x2 * (0x100 - y2);
                    gray1 += (rgba3 >>> 24) * (0x100 - x2) * y2;
                    gray1 += (rgba4 >>> 24) * x2 * y2;
                    gray1 = (gray1 >>> 16) << 24;

                    int gray2 = ((rgba1 >> 16) & 0xff) * (0x100 - x2) * (0x100 - y2);
                    gray2 += ((rgba2 >> 16) & 0xff) * x2 * (0x100 - y2);
                    gray2 += ((rgba3 >> 16) & 0xff) * (0x100 - x2) * y2;
                    gray2 += ((rgba4 >> 16) & 0xff) * x2 * y2;
                    gray2 = (gray2 >>> 16) << 16;

                    int gray3 = ((rgba1 >> 8) & 0xff) * (0x100 - x2) * (0x100 - y2);
                    gray3 += ((rgba2 >> 8) & 0xff) * x2 * (0x100 - y2);
                    gray3 +=((rgba3 >> 8) & 0xff) * (0x100 - x2) * y2;
                    gray3 += ((rgba4 >> 8) & 0xff) * x2 * y2;
                    gray3 = (gray3 >>> 16) << 8;

                    int gray4 = ((rgba1) & 0xff) * (0x100 - x2) * (0x100 - y2);
                    gray4 += ((rgba2) & 0xff) * x2 * (0x100 - y2);
                    gray4 += ((rgba3) & 0xff) * (0x100 - x2) * y2;
                    gray4 += ((rgba4) & 0xff) * x2 * y2;
                    gray4 = (gray4 >>> 16);

                    dstArray[xfp] = gray1 + gray2 + gray3 + gray4;
                    // Opaque output sets bits 24-31 to 0xff.
                    if (!hasAlpha)
                        dstArray[xfp] |= (0xff << 24);
                }
            }
        }
        else
            for (int y1 = 0; y1 < dh; y1++)
            {
                // Nearest neighbour: floor(y1*yf/256), clamped to the last row.
                int ypos = Math.min((y1 * yf) >>> 8, sh);
                for (int x1 = 0; x1 < dw; x1++)
                {
                    int xpos = Math.min((x1 * xf) >>> 8, sw);
                    int xp1 = x0 + xpos;
                    int xfp = xp0 + x1;

                    xp1 += sRun * ypos;
                    xfp += dRun * y1;

                    dstArray[xfp] = srcArray[xp1];
                    if (!hasAlpha)
                        dstArray[xfp] |= (0xff << 24);
                }
            }
    }
}
