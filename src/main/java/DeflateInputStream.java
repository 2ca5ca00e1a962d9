/*
 * Inflates DEFLATE (RFC 1951) data into a circular window that is both the output buffer and the
 * history for back-references. setOutput or setWindowSize must run before reading: it allocates
 * the window and, on first use, fills the static length and distance base tables. read(b, off,
 * len) drives a state machine through block headers, stored blocks, fixed and dynamic Huffman
 * blocks. It stops when len bytes or the end of the window is reached, then copies the new window
 * bytes out. Progress that is cut short is kept in remaining, copyPos and the bit buffer, and
 * resumed on the next call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeflateInputStream extends InputStream implements ByteStream {

	/**
	 * Counts only bytes taken from the array given to setInput, and only since the start of the
	 * latest read(b, off, len) call.
	 */
	public int getBytesRead() {
		return bytesRead;
	}

	public int read() throws IOException {
		// Decodes one byte into the window and returns the byte just written, or -1 at the end.
		if (read(null, 0, 1) <= 0) {
			return -1;
		}
		return window[windowPos - 1] & 255;
	}

	public void setOutput(byte window[]) {
		this.window = window;
		windowSize = window.length;
		// distBase[0] is still 0 only before the first setOutput, so the static tables shared by
		// all instances are filled once. Tracing the formula gives 1, 2, 3, 4, 5, 7, 9, 13, ...
		if (distBase[0] == 0) {
			distBase[0] = 1;
			distBase[1] = 2;
			for (int i = 1; i < 29; i++) {
				distBase[i + 1] = (1 << i / 2) + (1 << (i - 1) / 2) + 1;
			}

			int val = 3;
			for (int i = 0; i < 28; i++) {
				lengthBase[i] = val;
				// The step is 1 for the first eight codes, then doubles every four codes: 3..10,
				// then 11, 13, 15, 17, then 19, 23, ...
				val += i >= 8 ? 1 << (i - 4) / 4 : 1;
			}

			// The formula would give 259 here, but the last length code is fixed at 258 and
			// decodeBlock reads no extra bits for it.
			lengthBase[28] = 258;
		}
	}

	public DeflateInputStream() {
		// Scratch lengths sized for the 288 fixed literal codes, and reused for the 32 distance
		// codes and the 19 code-length codes.
		codeLengths = new byte[288];
	}

	public void setWindowSize(int windowSize) {
		setOutput(new byte[windowSize]);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setCallback(Loader callback) {
		this.callback = callback;
	}

	public void setInput(byte buf[], int start, int length) {
		input = buf;
		inPos = start;
		inEnd = start + length;
	}

	/**
	 * Without dataIn, this spins on callback.waitForInput(true) until inPos < inEnd. The callback
	 * must extend the input, or the call never returns.
	 */
	private int readInputByte() throws IOException {
		if (dataIn != null) {
			return dataIn.readByte();
		}
		// wait until more input has been supplied
		for (; inPos >= inEnd; callback.waitForInput(true)) {
			;
		}
		bytesRead++;
		return input[inPos++] & 255;
	}

	private static final int min(int i, int j) {
		return i >= j ? j : i;
	}

	public void close() {
	}

	public int available() {
		return 0;
	}

	/**
	 * Bits are taken least significant first, and the first bit read becomes bit 0 of the result,
	 * as DEFLATE packs header fields.
	 */
	private final int readBits(int numBits) throws IOException {
		int value = 0;
		for (int bit = 0; bit < numBits; bit++) {
			if (bitCount == 0) {
				bitBuf = readInputByte();
				bitCount = 8;
			}
			value |= (bitBuf & 1) << bit;
			bitBuf >>>= 1;
			bitCount--;
		}

		return value;
	}

	/**
	 * Builds a canonical Huffman decoding tree in a flat array of pairs. tree[n] and tree[n + 1]
	 * are the 0 and 1 children of the node at n. Leaves store the symbol with 0x8000 set, which
	 * makes them negative. Symbols get codes in order of length, then symbol number, and length 0
	 * is skipped. treeCode counts up per symbol and shifts left per length. Each code is walked
	 * from its top bit, and missing inner nodes are allocated two slots at a time from code.
	 */
	private static final void buildTree(byte codeLengths[], int numCodes,
			short tree[]) {
		for (int i = 0; i < tree.length; i++) {
			tree[i] = 0;
		}

		short code = 2;
		int treeCode = 0;
		for (int len = 1; len <= 16; len++) {
			for (short sym = 0; sym < numCodes; sym++) {
				if (codeLengths[sym] != len) {
					continue;
				}
				int branch = 0;
				for (int bitIndex = len - 1; bitIndex >= 0; bitIndex--) {
					// A 1 bit moves to the second slot of the pair.
					if ((treeCode & 1 << bitIndex) != 0) {
						branch++;
					}
					if (bitIndex == 0) {
						break;
					}
					if (tree[branch] == 0) {
						// When no free pair is left, building stops and the tree is left partly
						// filled.
						if (code > tree.length - 2) {
							return;
						}
						tree[branch] = code;
						branch = code;
						code += 2;
					} else {
						branch = tree[branch];
					}
				}

				tree[branch] = (short) (sym | 0x8000);
				treeCode++;
			}

			treeCode <<= 1;
		}

		return;
	}

	/**
	 * Walks the tree one input bit at a time from the root until it reaches a negative leaf entry.
	 */
	private int decodeSymbol(short tree[]) throws IOException {
		short branch = 0;
		while (branch >= 0) {
			if (bitCount == 0) {
				bitBuf = readInputByte();
				bitCount = 8;
			}
			branch = tree[branch + (bitBuf & 1)];
			bitBuf >>>= 1;
			bitCount--;
		}
		// The mask drops the 0x8000 leaf flag, leaving the symbol.
		return branch & 4095;
	}

	/**
	 * Expands the code-length alphabet. 0 to 15 are literal lengths. 16 repeats the previous
	 * length 3 to 6 times. 17 writes 3 to 10 zeros, and 18 writes 11 to 138 zeros.
	 */
	private byte[] readCodeLengths(short tree[], int numCodes)
			throws IOException {
		byte codeLengths[] = new byte[numCodes];
		int index = 0;
		while (index < numCodes) {
			int val = decodeSymbol(tree);
			if (val < 16) {
				codeLengths[index++] = (byte) val;
				continue;
			}
			// Extra bits are 2 for 16 (18 - 14), 3 for 17 and 7 for 18. For 18, readBits(7) + 3 +
			// 8 spans 11 to 138.
			int count = val != 18 ? val - 14 : 7;
			count = readBits(count) + 3;
			if (val == 18) {
				count += 8;
			}
			if ((val == 16 && index == 0) || count > numCodes - index) {
				throw new IOException("Invalid code lengths");
			}
			byte lastBit = val > 16 ? ((byte) (0)) : codeLengths[index - 1];
			while (count-- > 0) {
				codeLengths[index++] = lastBit;
			}
		}

		return codeLengths;
	}

	/**
	 * Copies back-reference bytes from copyPos, wrapping copyPos at the window end. It returns
	 * true when outLimit is hit, and whatever count is left in remaining finishes on a later call.
	 */
	private boolean copyPending() {
		do {
			if (remaining-- <= 0)
				break;
			window[windowPos++] = window[copyPos++];
			if (copyPos == windowSize) {
				copyPos = 0;
			}
			if (outLimit == windowPos) {
				return true;
			}
		} while (true);
		return false;
	}

	/**
	 * Returns true when output is full mid-block, so the block resumes later, and false after
	 * end-of-block symbol 256.
	 */
	private boolean decodeBlock() throws IOException {
		if (remaining > 0 && copyPending()) {
			return true;
		}
		do {
			int symbol;
			if ((symbol = decodeSymbol(literalTree)) == 256) {
				break;
			}
			if (symbol > 256) {
				symbol -= 257;
				if (symbol >= lengthBase.length) {
					throw new IOException("Invalid length code");
				}
				remaining = lengthBase[symbol];
				// Lengths 0 to 7 and 28 have no extra bits. Others read symbol / 4 - 1 bits:
				// symbol 8 reads 1 bit, giving 11 or 12.
				if (symbol > 7 && symbol != 28) {
					remaining += readBits(symbol / 4 - 1);
				}
				int distSymbol = decodeSymbol(distTree);
				if (distSymbol >= distBase.length) {
					throw new IOException("Invalid distance code");
				}
				int distance = distBase[distSymbol];
				// Distance codes 4 and up read distSymbol / 2 - 1 bits: code 4 reads 1 bit, giving
				// 5 or 6.
				if (distSymbol > 3) {
					distance += readBits(distSymbol / 2 - 1);
				}
				if (distance > windowSize) {
					throw new IOException("Invalid distance");
				}
				// Wraps backwards in the circular window. With a window of 32768, windowPos 10 and
				// distance 20, copyPos becomes 32758.
				copyPos = windowPos - distance;
				if (copyPos < 0) {
					copyPos += windowSize;
				}
				if (copyPending()) {
					return true;
				}
			} else {
				window[windowPos++] = (byte) symbol;
			}
			if (outLimit == windowPos) {
				return true;
			}
		} while (true);
		return false;
	}

	/**
	 * b may be null: read() uses that to decode into the window only. A call never crosses the
	 * window end, so it can return fewer than len bytes.
	 */
	public final int read(byte b[], int off, int len) throws IOException {
		bytesRead = 0;
		if (windowPos == windowSize) {
			windowPos = 0;
		}
		// windowPos wraps to 0 only here, at the start of a call, so outLimit never passes
		// windowSize.
		int outSize = min(len, windowSize - windowPos);
		outLimit = windowPos + outSize;
		int outputStart = windowPos;
		// A pending copy, or bits left in bitBuf (such as an end-of-block code), need no more input.
		decode: while (outLimit != windowPos
				&& (dataIn != null || inPos < inEnd || bitCount > 0 || (remaining > 0 && state > 3))) {
			switch (state) {
			case 0:
				// stored block: drop the remaining bits, read length and its complement
				bitCount = 0;
				remaining = readBits(16);
				// The complement is only skipped.
				readBits(16);
				state = 3;
				// fall through

			case 3:
				// Stored bytes come straight from the input. If output fills, remaining keeps the
				// rest for the next call in state 3.
				while (remaining > 0) {
					remaining--;
					window[windowPos++] = (byte) readInputByte();
					if (outLimit == windowPos) {
						break decode;
					}
				}
				break;

			case 1:
				// fixed Huffman codes
				int sym;
				// The fixed code lengths are 8 bits for 0-143, 9 for 144-255, 7 for 256-279 and 8
				// for 280-287. They are rebuilt for each fixed block.
				for (sym = 0; sym < 144; sym++) {
					codeLengths[sym] = 8;
				}

				for (; sym < 256; sym++) {
					codeLengths[sym] = 9;
				}

				for (; sym < 280; sym++) {
					codeLengths[sym] = 7;
				}

				for (; sym < 288; sym++) {
					codeLengths[sym] = 8;
				}

				buildTree(codeLengths, 288, literalTree);
				for (sym = 0; sym < 32; sym++) {
					codeLengths[sym] = 5;
				}

				buildTree(codeLengths, 32, distTree);
				state = 4;
				// fall through

			case 4:
				if (decodeBlock()) {
					break decode;
				}
				break;

			// Header counts: literal/length codes from 257, distance codes from 1, code-length
			// codes from 4.
			case 2:
				// dynamic Huffman codes
				int literalCount = readBits(5) + 257;
				int distCount = readBits(5) + 1;
				int bitLengthCount = readBits(4) + 4;
				int index;
				// Maps index to the permuted order 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, ... 15.
				// Entries past bitLengthCount are zeroed, so lengths left from earlier use don't
				// leak in.
				for (index = 0; index < 19; index++) {
					int loc;
					if (index < 3) {
						loc = index + 16;
					} else if (index == 3) {
						loc = 0;
					} else if ((index & 1) == 1) {
						loc = 7 - (index - 5 >>> 1);
					} else {
						loc = 8 + (index - 4 >>> 1);
					}
					codeLengths[loc] = index < bitLengthCount ? (byte) readBits(3)
							: (byte) 0;
				}

				// 19 symbols need 18 inner nodes of two slots each, which is 36.
				short tree[] = new short[36];
				buildTree(codeLengths, 19, tree);
				// The literal lengths are read before the distance lengths, in stream order.
				buildTree(readCodeLengths(tree, literalCount), literalCount,
						literalTree);
				buildTree(readCodeLengths(tree, distCount), distCount,
						distTree);
				state = 5;
				// fall through

			case 5:
				if (decodeBlock()) {
					break decode;
				}
				break;

			case 7:
				return -1;

			default:
				break;
			}
			// Runs once a block ends, or at the very start from state 6. If the ended block was
			// final, decoding stops for good.
			if (lastBlock == 1) {
				state = 7;
				break;
			}
			// BFINAL, then the 2-bit BTYPE, which becomes the next state directly: 0 stored, 1
			// fixed, 2 dynamic.
			lastBlock = readBits(1);
			state = readBits(2);
		}
		// Only the bytes this call produced are copied, starting from outputStart.
		if (b != null) {
			System.arraycopy(window, outputStart, b, off, windowPos
					- outputStart);
		}
		// At the end of the stream a read that produced nothing returns -1.
		return state == 7 && windowPos == outputStart ? -1 : windowPos - outputStart;
	}

	private int bytesRead;
	private int lastBlock;
	private Loader callback;
	private int mode;
	private byte input[];
	private int inPos;
	private int inEnd;
	private DataInputStream dataIn;
	private byte window[];
	private byte codeLengths[];
	private short literalTree[];
	private short distTree[];
	private int windowPos;
	private int windowSize;
	private int copyPos;
	/**
	 * Window index at which the current read call must stop.
	 */
	private int outLimit;
	private int bitBuf;
	private int bitCount;
	/**
	 * Bytes still owed, either from a stored block or from a back-reference copy. state tells
	 * which.
	 */
	private int remaining;
	/**
	 * 0/3 stored header and data, 1/4 fixed setup and data, 2/5 dynamic setup and data, 6 before
	 * the first header, 7 finished.
	 */
	private int state;
	private static final int lengthBase[] = new int[29];
	private static final int distBase[] = new int[30];

	{
		// 288 literal symbols need 287 node pairs (574 slots), and 32 distance symbols need 31
		// pairs (62 slots).
		literalTree = new short[574];
		distTree = new short[62];
		// no block header read yet
		state = 6;
	}
}
