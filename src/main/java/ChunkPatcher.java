import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// class for applying the patch to a previous version
public class ChunkPatcher
{
	// transform a byte array into a long with a specified number of bytes
	private final static long readValue(byte[] array, int offset, int length, boolean unsigned)
	{
		long result = 0x00;

		// read value bytes
		for(int i = 0; i < length; i++)
		{
			// Bytes are big-endian: {0x01, 0x02} gives 0x0102, or 258.
			result = result << 8 | (array[offset+i] & 0xFF);
		}

		// not unsigned case?
		if(!unsigned)
		{
			// help for sign expansion
			switch(length)
			{
			case 1:
				return (byte)result;
			case 2:
				return (short)result;
			// 0xFFFFFE becomes -2.
			case 3:
				// sign-extend from 24 bits
				return (result << 40) >> 40;
			case 4:
				return (int)result;
			case 8:
				return result;
			}

			// Signed lengths other than 1 to 4 or 8 yield -1.
			return -1;
		}

		return result;
	}

	// applies a patch file to a previous version
	public static void patch(InputStream input, OutputStream output, RecordList records) throws IOException
	{
		DataInputStream in = new DataInputStream(input);
		DataOutputStream out = new DataOutputStream(output);

		// Counts bytes consumed from the input, not bytes written; it must equal the checksum
		// chunk's length.
		int fileOffset = 0;

		ChecksumChunk checksum = null;

		// buffer
		byte[] buffer = new byte[1024];

		// checksum calculation
		DataBuffer crc = new ChecksumDigest();

		crc.reset();

		Vector elements = records.getItems();

		// Elements must ascend by offset; one below fileOffset copies nothing and applies at the
		// current position.
		for(int i = 0; i < elements.size(); i++)
		{
			Element element = (Element)elements.elementAt(i);

			// filter out checksum chunk
			if(element.getType() == 0)
			{
				// store checksum chunk for later
				checksum = (ChecksumChunk)element;

				// The checksum chunk is kept aside; if several appear, the last one wins.
				continue;
			}

			// read from previous data
			while(fileOffset < element.getOffset())
			{
				int length = element.getOffset() - fileOffset;

				if(length > buffer.length)
					length = buffer.length;

				in.readFully(buffer, 0, length);

				// The digest covers the input, not the output.
				crc.update(buffer, 0, length);

				out.write(buffer, 0, length);

				fileOffset += length;
			}

			// depending on element type
			switch(element.getType())
			{
			case 1: // chunk_xor
			{
				XorChunk xorChunk = (XorChunk)element;

				// read data in buffer sized blocks

				// data index
				int index = 0;

				// limit data source length
				int limit = xorChunk.sourceLength;
				if(limit > xorChunk.targetLength)
					limit = xorChunk.targetLength;

				while(index < limit)
				{
					int length = limit - index;

					if(length > buffer.length)
						length = buffer.length;

					in.readFully(buffer, 0, length);
					crc.update(buffer, 0, length);
					fileOffset += length;

					for(int j = 0; j < length; j++)
					{
						// index continues across blocks, so data stays aligned past the first 1024
						// bytes.
						buffer[j] ^= xorChunk.data[index];

						index++;
					}

					out.write(buffer, 0, length);
				}

				// check target or source length
				// target length is longer than source length
				if(index < xorChunk.targetLength)
				{
					// write rest of data
					out.write(xorChunk.data, index, xorChunk.targetLength - index);
				}
				else
				{
					// skip data in input
					while(index < xorChunk.sourceLength)
					{
						// safety check
						int length = xorChunk.sourceLength - index;

						if(length > buffer.length)
							length = buffer.length;

						// Source bytes past targetLength are hashed and counted but not written.
						in.readFully(buffer, 0, length);
						crc.update(buffer, 0, length);

						index += length;

						fileOffset += length;
					}
				}
			}
			break;
			case 2: // chunk_value
			{
				ValueChunk valueChunk = (ValueChunk)element;

				long value = 0x00;

				// read the specified number of bytes
				in.readFully(buffer, 0, valueChunk.byteCount);

				crc.update(buffer, 0, valueChunk.byteCount);

				fileOffset += valueChunk.byteCount;

				// interpret bytes as value and add addend
				value = readValue(buffer, 0, valueChunk.byteCount, valueChunk.unsigned) + valueChunk.addend;

				// write value with specified bit count to record
				switch(valueChunk.outputWidth)
				{
				// Widths 0 and 5 to 7 write nothing.
				case 1:
					out.writeByte((int)value);
					break;
				case 2:
					out.writeShort((int)value);
					break;
				case 3:
					// Three bytes big-endian: 0x123456 writes 0x12 0x34 then 0x56.
					out.writeShort((int)(value >> 8));
					out.writeByte((int)(value & 0x00000000000000FFL));
					break;
				case 4:
					out.writeInt((int)value);
					break;
				}
			}
			break;
			default:
				// other chunk types are not applied
			}
		}

		// read and copy rest of old file
		int length;
		// Copies whatever remains until read returns -1.
		while((length = in.read(buffer)) >= 0)
		{
			crc.update(buffer, 0, length);

			out.write(buffer, 0, length);

			fileOffset += length;
		}

		// compute checksum
		byte[] digest = crc.digest();

		// compare digest with expected digest
		if(checksum == null || checksum.length != fileOffset)
			throw new IOException();

		if(checksum.checksum.length != digest.length)
			throw new IOException();

		for(int i = 0; i < checksum.checksum.length; i++)
		{
			if(checksum.checksum[i] != digest[i])
				throw new IOException();
		}
	}
}
