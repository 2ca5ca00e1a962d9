/*
 * Wraps an InputStream with a fixed-size byte array. read() refills the whole array when it is
 * drained. The bulk read lets read() do any refill, then copies only what is already buffered, so
 * one bulk call never refills twice.
 */
import java.io.IOException;
import java.io.InputStream;

class BufferedByteStream extends InputStream { 
    private InputStream inputStream; 
    private byte[] buffer; 
    private int pos, count; 
     
    public BufferedByteStream(InputStream in, int size) { 
        inputStream = in; 
        buffer = new byte[size]; 
    } 
    
    public int read() throws IOException { 
        if (pos == count) { 
            count = inputStream.read(buffer);
            // At end of stream both indexes go back to 0, so a later call asks the source again.
            if (count < 0) {
                count = pos = 0;
                return -1;
            }
            pos = 0; 
        } 
        return buffer[pos++] & 0xFF; 
    } 
     
    public int read(byte b[], int off, int len) throws IOException { 
        if (b == null) 
            throw new NullPointerException(); 
        if ((off < 0) || (len < 0) || (off + len > b.length)) 
            throw new IndexOutOfBoundsException(); 
        if (len == 0) 
            return 0;

	    int i = 0;
	    if (pos == count) {
	        int ret = read(); 
	        if (ret < 0)
	            return -1; 
	        else {
	            b[off++] = (byte)ret;
	            len--;
	            i = 1;
	        }
	    }

	    // j is 0 when read() refilled just one byte, so that call returns 1.
	    int j = Math.min((count - pos), len);
	    if (j > 0) {
	    	System.arraycopy(buffer, pos, b, off, j);
	    	pos += j;
	    }
	    
	    return (i + j);
    }
}
