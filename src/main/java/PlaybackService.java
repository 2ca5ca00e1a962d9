/*
 * Singleton that keeps one ResourceReader open and decodes incoming binary messages. refresh()
 * reopens the reader when it is missing or closed, request() opens a reply reader carrying an id,
 * status, type and text, and parseMessage() splits a message into a resource id, a text and
 * key/value pairs, then hands them to RequestDispatcher.dispatch.
 */
import java.util.Vector;

public class PlaybackService {

	private static PlaybackService instance = null;
	private ResourceReader reader = null;
	private boolean closing = false;
	private void closeStream() {
		if (reader != null) {
			reader.close();
			reader=null;
		}
	}
	private synchronized void openReader(int id, byte status, byte type, String text) {
		// Argument setup matches initStream, with the reply fields passed on as well.
		Object[] objects = new Object[94];
		int[] values = new int[94];
		values[29] = 4;
		DeviceBase.reset();
		reader = CallbackTarget.openReplyReader(objects, values, 0, id, status, type, text);
	}
	
	private PlaybackService() {
	}

	public void close() {
		closeStream();
	}

	public static PlaybackService getInstance() {
		if (instance == null) {
			instance = new PlaybackService();
		}
		return instance;
	}
	
	public void request(CallbackTarget target,final int id, final byte status, final byte type, final String text) {
		
		if (isAvailable()) {
			openReader(id,status,type,text);
		} else {
			if (target!=null) {
				target.sendReply(id,status,type,text);
			}
		}
	}
	
	private synchronized void initStream() {
		Object[] objects = new Object[94];
		int[] values = new int[94];
		values[29] = 4;
		DeviceBase.reset();
		reader = CallbackTarget.openReader(objects, values, 0);
	}
	
	private boolean isAvailable() {
		return true;
	}

	public void refresh() {
		if (isAvailable()) {
			if (reader == null || reader.isClosed()) {
				// closing is true only while initStream runs, which is what isClosing() reports.
				closing = true;
				initStream();
				closing = false;
			}
		}
	}

	public boolean isClosing() {
		return this.closing;
	}

	/**
	 * Null input is ignored; idx is the start offset. With idx 0 and a text size of 5, the id
	 * fills bytes 0 to 3, the text spans bytes 6 to 10 and the first key size is read at 11.
	 */
	public void parseMessage(CallbackTarget target, byte[] msginfo, int idx) {
		if (msginfo == null){
			return;
		}	
		// layout: [int resource id][u16 size][message], then pairs of
		// [u16 size][key][u16 size][value] ending with an empty pair

		int resourceid,keysize,valuesize,size;
        String key,value,message;
        boolean loop=true;

		resourceid = Utf8Codec.readInt(msginfo,idx);
		idx += 4;
		size = Utf8Codec.readUnsignedShort(msginfo,idx);
		idx += 2;
		message = Utf8Codec.decode(msginfo, idx, idx+size);
		idx += size;
        Vector params = new Vector();
		// Pairs are read only when the text is non-empty; an empty text dispatches an empty params
		// vector.
		if (size>0) {
			while (loop) {
				keysize = Utf8Codec.readUnsignedShort(msginfo,idx);
				idx += 2;
				key = Utf8Codec.decode(msginfo,idx,idx+keysize);
				idx += keysize;
				valuesize = Utf8Codec.readUnsignedShort(msginfo,idx);
				idx += 2;
				value = Utf8Codec.decode(msginfo,idx,idx+valuesize);
				idx += valuesize;
				// A pair with both sizes 0 ends the list and is not stored, so params alternates
				// key, value.
				if (keysize==0 && valuesize==0) {
					loop = false;
				} else {
					params.addElement(key);
					params.addElement(value);
				}
			
			}
		}

        RequestDispatcher.dispatch(target,resourceid,message,params);
		
	}

}
