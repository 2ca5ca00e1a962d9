/*
 * Decodes baseline JPEG data, supplied in chunks, into packed RGB ints in pixels, optionally
 * shrunk by a power of two. decode drives a state machine whose fields persist between calls: 0 is
 * start, 1 and 2 scan for markers, 3 reads frame components, 4 decodes entropy-coded data, 5
 * searches for a restart marker and 6 is stopped. When a chunk runs short, decode returns the
 * unconsumed byte count and can resume on a later call. Marker segments fill the Huffman and
 * quantisation tables through readDht and readDqt. decodeBlocks then pulls bits through
 * fillBitBuffer, decodeHuffman and decodeBlock and transforms each block with idctBlock into
 * per-component sample planes. convertColors turns those planes into RGB, either a whole block row
 * at a time or, when scaling, one MCU at a time that copyRowToPixels copies out.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class JpegDecoder {
   /**
    * Output image as red << 16 | green << 8 | blue ints, row-major with stride outWidth; allocated
    * when a frame header is read.
    */
   int[] pixels;
   /**
    * Output size is the frame size shifted right by scaleShift, e.g. a 1000x600 frame at
    * scaleShift 1 gives 500x300.
    */
   public int outWidth, height;
   /**
    * 0 decodes at full size; any other value switches to per-MCU decoding with point sampling in
    * copyRowToPixels.
    */
   private int scaleShift;
   private byte[] input;
   /**
    * pos is the read index into input and remaining the bytes from pos to the chunk end; every
    * step that consumes input moves both together.
    */
   private int pos;
   private int remaining;
   /**
    * 0 start, 1 and 2 marker scanning, 3 frame component entries, 4 entropy-coded data, 5
    * restart-marker search, 6 stopped.
    */
   private int state;
   /**
    * Bytes still to skip before parsing resumes; it survives across calls, so a skip longer than
    * one chunk consumes that chunk and continues into the next.
    */
   private int pendingSkip;
   /**
    * Bytes left in the current frame or scan header, counted down as fields are read so the unread
    * tail can be skipped.
    */
   private int segLength;
   /**
    * MCUs between restart markers; 0 means the scan has none.
    */
   private int restartInterval;
   /**
    * Completed rows of the current scan: MCU rows when interleaved, block rows of the single
    * component otherwise.
    */
   private int rowsDone;
   /**
    * Per-component sampling factors, each 1 to 4, from the frame header.
    */
   private int[] vSampling, hSampling;
   /**
    * Largest sampling factors seen, which set the MCU size to 8*maxH by 8*maxV pixels.
    */
   private int maxV, maxH;
   int frameWidth, frameHeight;
   private int componentCount;
   private int[] componentIds;
   /**
    * Frame size rounded up to whole MCUs in pixels; only computed for frames with more than one
    * component.
    */
   private int mcuWidth, mcuHeight;
   /**
    * Blocks covering one line of each component at its own sampling, which also gives the stride
    * of the full-size plane in blocks.
    */
   private int[] compBlocksPerLine;
   private int scanComps;
   /**
    * Maps each scan position to its frame component index.
    */
   private int[] scanCompIdx;
   /**
    * Huffman slot pairs per frame component: the even slot is DC (0..3), the odd slot AC (4..7).
    */
   private int[] huffSelectors;
   /**
    * Position in the interleaved MCU: the scan component being decoded, the block within it, and
    * the MCUs decoded since the last restart.
    */
   private int curComp, curBlock, mcuIndex;
   /**
    * Blocks of the current row still to decode; reaching 0 ends the row.
    */
   private int blocksLeft;
   /**
    * Blocks decoded per component in the current row, used to place each block in its plane.
    */
   private int blocksDone[];
   /**
    * Per-component 8-bit sample planes: a full block row when scaleShift is 0, otherwise only one
    * MCU's blocks.
    */
   private byte[][] compPlanes;
   /**
    * RGB for a single MCU, maxH*8 pixels wide; used only when scaling.
    */
   private int[] reducedPixels;
   /**
    * Frame pixel offset of the buffered MCU's top-left corner, or -1 until convertColors sets it.
    */
   private int pendingOutPos;
   /**
    * Pixels per line written by the last convertColors call, reused by copyRowToPixels.
    */
   private int rowWidth;
   /**
    * Blocks in one interleaved MCU; when blocksLeft is a multiple of it, an MCU has just
    * completed.
    */
   private int blocksPerRestart;
   /**
    * Canonical decoding data per code length 1..16: the largest code of that length (-1 if none),
    * its first code, and where its values start in huffValues.
    */
   private int[][] huffMaxCode;
   private int[][] huffFirstCode;
   private short[][] huffValOffset;
   private byte[][] huffValues;
   // per table: 256 code lengths (9 = longer than 8 bits) followed by 256 values
   private byte[][] huffLookup;
   /**
    * DC predictors per component; each block's DC is coded as a difference from the previous block
    * of that component.
    */
   private short[] dcPred;
   /**
    * Quantisation table index per frame component, 0..3.
    */
   private int[] quantIdx;
   /**
    * Tables in natural order, already multiplied by dequantBase.
    */
   private int[][] quantTables;
   /**
    * Bits are left-aligned, so the next unread bit is bit 31; bitCount is how many are valid.
    */
   int bitBuffer;
   int bitCount;
   /**
    * Shared tables, indexed with an offset of 256 into clampTable and by a sample value 0..255
    * into the chroma tables.
    */
   private static short[] clampTable, crRedTable, cbBlueTable;
   /**
    * Maps a natural coefficient index to its position in stream order, as used by readDqt and
    * idctBlock.
    */
   private static int[] zigzag;
   /**
    * Per-coefficient factors multiplied into each quantisation entry.
    */
   private static int[] dequantBase;
   /**
    * Huffman arrays get 16 slots indexed by readDht's table index (DC 0..3, AC 4..7); the scan
    * header checks that a slot is filled before using it.
    */
   public JpegDecoder() {
      huffValues = new byte[16][];
      compPlanes = new byte[3][];
      huffLookup = new byte[16][];
      huffMaxCode = new int[16][];
      quantTables = new int[4][];
      quantIdx = new int[3];
      dcPred = new short[3];
      componentIds = new int[3];
      scanCompIdx = new int[3];
      // -1 marks that no MCU position is pending.
      pendingOutPos = -1;
      compBlocksPerLine = new int[3];
      huffFirstCode = new int[16][];
      vSampling = new int[3];
      huffSelectors = new int[6];
      huffValOffset = new short[16][];
      hSampling = new int[3];
      blocksDone = new int[3];
      initTables();
      state = 0;
      pendingSkip = 0;
      componentCount = 0;
      restartInterval = 0;
      for(int i = 0; i < 3; ++i) {
         this.compPlanes[i] = null;
         this.huffMaxCode[i] = null;
         this.huffFirstCode[i] = null;
         this.huffValOffset[i] = null;
         this.huffValues[i] = null;
         this.huffLookup[i] = null;
      }
   }

   // Loads the delta-encoded clamp, chroma, zigzag and dequantisation tables once.
   private static synchronized void initTables() {
      // The null check inside a synchronized method means only the first construction reads the
      // resource.
      if (clampTable == null) {
         DataInputStream stream = null;

         try {
            stream = DeviceBase.openResource(1);
            clampTable = new short[768];
            crRedTable = new short[256];
            cbBlueTable = new short[256];
            zigzag = new int[64];
            dequantBase = new int[64];
            // Each table is stored as differences: every entry is the running total of the shorts
            // read so far, restarted at 0 per table. For example, deltas 5, 3 and -2 give 5, 8 and
            // 6. Tables must be read in this order and with these sizes to follow the resource
            // layout.
            short sum = 0;

            for(int i = 0; i < 768; ++i) {
               sum = (short)(sum + stream.readShort());
               clampTable[i] = sum;
            }

            sum = 0;

            for(int i = 0; i < 256; ++i) {
               sum = (short)(sum + stream.readShort());
               crRedTable[i] = sum;
            }

            sum = 0;

            for(int i = 0; i < 256; ++i) {
               sum = (short)(sum + stream.readShort());
               cbBlueTable[i] = sum;
            }

            sum = 0;

            for(int i = 0; i < 64; ++i) {
               sum = (short)(sum + stream.readShort());
               zigzag[i] = sum;
            }

            sum = 0;

            for(int i = 0; i < 64; ++i) {
               sum = (short)(sum + stream.readShort());
               dequantBase[i] = sum;
            }
         } catch (Throwable e) {
         } finally {
            // Errors while reading are swallowed by the catch; the stream is closed here either
            // way.
            DeviceBase.closeQuietly((InputStream) stream);
         }

      }
   }

   // Returns the number of bytes left unconsumed; with headerOnly, the frame size as width << 16 | height.
   public int decode(byte[] data, int offset, int length, int scale, boolean headerOnly) {
      // Each call restarts reading at offset. Only parser state, pendingSkip, counters and the bit
      // buffer carry over, so bytes a previous call reported as unconsumed are expected at the
      // start of the next chunk.
      this.input = data;
      this.pos = offset;
      this.remaining = length;
      this.scaleShift = scale;
      int result = 0;

      // Runs until a step reports -2 (not enough input) or a branch returns directly.
      while(result == 0) {
         // A segment length shorter than its own length field leaves a negative skip.
         if(this.pendingSkip < 0) {
            // A negative skip ends decoding for good.
            return this.stopDecoding();
         }
         // Example: pendingSkip 100 with 40 bytes left skips the whole chunk, keeps 60 pending and
         // returns 0 because nothing is left unconsumed.
         while(this.pendingSkip > 0) {
            if(this.pendingSkip >= this.remaining) {
               this.pendingSkip -= this.remaining;
               return 0;
            }

            this.pos += this.pendingSkip;
            this.remaining -= this.pendingSkip;
            this.pendingSkip = 0;
         }

         switch(this.state) {
         case 0:
            // start of image marker
            if(this.remaining < 2) {
               return this.remaining;
            }

            // The two start bytes are skipped without checking their value.
            this.pos += 2;
            this.remaining -= 2;
            this.state = 1;
            break;
         case 1:
         case 2:
            if(this.remaining < 2) {
               return this.remaining;
            }

            // Scans byte by byte for the next marker. The loop also exits once a segment sets
            // pendingSkip, so the outer loop performs the skip, or once the state moves on.
            while(this.remaining >= 2 && result == 0 && this.pendingSkip == 0 && (this.state == 1 || this.state == 2)) {
               if((this.input[this.pos] & 255) != 255) {
                  ++this.pos;
                  --this.remaining;
               } else {
                  switch (this.input[this.pos + 1] & 255) {
                     // 0xFF00 and repeated 0xFF are not markers; advancing one byte lets the
                     // following byte be tested as a marker start.
                     case 0:
                     case 255:
                        ++this.pos;
                        --this.remaining;
                        break;
                     default:
                        // unhandled segment: skip its payload
                        if (this.remaining < 4) {
                           return this.remaining;
                        }
                        // The length counts its own two bytes, so a length of 16 leaves 14 payload
                        // bytes to skip.
                        this.pendingSkip = (this.input[this.pos + 2] & 255) << 8 | this.input[this.pos + 3] & 255;
                        this.pos += 4;
                        this.remaining -= 4;
                        this.pendingSkip -= 2;
                        break;
                     case 192:
                     case 193:
                        // start of frame
                        if (this.remaining < 4) {
                           return this.remaining;
                        }
                        this.segLength = (this.input[this.pos + 2] & 255) << 8 | this.input[this.pos + 3] & 255;
                        // Ten bytes cover the marker, length, precision, height, width and
                        // component count; height comes before width in the header.
                        if (this.remaining < 10) {
                           return this.remaining;
                        }
                        this.pos += 4;
                        this.remaining -= 4;
                        this.segLength -= 2;
                        this.frameWidth = (this.input[this.pos + 3] & 255) << 8 | this.input[this.pos + 4] & 255;
                        this.frameHeight = (this.input[this.pos + 1] & 255) << 8 | this.input[this.pos + 2] & 255;
                        // Header-only mode resets the state, so the same decoder can later parse
                        // the stream from its start.
                        if (headerOnly) {
                           this.state = 0;
                           return this.frameWidth << 16 | this.frameHeight;
                        }

                        this.componentCount = this.input[this.pos + 5] & 255;
                        // Rejects 0 or more than 3 components, zero width, and scaled sizes whose
                        // pixel count would not fit an int array.
                        if (this.componentCount < 1 || this.componentCount > 3 || this.frameWidth == 0
                              || (long) (this.frameWidth >> this.scaleShift) * (this.frameHeight >> this.scaleShift) > Integer.MAX_VALUE) {
                           return this.stopDecoding();
                        }
                        this.outWidth = this.frameWidth >> this.scaleShift;
                        this.height = this.frameHeight >> this.scaleShift;
                        this.pixels = new int[this.outWidth * this.height];
                        this.resetComponents();
                        // Skips the six fixed fields; the per-component entries that follow are
                        // parsed in state 3, possibly on a later call.
                        this.pos += 6;
                        this.remaining -= 6;
                        this.segLength -= 6;
                        this.state = 3;
                        break;
                     case 196:
                        // readDht returns -2 before consuming anything, so the marker is found
                        // again when decoding resumes.
                        result = this.readDht();
                        break;
                     case 217:
                        // end of image
                        this.pos += 2;
                        this.remaining -= 2;
                        this.state = 6;
                        break;
                     case 218:
                        // start of scan
                        if (this.remaining < 4) {
                           return this.remaining;
                        }
                        this.segLength = (this.input[this.pos + 2] & 255) << 8 | this.input[this.pos + 3] & 255;
                        // The whole scan header must be in this chunk before any field is read.
                        if (this.remaining < this.segLength + 2) {
                           return this.remaining;
                        }
                        this.scanComps = this.input[this.pos + 4] & 255;
                        // A baseline scan header is 6 + 2 bytes per component long; shorter ones
                        // stop decoding.
                        if (this.scanComps < 1 || this.scanComps > this.componentCount || this.segLength < 6 + 2 * this.scanComps) {
                           return this.stopDecoding();
                        }
                        this.pos += 5;
                        this.remaining -= 5;
                        // Subtracting 3 accounts for the length field and the count byte, leaving
                        // the three trailing header bytes in segLength to be skipped after the
                        // component loop.
                        this.segLength -= 3;

                        for (int i = 0; i < this.scanComps; ++i) {
                           int id = this.input[this.pos] & 255;
                           // An id not found in the frame falls back to the scan position; setting
                           // j to componentCount ends the search at the first match.
                           this.scanCompIdx[i] = i;

                           for (int j = 0; j < this.componentCount; ++j) {
                              if (id == this.componentIds[j]) {
                                 this.scanCompIdx[i] = j;
                                 j = this.componentCount;
                              }
                           }

                           // The high nibble picks the DC table and the low nibble the AC table,
                           // moved up to slots 4..7; e.g. 0x11 selects DC 1 and AC 5. Both tables
                           // and the component's quantisation table must already exist.
                           int tables = this.input[this.pos + 1] & 255;
                           int dcTable = tables >> 4;
                           int acTable = 4 + (tables & 15);
                           if (dcTable > 3 || acTable > 7 || this.huffLookup[dcTable] == null || this.huffLookup[acTable] == null
                                 || this.quantTables[this.quantIdx[this.scanCompIdx[i]]] == null) {
                              return this.stopDecoding();
                           }
                           this.huffSelectors[this.scanCompIdx[i] * 2] = dcTable;
                           this.huffSelectors[this.scanCompIdx[i] * 2 + 1] = acTable;
                           this.pos += 2;
                           this.remaining -= 2;
                           this.segLength -= 2;
                        }

                        // A new scan restarts the DC predictors, bit buffer and row counters
                        // before entropy decoding starts in state 4.
                        this.resetBitState();
                        this.curBlock = 0;
                        this.curComp = 0;
                        this.mcuIndex = 0;
                        this.rowsDone = 0;
                        this.computeBlocksLeft();
                        this.pos += this.segLength;
                        this.remaining -= this.segLength;
                        this.state = 4;
                        break;
                     case 219:
                        result = this.readDqt();
                        break;
                     case 221:
                        // define restart interval
                        if (this.remaining < 4) {
                           return this.remaining;
                        }
                        // pendingSkip starts as the segment length; subtracting 4 for the length
                        // and interval fields leaves 0 for the usual length of 4.
                        this.pendingSkip = (this.input[this.pos + 2] & 255) << 8 | this.input[this.pos + 3] & 255;
                        if (this.remaining < 6) {
                           return this.remaining;
                        }
                        this.restartInterval = (this.input[this.pos + 4] & 255) << 8 | this.input[this.pos + 5] & 255;
                        this.mcuIndex = 0;
                        this.pos += 6;
                        this.remaining -= 6;
                        this.pendingSkip -= 4;
                        break;
                  }
               }
            }

            break;
         case 3:
            // component specifications of the frame header
            if(this.remaining < this.componentCount * 3) {
               return this.remaining;
            }

            // Each entry is 3 bytes: id, a sampling byte with horizontal in the high nibble and
            // vertical in the low nibble, and a quantisation table index.
            for(int i = 0; i < this.componentCount; ++i) {
               this.componentIds[i] = this.input[this.pos] & 255;
               int sampling = this.input[this.pos + 1] & 255;
               int vertical = sampling & 15;
               int horizontal = sampling >>> 4;
               if(horizontal < 1 || horizontal > 4 || vertical < 1 || vertical > 4 || (this.input[this.pos + 2] & 255) > 3) {
                  return this.stopDecoding();
               }
               if(horizontal > this.maxH) {
                  this.maxH = horizontal;
               }

               if(vertical > this.maxV) {
                  this.maxV = vertical;
               }

               this.hSampling[i] = horizontal;
               this.vSampling[i] = vertical;
               this.quantIdx[i] = this.input[this.pos + 2] & 255;
               this.pos += 3;
               this.remaining -= 3;
               this.segLength -= 3;
            }

            // Any bytes beyond the declared components are skipped.
            if(this.segLength > 0) {
               this.pendingSkip = this.segLength;
            }

            for(int i = 0; i < this.componentCount; ++i) {
               // Example: frameWidth 100, hSampling 1 and maxH 2 give ceil(100/2) = 50 samples,
               // then ceil(50/8) = 7 blocks.
               this.compBlocksPerLine[i] = ((this.frameWidth * this.hSampling[i] + this.maxH - 1) / this.maxH + 7) / 8;
               // Full size keeps one block row of the component (vSampling*8 lines of
               // blocksPerLine*8 samples); scaling keeps only one MCU's worth.
               if (this.scaleShift == 0) {
                  this.compPlanes[i] = new byte[64 * this.compBlocksPerLine[i] * this.vSampling[i]];
               } else {
                  this.compPlanes[i] = new byte[64 * this.vSampling[i] * this.hSampling[i]];
               }
            }

            this.rowsDone = 0;
            if(this.componentCount > 1) {
               // Rounds up to whole MCUs: width 100 with maxH 2 gives 16 * 7 = 112.
               this.mcuWidth = this.maxH * 8 * ((this.frameWidth + 8 * this.maxH - 1) / (this.maxH * 8));
               this.mcuHeight = this.maxV * 8 * ((this.frameHeight + 8 * this.maxV - 1) / (this.maxV * 8));
            }

            this.state = 2;
            break;
         case 4:
            // decodeBlocks either returns -2 on a shortage, or returns 0 after moving to state 2
            // (scan end) or state 5 (restart).
            result = this.decodeBlocks();
            break;
         case 5:
            // look for a restart marker
            while (this.state == 5) {
               // Skips entropy bytes and stuffed 0xFF00 up to a marker. RST0..RST7 (0xD0..0xD7)
               // resume decoding after the marker; any other marker is left in place for the
               // scanning states.
               if (this.remaining < 2) {
                  return this.remaining;
               }

               if ((this.input[this.pos] & 255) != 255 || this.input[this.pos + 1] == 0) {
                  ++this.pos;
                  --this.remaining;
               } else if ((this.input[this.pos + 1] & 255) >= 208 && (this.input[this.pos + 1] & 255) <= 215) {
                  this.state = 4;
                  this.pos += 2;
                  this.remaining -= 2;
               } else {
                  this.state = 2;
               }
            }
            break;
         case 6:
            // Stopped: later calls return 0 once any pending skip is done.
            return 0;
         }
      }

      // -2 means the input ran short, so the bytes left from pos are reported.
      if (result == -2) {
         return this.remaining;
      } else {
         return result;
      }
   }

   /**
    * Sets the terminal state. Returning 0 lets callers pass it on as an ordinary result, so the
    * loop reaches state 6 and stops.
    */
   private int stopDecoding() {
      this.state = 6;
      return 0;
   }

   private int decodeBlocks() {
      // Coefficients are cleared for each block because decodeBlock writes only nonzero positions.
      short[] coeffs = new short[64];
      // Allocated once per decoder to one MCU of maxH*8 by maxV*8 pixels.
      if(this.scaleShift != 0 && this.reducedPixels == null) {
         this.reducedPixels = new int[this.maxV * this.maxH * 64];
      }

      do {
         int component = this.scanCompIdx[this.curComp];

         for(int i = 0; i < 64; ++i) {
            coeffs[i] = 0;
         }

         // On -2, decodeBlock has already restored the reader and curComp and curBlock are
         // unchanged, so the same block is decoded again on the next call.
         int status = this.decodeBlock(component, coeffs);
         if(status != 0) {
            return status;
         }

         // Locates the block in its plane. With 2x2 sampling, blocksDone 5 gives MCU column 1,
         // block 1 of that MCU, block column 3 and block row 0; blocksDone 6 gives block column 2
         // and block row 1.
         int mcuColumn = this.blocksDone[component] / (this.vSampling[component] * this.hSampling[component]);
         int blockInMcu = this.blocksDone[component] % (this.vSampling[component] * this.hSampling[component]);
         int blockColumn = this.hSampling[component] * mcuColumn + blockInMcu % this.hSampling[component];
         // Padding blocks right of the last needed column are decoded to keep the bit stream in
         // step but are not stored.
         if(blockColumn < this.compBlocksPerLine[component]) {
            if (this.scaleShift == 0) {
               // The offset counts samples: block column times 8, plus block row times 8 lines of
               // the plane width.
               int offset = (blockColumn + blockInMcu / this.hSampling[component] * this.compBlocksPerLine[component] * 8) * 8;
               this.idctBlock(component, coeffs, this.compPlanes[component], offset, this.compBlocksPerLine[component] * 8);
            } else {
               // In the per-MCU plane the line stride is hSampling*8.
               int offset = blockInMcu / this.hSampling[component] * (this.hSampling[component] * 64) + blockInMcu % this.hSampling[component] * 8;
               this.idctBlock(component, coeffs, this.compPlanes[component], offset, this.hSampling[component] * 8);
            }
         }

         ++this.blocksDone[component];
         --this.blocksLeft;
         // When scaling, a multiple of blocksPerRestart left means a whole MCU has just completed,
         // so it is converted and copied out at once.
         if(this.blocksLeft % this.blocksPerRestart == 0 && this.scaleShift != 0) {
            this.convertColors(true);
            this.copyRowToPixels();
            this.pendingOutPos = -1;
         }

         if(this.blocksLeft == 0) {
            // At full size the whole block row is converted only once it is complete.
            if(this.scaleShift == 0) {
               this.convertColors(false);
            }

            ++this.rowsDone;
            // The scan ends after mcuHeight/(8*maxV) MCU rows when interleaved, or after the
            // component's block rows otherwise; e.g. frameHeight 100, vSampling 1 and maxV 2 give
            // 7 rows.
            if(this.scanComps > 1 && this.rowsDone >= this.mcuHeight / (8 * this.maxV) || this.scanComps == 1 && this.rowsDone >= ((this.vSampling[component] * this.frameHeight + this.maxV - 1) / this.maxV + 7) / 8) {
               this.state = 2;
               return 0;
            }

            this.computeBlocksLeft();
         }

         ++this.curBlock;
         // A single-component scan treats each block as its own MCU; an interleaved one moves on
         // after hSampling*vSampling blocks of a component.
         if(this.curBlock >= this.vSampling[component] * this.hSampling[component] || this.scanComps == 1) {
            this.curBlock = 0;
            ++this.curComp;
            if(this.curComp >= this.scanComps) {
               this.curComp = 0;
               ++this.mcuIndex;
            }
         }
      } while(this.mcuIndex != this.restartInterval || this.restartInterval <= 0);

      // After restartInterval MCUs, the predictors and buffered bits are dropped and state 5 looks
      // for the restart marker.
      this.mcuIndex = 0;
      this.resetBitState();
      this.state = 5;
      return 0;
   }

   /**
    * Sets the block count for the next row and clears the per-component position counters.
    */
   private void computeBlocksLeft() {
      if(this.scanComps == 1) {
         int component = this.scanCompIdx[this.curComp];
         // Example: width 100, hSampling 1 and maxH 2 give 7 blocks.
         this.blocksLeft = ((this.hSampling[component] * this.frameWidth + this.maxH - 1) / this.maxH + 7) / 8;
         this.blocksDone[this.scanCompIdx[this.curComp]] = 0;
      } else {
         this.blocksLeft = 0;

         for(int i = 0; i < this.scanComps; ++i) {
            this.blocksLeft += this.vSampling[this.scanCompIdx[i]] * this.hSampling[this.scanCompIdx[i]];
            this.blocksDone[this.scanCompIdx[i]] = 0;
         }

         // Example: 2x2 luma with 1x1 chroma gives 6 blocks per MCU; with 7 MCUs per row,
         // blocksLeft becomes 42.
         this.blocksPerRestart = this.blocksLeft;
         this.blocksLeft *= this.mcuWidth / (8 * this.maxH);
      }

   }

   // Decodes one 8x8 block; on a shortage of input the reader state is rolled back.
   private int decodeBlock(int component, short[] coeffs) {
      // Snapshot for rollback; pos is recovered from the change in remaining.
      int savedRemaining = this.remaining;
      int savedBuffer = this.bitBuffer;
      int savedCount = this.bitCount;
      int dcSize = this.decodeHuffman(this.huffSelectors[component * 2]);
      if(dcSize < 0) {
         this.pos -= savedRemaining - this.remaining;
         this.remaining = savedRemaining;
         this.bitBuffer = savedBuffer;
         this.bitCount = savedCount;
         return dcSize;
      } else {
         int dcBits = this.readBits(dcSize);
         if(dcBits < 0) {
            this.pos -= savedRemaining - this.remaining;
            this.remaining = savedRemaining;
            this.bitBuffer = savedBuffer;
            this.bitCount = savedCount;
            return dcBits;
         } else {
            // DC is coded as a size category then that many bits, and the result is added to the
            // component's predictor.
            coeffs[0] = (short)(extend(dcSize, dcBits) + this.dcPred[component]);
            int acTable = this.huffSelectors[component * 2 + 1];

            for(int k = 1; k < 64; ++k) {
               int symbol = this.decodeHuffman(acTable);
               if(symbol < 0) {
                  this.pos -= savedRemaining - this.remaining;
                  this.remaining = savedRemaining;
                  this.bitBuffer = savedBuffer;
                  this.bitCount = savedCount;
                  return symbol;
               }

               // An AC symbol holds a zero run in its high nibble and a bit size in its low
               // nibble.
               int size = symbol & 15;
               int run = symbol >> 4;
               // Size 0 with a run below 15 ends the block; run 15 skips 16 zeros, 15 here plus
               // the loop's own increment.
               if(size == 0) {
                  if(run != 15) {
                     this.dcPred[component] = coeffs[0];
                     return 0;
                  }

                  k += run;
               } else {
                  int bits = this.readBits(size);
                  if(bits < 0) {
                     this.pos -= savedRemaining - this.remaining;
                     this.remaining = savedRemaining;
                     this.bitBuffer = savedBuffer;
                     this.bitCount = savedCount;
                     return bits;
                  }

                  k += run;
                  // Clamping keeps a malformed run from indexing past the 64 coefficients.
                  if(k >= 64) {
                     k = 63;
                  }

                  // Coefficients stay in stream order; idctBlock reads them through zigzag, the
                  // same mapping readDqt applies to table bytes, so both line up.
                  coeffs[k] = (short)extend(size, bits);
               }
            }

            // The predictor is updated only after a complete block, so a rolled-back block leaves
            // it untouched.
            this.dcPred[component] = coeffs[0];
            return 0;
         }
      }
   }

   /**
    * Multiplies by factor/256, dropping the value's low 8 bits first to keep the product small;
    * e.g. fixedMul(1024, 362) = 4 * 362 = 1448.
    */
   private static int fixedMul(int value, int factor) {
      return (value >> 8) * factor;
   }

   /**
    * The fast path needs 8 buffered bits. Near a marker or the chunk end fewer may be available,
    * so decoding falls back to the bit-by-bit path from 1 bit.
    */
   private int decodeHuffman(int table) {
      if(this.bitCount < 8) {
         this.fillBitBuffer();
         if(this.bitCount < 8) {
            return this.decodeHuffmanValue(table, 1);
         }
      }

      // The top 8 bits index the lookup. Length 9 means no code of 8 bits or fewer has this
      // prefix, so the slow path starts at 9 bits.
      int peek = this.bitBuffer >>> 24;
      byte length = this.huffLookup[table][peek];
      if(length <= 8) {
         this.bitBuffer <<= length;
         this.bitCount -= length;
         // Only the code's own bits are consumed; the rest of the peeked byte stays buffered.
         return this.huffLookup[table][256 + peek] & 255;
      } else {
         return this.decodeHuffmanValue(table, 9);
      }
   }

   // Bit-by-bit Huffman decoding for codes not covered by the 8-bit lookup.
   private int decodeHuffmanValue(int table, int startLength) {
      // Starting from startLength bits, the code grows one bit at a time until it is no larger
      // than the largest code of that length. Lengths with no codes hold -1, so they are always
      // passed over.
      int lengthIndex = startLength - 1;
      int code = this.readBits(startLength);
      if(code < 0) {
         return code;
      }

      int bit;
      for(; lengthIndex < 16 && code > this.huffMaxCode[table][lengthIndex]; code = code << 1 | bit) {
         ++lengthIndex;
         bit = this.readBits(1);
         if(bit < 0) {
            return bit;
         }
      }

      // No match within 16 bits yields symbol 0.
      if(lengthIndex >= 16) {
         return 0;
      }

      // Codes of one length are consecutive, so the value index is that length's offset plus the
      // distance from its first code.
      int valueIndex = this.huffValOffset[table][lengthIndex] + (code - this.huffFirstCode[table][lengthIndex]);
      return this.huffValues[table][valueIndex] & 255;
   }

   /**
    * Returns the next count bits (0 when count is 0), or -2 if even a refill cannot supply them,
    * leaving the buffer as refilled.
    */
   private int readBits(int count) {
      if(count == 0) {
         return 0;
      } else {
         if(this.bitCount < count) {
            this.fillBitBuffer();
            if(this.bitCount < count) {
               return -2;
            }
         }

         // Because bits are left-aligned, the top count bits are the next ones.
         int value = this.bitBuffer >>> 32 - count;
         this.bitBuffer <<= count;
         this.bitCount -= count;
         return value;
      }
   }

   // Refills the bit buffer, unstuffing 0xFF00 and stopping at markers.
   private void fillBitBuffer() {
      // Refills while at least 8 bits are free; each byte lands just below the valid bits, e.g.
      // with bitCount 8 it goes to bits 23..16.
      while(this.bitCount <= 24 && this.remaining > 0) {
         int value = this.input[this.pos] & 255;
         if(value == 255) {
            // 0xFF followed by 0 is a literal 0xFF and the 0 is dropped. 0xFF followed by anything
            // else, or 0xFF as the last byte, stops the refill without consuming it, so a marker
            // stays for state 5 or the next chunk.
            if(this.remaining < 2 || this.input[this.pos + 1] != 0) {
               return;
            }

            ++this.pos;
            --this.remaining;
         }

         ++this.pos;
         --this.remaining;
         this.bitBuffer |= value << 24 - this.bitCount;
         this.bitCount += 8;
      }

   }

   /**
    * Used at each scan start, restart boundary and new frame.
    */
   private void resetBitState() {
      for(int i = 0; i < 3; ++i) {
         this.dcPred[i] = 0;
      }

      this.bitBuffer = 0;
      this.bitCount = 0;
   }

   /**
    * Maps a size-bit magnitude to its signed value; values below 2^(size-1) are negative. With
    * size 3, 2 becomes 2 - 8 + 1 = -5, while 5 stays 5.
    */
   private static int extend(int size, int value) {
      if(value < 1 << size - 1) {
         return value + (-1 << size) + 1;
      }

      return value;
   }

   private int readDht() {
      // Returns -2 before consuming anything unless the whole segment is in the chunk.
      if(this.remaining < 4) {
         return -2;
      }

      int length = (this.input[this.pos + 2] & 255) << 8 | this.input[this.pos + 3] & 255;
      if(this.remaining < length + 2) {
         return -2;
      }

      length -= 2;
      this.pos += 4;
      this.remaining -= 4;

      // A segment may hold several tables; each needs a class/id byte plus 16 counts.
      while (length > 0) {
         int spec = this.input[this.pos] & 255;
         if ((spec >> 4) > 1 || (spec & 15) > 3 || length < 17) {
            return this.stopDecoding();
         }

         // DC tables go to 0..3, AC tables to 4..7
         int tableIndex = this.input[this.pos] & 15 | (this.input[this.pos] & 16) >> 2;
         ++this.pos;
         --this.remaining;
         --length;
         int count = 0;
         // bits[i] is the number of codes of length i+1.
         short[] bits = new short[16];
         int total = 0;

         for (int i = 0; i < 16; ++i) {
            bits[i] = (short) (this.input[this.pos + i] & 255);
            total += bits[i];
         }

         if (length < 16 + total) {
            return this.stopDecoding();
         }

         // sizes lists each code's length in order, and a 0 sentinel ends generation.
         int[] sizes = new int[total + 1];
         int[] codes = new int[total];

         for (int i = 0; i < 16; ++i) {
            for (int j = 1; j <= bits[i]; ++j) {
               sizes[count] = i + 1;
               ++count;
            }
         }

         sizes[count] = 0;
         int valueCount = count;
         int k = 0;
         int code = 0;
         int size = sizes[0];

         // Canonical codes are consecutive within a length and shift left when the length grows.
         // Counts of 1 code of length 2 and 2 of length 3 give 00, then 010 and 011.
         while (sizes[k] != 0) {
            for (; sizes[k] == size; ++k) {
               codes[k] = code;
               ++code;
            }

            // More codes than the length can hold stops decoding.
            if (code > 1 << size) {
               return this.stopDecoding();
            }

            if (sizes[k] != 0) {
               for (; sizes[k] != size; ++size) {
                  code <<= 1;
               }
            }
         }

         this.huffFirstCode[tableIndex] = new int[16];
         this.huffMaxCode[tableIndex] = new int[16];
         this.huffValOffset[tableIndex] = new short[16];
         int valueIndex = 0;

         // For each length with codes, records where its values start and its first and last code
         // for decodeHuffmanValue.
         for (int i = 0; i < 16; ++i) {
            if (bits[i] == 0) {
               this.huffMaxCode[tableIndex][i] = -1;
            } else {
               this.huffValOffset[tableIndex][i] = (short) valueIndex;
               this.huffFirstCode[tableIndex][i] = codes[valueIndex];
               valueIndex += bits[i] - 1;
               this.huffMaxCode[tableIndex][i] = codes[valueIndex];
               ++valueIndex;
            }
         }

         this.pos += 16;
         this.remaining -= 16;
         length -= 16;
         this.huffValues[tableIndex] = new byte[valueCount];

         for (int i = 0; i < valueCount; ++i) {
            this.huffValues[tableIndex][i] = this.input[this.pos + i];
         }

         this.pos += valueCount;
         this.remaining -= valueCount;
         length -= valueCount;
         // The first half holds code lengths and the second half values, filled for every 8-bit
         // prefix of a code of 8 bits or fewer.
         this.huffLookup[tableIndex] = new byte[512];

         for (int i = 0; i < 256; ++i) {
            this.huffLookup[tableIndex][i] = 9;
         }

         int codeIndex = 0;

         for (int codeLength = 1; codeLength <= 8; ++codeLength) {
            for (int j = 0; j < bits[codeLength - 1]; ++j) {
               // Every byte whose top codeLength bits equal the code maps to it; code 010 of
               // length 3 fills entries 64..95.
               int prefix = codes[codeIndex] << 8 - codeLength;

               for (int fill = 0; fill < 1 << 8 - codeLength; ++fill) {
                  this.huffLookup[tableIndex][prefix | fill] = (byte) codeLength;
                  this.huffLookup[tableIndex][256 + (prefix | fill)] = this.huffValues[tableIndex][codeIndex];
               }

               ++codeIndex;
            }
         }
      }

      return 0;
   }

   /**
    * Follows the same whole-segment rule as readDht, then reads one or more 64-entry tables, 8-bit
    * or 16-bit.
    */
   private int readDqt() {
      if(this.remaining < 4) {
         return -2;
      }

      int length = (this.input[this.pos + 2] & 255) << 8 | this.input[this.pos + 3] & 255;
      if(this.remaining < length + 2) {
         return -2;
      }

      this.pos += 4;
      this.remaining -= 4;
      length -= 2;

      while(length > 0) {
         // Any nonzero precision nibble selects 16-bit big-endian entries.
         int sixteenBit = (this.input[this.pos] & 240) != 0 ? 1 : 0;
         int table = this.input[this.pos] & 15;
         if(table > 3 || length - 1 < (sixteenBit != 0 ? 128 : 64)) {
            return this.stopDecoding();
         }

         ++this.pos;
         --this.remaining;
         --length;
         // Entries are reordered through zigzag into natural order and premultiplied by
         // dequantBase, so idctBlock needs one multiply per coefficient.
         this.quantTables[table] = new int[64];
         if(sixteenBit != 0) {
            for(int i = 0; i < 64; ++i) {
               int index = zigzag[i];
               this.quantTables[table][i] = ((this.input[this.pos + index * 2] & 255) << 8 | this.input[this.pos + index * 2 + 1] & 255) * dequantBase[i];
            }

            this.pos += 128;
            this.remaining -= 128;
            length -= 128;
            continue;
         }

         for(int i = 0; i < 64; ++i) {
            int index = zigzag[i];
            this.quantTables[table][i] = (this.input[this.pos + index] & 255) * dequantBase[i];
         }

         this.pos += 64;
         this.remaining -= 64;
         length -= 64;
      }

      return 0;
   }

   /**
    * On each new frame every component defaults to DC table 0 and AC table 4 until a scan header
    * selects others.
    */
   private void resetComponents() {
      for(int i = 0; i < 3; ++i) {
         this.huffSelectors[i * 2] = 0;
         this.huffSelectors[i * 2 + 1] = 4;
      }

      this.resetBitState();
   }

   // Dequantises and inverse transforms one block (fixed point, 11 fractional bits).
   private void idctBlock(int component, short[] coeffs, byte[] output, int outputOffset, int stride) {
      // Works in two passes: columns into work, dequantising as values load, then rows into
      // output, 8 samples per line with stride between lines.
      int[] work = new int[64];

      for(int i = 0; i < 8; ++i) {
         // With all AC terms of a column zero, every intermediate term but the DC vanishes, so the
         // column is filled with the dequantised DC, matching what the full path would give.
         if(coeffs[zigzag[i + 8]] == 0 && coeffs[zigzag[i + 16]] == 0 && coeffs[zigzag[i + 24]] == 0 && coeffs[zigzag[i + 32]] == 0 && coeffs[zigzag[i + 40]] == 0 && coeffs[zigzag[i + 48]] == 0 && coeffs[zigzag[i + 56]] == 0) {
            int dc = coeffs[zigzag[i]] * this.quantTables[this.quantIdx[component]][i];
            work[i] = dc;
            work[i + 8] = dc;
            work[i + 16] = dc;
            work[i + 24] = dc;
            work[i + 32] = dc;
            work[i + 40] = dc;
            work[i + 48] = dc;
            work[i + 56] = dc;
         } else {
            work[i] = coeffs[zigzag[i]] * this.quantTables[this.quantIdx[component]][i];
            work[i + 8] = coeffs[zigzag[i + 8]] * this.quantTables[this.quantIdx[component]][i + 8];
            work[i + 16] = coeffs[zigzag[i + 16]] * this.quantTables[this.quantIdx[component]][i + 16];
            work[i + 24] = coeffs[zigzag[i + 24]] * this.quantTables[this.quantIdx[component]][i + 24];
            work[i + 32] = coeffs[zigzag[i + 32]] * this.quantTables[this.quantIdx[component]][i + 32];
            work[i + 40] = coeffs[zigzag[i + 40]] * this.quantTables[this.quantIdx[component]][i + 40];
            work[i + 48] = coeffs[zigzag[i + 48]] * this.quantTables[this.quantIdx[component]][i + 48];
            work[i + 56] = coeffs[zigzag[i + 56]] * this.quantTables[this.quantIdx[component]][i + 56];
            int in0 = work[i];
            int in4 = work[i + 32];
            int diff26 = work[i + 16] - work[i + 48];
            int sum26 = work[i + 16] + work[i + 48];
            int diff04 = in0 - in4;
            int rot26 = fixedMul(diff26, 362) - sum26;
            int even2 = diff04 - rot26;
            int even1 = diff04 + rot26;
            int sum04 = in0 + in4;
            int even3 = sum04 - sum26;
            int even0 = sum04 + sum26;
            int z10 = work[i + 40] - work[i + 24];
            int z11 = work[i + 8] + work[i + 56];
            int z13 = work[i + 24] + work[i + 40];
            int odd7 = z11 + z13;
            int odd11 = fixedMul(z11 - z13, 362);
            int z12 = work[i + 8] - work[i + 56];
            int z5 = fixedMul(z10 + z12, 196);
            int odd10 = fixedMul(-z10, 277) - z5;
            int odd6 = fixedMul(z12, 669) - z5 - odd7;
            int odd5 = odd6 - odd11;
            int odd4 = odd10 - odd5;
            work[i] = even0 + odd7;
            work[i + 8] = even1 + odd6;
            work[i + 16] = even2 - odd5;
            work[i + 24] = even3 - odd4;
            work[i + 32] = even3 + odd4;
            work[i + 40] = even2 + odd5;
            work[i + 48] = even1 - odd6;
            work[i + 56] = even0 - odd7;
         }
      }

      for(int i = 0; i < 64; i += 8) {
         if(work[i + 1] == 0 && work[i + 2] == 0 && work[i + 3] == 0 && work[i + 4] == 0 && work[i + 5] == 0 && work[i + 6] == 0 && work[i + 7] == 0) {
            // Rounds away 11 fractional bits (+1024 before >> 11), adds 128 to recentre samples,
            // and offsets by 256 so negative results still index the clamp table.
            byte value = (byte)clampTable[(work[i] + 1024 >> 11) + 128 + 256];
            output[outputOffset] = value;
            output[outputOffset + 1] = value;
            output[outputOffset + 2] = value;
            output[outputOffset + 3] = value;
            output[outputOffset + 4] = value;
            output[outputOffset + 5] = value;
            output[outputOffset + 6] = value;
            output[outputOffset + 7] = value;
         } else {
            // The same butterfly as the column pass, applied along one line of work.
            int in0 = work[i];
            int in4 = work[i + 4];
            int diff26 = work[i + 2] - work[i + 6];
            int sum26 = work[i + 2] + work[i + 6];
            int diff04 = in0 - in4;
            int rot26 = fixedMul(diff26, 362) - sum26;
            int even2 = diff04 - rot26;
            int even1 = diff04 + rot26;
            int sum04 = in0 + in4;
            int even3 = sum04 - sum26;
            int even0 = sum04 + sum26;
            int z10 = work[i + 5] - work[i + 3];
            int z11 = work[i + 1] + work[i + 7];
            int z13 = work[i + 3] + work[i + 5];
            int odd7 = z11 + z13;
            int odd11 = fixedMul(z11 - z13, 362);
            int z12 = work[i + 1] - work[i + 7];
            int z5 = fixedMul(z10 + z12, 196);
            int odd10 = fixedMul(-z10, 277) - z5;
            int odd6 = fixedMul(z12, 669) - z5 - odd7;
            int odd5 = odd6 - odd11;
            int odd4 = odd10 - odd5;
            output[outputOffset] = (byte)clampTable[(even0 + odd7 + 1024 >> 11) + 128 + 256];
            output[outputOffset + 1] = (byte)clampTable[(even1 + odd6 + 1024 >> 11) + 128 + 256];
            output[outputOffset + 2] = (byte)clampTable[(even2 - odd5 + 1024 >> 11) + 128 + 256];
            output[outputOffset + 3] = (byte)clampTable[(even3 - odd4 + 1024 >> 11) + 128 + 256];
            output[outputOffset + 4] = (byte)clampTable[(even3 + odd4 + 1024 >> 11) + 128 + 256];
            output[outputOffset + 5] = (byte)clampTable[(even2 + odd5 + 1024 >> 11) + 128 + 256];
            output[outputOffset + 6] = (byte)clampTable[(even1 - odd6 + 1024 >> 11) + 128 + 256];
            output[outputOffset + 7] = (byte)clampTable[(even0 - odd7 + 1024 >> 11) + 128 + 256];
         }

         // stride is the plane width in samples, moving to the next output line.
         outputOffset += stride;
      }

   }

   // Converts the decoded YCbCr planes of the current block row to packed RGB.
   private void convertColors(boolean reduced) {
      // rows is one MCU row of output lines; firstRow is its first frame line.
      int rows = this.maxV * 8;
      int firstRow = rows * this.rowsDone;
      int[] rowPos = new int[3];
      int[] rowStep = new int[3];
      int[] colPos = new int[3];
      int[] colStep = new int[3];
      // Steps use 11-bit fixed point: vSampling 1 with maxV 2 gives 1024, so each chroma row
      // serves two output lines.
      if(this.componentCount == 3) {
         rowPos[0] = 0;
         rowStep[0] = (this.vSampling[0] << 11) / this.maxV;
         colStep[0] = (this.hSampling[0] << 11) / this.maxH;
         rowPos[1] = 0;
         rowStep[1] = (this.vSampling[1] << 11) / this.maxV;
         colStep[1] = (this.hSampling[1] << 11) / this.maxH;
         rowPos[2] = 0;
         rowStep[2] = (this.vSampling[2] << 11) / this.maxV;
         colStep[2] = (this.hSampling[2] << 11) / this.maxH;
      }

      // Reduced mode covers one MCU, normally maxH*8 wide; the last MCU of a row converts only the
      // leftover columns, e.g. 4 for width 100 with maxH 2.
      if(!reduced) {
         this.rowWidth = this.frameWidth;
      } else {
         this.rowWidth = this.blocksLeft == 0 ? this.frameWidth % (this.maxH * 8) : this.maxH * 8;
         if(this.rowWidth == 0) {
            this.rowWidth = this.maxH * 8;
         }
      }

      int[] out = reduced ? this.reducedPixels : this.pixels;

      for(int row = 0; row < rows; ++row) {
         // Lines past frameHeight are skipped, and only frames with three components produce
         // output here.
         if(firstRow + row < this.frameHeight && this.componentCount == 3) {
            int outPos = (firstRow + row) * this.frameWidth;
            if(reduced) {
               // Finds the MCU's x as the padded luma width minus the MCUs from this one to the
               // row end. With 13 luma blocks per line, maxH 2 and 7 MCUs, the first MCU gives 112
               // - 7*16 = 0 and the last gives 112 - 16 = 96.
               int startPos = outPos + ((this.compBlocksPerLine[0] + 1 & ~1) * 8 - (this.blocksLeft / this.blocksPerRestart + 1) * this.maxH * 8);
               // Set only from the first visible line, so it is the MCU's top-left frame offset.
               if(this.pendingOutPos == -1) {
                  this.pendingOutPos = startPos;
               }

               outPos = row * this.maxH * 8;
            }

            // Plane line is the fixed-point row position >> 11 times the plane stride.
            int lumaRow = (rowPos[0] >> 11) * (reduced ? this.hSampling[0] * 8 : this.compBlocksPerLine[0] * 8);
            rowPos[0] += rowStep[0];
            colPos[0] = 0;
            int cbRow = (rowPos[1] >> 11) * (reduced ? this.hSampling[1] * 8 : this.compBlocksPerLine[1] * 8);
            rowPos[1] += rowStep[1];
            colPos[1] = 0;
            int crRow = (rowPos[2] >> 11) * (reduced ? this.hSampling[2] * 8 : this.compBlocksPerLine[2] * 8);
            rowPos[2] += rowStep[2];
            colPos[2] = 0;
            // Three layouts are handled: 2:1:1 horizontal, 1:1:1, and a general fixed-point
            // stepping path.
            if(this.hSampling[0] == 2 && this.hSampling[1] == 1 && this.hSampling[2] == 1) {
               // two luma samples share one chroma pair
               for(int x = 0; x < this.rowWidth >> 1; ++x) {
                  int y = this.compPlanes[0][lumaRow + (x << 1)] & 255;
                  int cb = this.compPlanes[1][cbRow + x] & 255;
                  int cr = this.compPlanes[2][crRow + x] & 255;
                  short redOffset = crRedTable[cr];
                  short blueOffset = cbBlueTable[cb];
                  cb -= 128;
                  cr -= 128;
                  // Chroma offsets are computed once per pixel pair; green uses cb and cr centred
                  // at 0, with rounding at 11 fractional bits.
                  int greenOffset = 705 * cb + 1463 * cr + 1024 >> 11;
                  short red = clampTable[y + redOffset + 256];
                  short green = clampTable[y - greenOffset + 256];
                  short blue = clampTable[y + blueOffset + 256];
                  out[outPos++] = red << 16 | green << 8 | blue;
                  int y2 = this.compPlanes[0][lumaRow + (x << 1) + 1] & 255;
                  short red2 = clampTable[y2 + redOffset + 256];
                  short green2 = clampTable[y2 - greenOffset + 256];
                  short blue2 = clampTable[y2 + blueOffset + 256];
                  out[outPos++] = red2 << 16 | green2 << 8 | blue2;
               }

               // For an odd width the pairs stop one pixel short, so the last pixel is converted
               // alone; width 101 gives 50 pairs (100 pixels), and the last pixel uses luma 100
               // and chroma 50.
               if((this.frameWidth & 1) != 0 && this.blocksLeft == 0) {
                  int last = reduced ? 8 * this.maxH : this.frameWidth;
                  int y = this.compPlanes[0][lumaRow + last - 1] & 255;
                  int cb = this.compPlanes[1][cbRow + (last - 1 >> 1)] & 255;
                  int cr = this.compPlanes[2][crRow + (last - 1 >> 1)] & 255;
                  short blue = clampTable[y + cbBlueTable[cb] + 256];
                  cb -= 128;
                  cr -= 128;
                  short green = clampTable[y - (705 * cb + 1463 * cr + 1024 >> 11) + 256];
                  short red = clampTable[y + crRedTable[cr + 128] + 256];
                  out[outPos++] = red << 16 | green << 8 | blue;
               }
            } else if(this.hSampling[0] == 1 && this.hSampling[1] == 1 && this.hSampling[2] == 1) {
               // Every component has full horizontal resolution, so sample x serves pixel x
               // directly.
               for(int x = 0; x < this.rowWidth; ++x) {
                  int y = this.compPlanes[0][lumaRow + x] & 255;
                  int cb = this.compPlanes[1][cbRow + x] & 255;
                  int cr = this.compPlanes[2][crRow + x] & 255;
                  short blue = clampTable[y + cbBlueTable[cb] + 256];
                  cb -= 128;
                  cr -= 128;
                  short green = clampTable[y - (705 * cb + 1463 * cr + 1024 >> 11) + 256];
                  short red = clampTable[y + crRedTable[cr + 128] + 256];
                  out[outPos++] = red << 16 | green << 8 | blue;
               }
            } else {
               // Column positions step by colStep per pixel; hSampling 1 with maxH 4 gives 512,
               // reusing each chroma column for 4 pixels.
               for(int x = 0; x < this.rowWidth; ++x) {
                  int lumaCol = colPos[0] >> 11;
                  colPos[0] += colStep[0];
                  int y = this.compPlanes[0][lumaRow + lumaCol] & 255;
                  int cbCol = colPos[1] >> 11;
                  colPos[1] += colStep[1];
                  int cb = this.compPlanes[1][cbRow + cbCol] & 255;
                  int crCol = colPos[2] >> 11;
                  colPos[2] += colStep[2];
                  int cr = this.compPlanes[2][crRow + crCol] & 255;
                  short blue = clampTable[y + cbBlueTable[cb] + 256];
                  cb -= 128;
                  cr -= 128;
                  short green = clampTable[y - (705 * cb + 1463 * cr + 1024 >> 11) + 256];
                  short red = clampTable[y + crRedTable[cr + 128] + 256];
                  out[outPos++] = red << 16 | green << 8 | blue;
               }
            }
         }
      }
   }

   // Copies the buffered block column into the output image, subsampled by scaleShift.
   private void copyRowToPixels() {
      // Maps the MCU's frame position to output coordinates.
      int x = this.pendingOutPos % this.frameWidth;
      int y = this.pendingOutPos / this.frameWidth;
      int outX = x >> this.scaleShift;
      int outY = y >> this.scaleShift;
      int dst = outY * this.outWidth + outX;
      int src = 0;

      // Point sampling: each output line takes every 2^scaleShift-th pixel from every
      // 2^scaleShift-th buffered line, clipped to the output height. For example, scaleShift 1
      // with maxV 2 gives 8 lines.
      for(int row = 0; row < this.maxV * 8 >> this.scaleShift && row + outY < this.height; ++row) {
         for(int col = 0; col < this.rowWidth >> this.scaleShift; ++col) {
            this.pixels[dst + col] = this.reducedPixels[src + (col << this.scaleShift)];
         }

         dst += this.outWidth;
         src += this.maxH * 8 << this.scaleShift;
      }

   }

   static {
      // Null tables make the first constructor call initTables load them.
      clampTable = null;
      crRedTable = null;
      cbBlueTable = null;
      zigzag = null;
      dequantBase = null;
   }
}
