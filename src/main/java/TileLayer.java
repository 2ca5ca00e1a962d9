/*
 * Holds one page body as bytes and turns it into a laid-out document that can be painted and
 * queried. readBlock reads a tagged header from the stream and forwards most tags to AppServices
 * handlers. It then allocates rawBytes, copies ranges from a parent layer and reads the rest in
 * chunks, while initState parses the body header and parseOps walks the op stream to build the
 * cells line table, the breakpoint areas and a dirty rectangle. paint walks cells through
 * drawRows, drawRange and drawOps, takes images from ownCache and queues decodes on one static
 * DecodeThread. Nearly every reader shares the single cursor pos and the box fields, so the entry
 * points are synchronized and the search helpers save and restore them.
 */
import java.io.EOFException;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * applyTask is the DecodeTask entry point: it decodes one image with retries and stores the result
 * in ownCache. fillSlots is the method that hands cache slots to the shared decodeThread through
 * setTask.
 */
public class TileLayer implements DecodeTask {
    /**
     * Static three-int output filled by decodeRaw inside fillSlots; slot [2] is checked against
     * free cache room and [0]+[1] against room for buffer reuse. It is shared by every instance,
     * so it is only valid right after the decodeRaw call.
     */
    private static int[] scratchBuffer;

    /**
     * Stream offset computed at the start of readBlock from a 16-bit value, a caller-supplied high
     * part and the reader position.
     */
    private int baseOffset;
    /**
     * Second result of wrapText: the used length of the returned char array, which can be shorter
     * than the array itself.
     */
    private int wrappedLength;
    private byte code;
    /**
     * Line table built by parseOps kind 67. The first entryCount*6 ints are rows: [0] top in body
     * coordinates, [1] height, [2] index of the line's first record, [3] drawing cursor, [4] flags
     * (bit 1 visible, bit 2 keeps the line out of fixedLength), [5] top once hidden lines are
     * collapsed. After the rows come 4-int records (start, end, prevX, prevY); each line owns
     * 4*count+1 ints, so a zero start always ends its list.
     */
    private int[] cells;
    /**
     * When true, readBlock parses and reports the page while bytes are still arriving; when false
     * it parses once after the whole body is read.
     */
    final boolean progressive;
    private byte[] tagBytes;
    /**
     * Groups of four ints per area: left, top, width, height. The top is in uncollapsed body
     * coordinates and is passed through lineIndexOf before use, which drops areas on hidden lines.
     */
    private int[] breakpoints;

    /**
     * Set by header tag 67; initState clears priority when bit 1 of this value is set.
     */
    int mode = 0;
    final ConnectionWorker worker;
    int flags;
    private int headerType;
    private String source;
    private String baseUrl;
    private boolean highZoom;
    private boolean initialized;
    private boolean linesChanged;
    private int baseUrlOffset;
    private int titleOffset;
    private boolean hasEncoding;
    private int priority;
    private int pageCount;
    private int version = 1;
    private int docWidth;
    private int docHeight;
    private int viewWidth;
    private int viewHeight;
    private int scaledWidth;
    private int scaledHeight;
    private int viewScale;
    private int prevScale;
    private boolean drawFull;
    /**
     * bx, by, bw, bh hold the visible area in body coordinates, set by setPlacement; addDirty and
     * isFilledAt ignore anything outside it.
     */
    int bx;
    int by;
    int bw;
    int bh;
    /**
     * Union of changed areas in collapsed coordinates. A dirtyW above zero means a repaint is
     * pending; emitCounts and emitCountsToStore report the rectangle and clear it by zeroing
     * dirtyW.
     */
    private int dirtyX;
    private int dirtyY;
    private int dirtyW;
    private int dirtyH;
    private int sectionA;
    private int sectionB;
    boolean hasTimers;
    private int entryCount;
    /**
     * Largest byte distance between two op ranges that addRecord and drawRange still merge into
     * one range, read from the line table header.
     */
    private int gapLimit;
    /**
     * Height of the visible lines whose flag bit 2 is clear; paint draws this top band unscaled
     * and setPlacement leaves y values inside it unscaled.
     */
    private int fixedLength;
    private int imageBase;
    /**
     * linkStart and linkEnd bound the link section announced by op 76; zero linkStart means the
     * page has none, which setRect and buildAttachment check.
     */
    private int linkStart;
    private int linkEnd;
    private int baseLine;
    private TextSearch search;
    TileLayer parent;
    PageCache cache;
    private String keyList;
    private byte[] rawBytes;
    /**
     * Offset of the first op after the body header; zero means initState has not run yet, which
     * readBlock uses to decide when to parse the header in progressive mode.
     */
    private int contentStart;
    /**
     * Count of body bytes present in rawBytes; parsing, findTag and inBounds never read at or past
     * it.
     */
    private int loadedEnd;
    /**
     * Cursor into a select field's option list, set by seekEntry, moved by advanceEntry and read
     * by readEntryRef and lookupFlag.
     */
    private int blockPos = 0;
    /**
     * Values loaded by loadStore; drawFrame consumes each one with remove, so an override is
     * applied to a field at most once.
     */
    private Hashtable overrides = new Hashtable<>();
    private Vector nameList = new Vector<>();
    private String keyA;
    private String keyB;
    /**
     * Wrapped multi-line field text keyed by the text's hashCode, created lazily in drawFrame and
     * dropped by paint when the scale changes to full width.
     */
    private Hashtable charCache;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    /**
     * Absolute position of the previous drawing op; op boxes are stored as deltas, so parseOps
     * adds this to each box and storeEntry saves it so drawing can restart in the middle of the
     * stream.
     */
    private int prevX;
    private int prevY;
    /**
     * Single read cursor shared by every read helper; each helper advances it past what it read.
     */
    private int pos;
    /**
     * Static scratch for text decoding and wrapping; drawOps and drawFrame fall back to a new
     * array when the text is longer than its 512 chars.
     */
    private static final char[] charBuf = new char[512];
    /**
     * Position used by computeHeader to read the kind 116 block; zero means the page has no such
     * block.
     */
    private int extraOffset;
    private final boolean debugMode = false;
    private boolean loading;
    /**
     * One decode thread shared by all layers; paint brackets its work with acquire and taskDone on
     * it.
     */
    private static final DecodeThread decodeThread = new DecodeThread();
    private PageCache ownCache = new PageCache();
    /**
     * One-slot arrays passed to image decoding as reusable buffers; each decode path sets slot 0
     * back to null afterwards so no image stays referenced.
     */
    static Image2[] sharedImages = new Image2[1];
    static Image2[] tmpImages;
    private static int lastStart;
    private static int lastEnd;
    int activeCount;
    /**
     * rectStart is where findAndDraw resumes in the link section; -1 disables it until setRect
     * stores a new area.
     */
    private int rectStart;
    private int rectX;
    private int rectY;
    private int rectW;
    private int rectH;
    /**
     * Number of options left in the select list being walked by advanceEntry, also returned by
     * encodeItem.
     */
    private int optionsLeft;

    static {
        scratchBuffer = new int[3];
        tmpImages = new Image2[1];
        lastStart = -1;
        lastEnd = -1;
    }

    void readBlock(ResourceReader reader, DataInputStream stream, int base, int high) throws IOException {
        // The 16-bit value read here is joined with high as its upper bits and shifted by how far
        // the reader has moved past base. For example high 1 and a read value of 16 give 65552
        // plus that distance.
        this.baseOffset = (high << 16 | stream.readUnsignedShort()) + reader.getPosition() - base;
        this.worker.addBytes(this.baseOffset);
        this.worker.setPhase(3);
        int startPosition = reader.getPosition();
        long startTime = System.currentTimeMillis();
        // The header is a 24-bit length followed by entries, each a 1-byte tag, a 2-byte body
        // length and the body; the loop advances by length+3, so every case must consume exactly
        // length body bytes.
        int headerLength = this.readU24(stream);
        int[] gaps = null;
        int gapCount = 0;
        int length;
        for (int offset = 0; offset < headerLength; offset += length + 3) {
            byte tag = stream.readByte();
            length = stream.readUnsignedShort();
            switch (tag) {
                // Each record has a kind byte, optional binary data, two strings and an id. It is
                // forwarded to handler 16 only when kind is 1 to 9 and either everything is empty,
                // or the second string is non-empty and the data is valid UTF-8; otherwise only
                // the id goes to opInt.
                case 35: {
                    byte count = stream.readByte();
                    for (int i = 0; i < count; i++) {
                        byte kind = stream.readByte();
                        int dataLength = stream.readUnsignedShort();
                        byte[] data = null;
                        if (dataLength > 0) {
                            data = new byte[dataLength];
                            stream.readFully(data);
                        }
                        String first = stream.readUTF();
                        String second = stream.readUTF();
                        int id = stream.readInt();
                        if (kind >= 1 && kind <= 9 && (second.length() <= 0 && first.length() <= 0
                                && dataLength <= 0
                                || second.length() != 0 && data != null && Utf8Codec.isValid(data, 0, dataLength))) {
                            AppServices.instance.prepare();
                            AppServices.vm.pushOperand(id);
                            // The handler receives kind-1, so kinds 1 to 9 arrive as 0 to 8.
                            AppServices.vm.pushOperand(kind - 1);
                            AppServices.vm.push(AppServices.vm.internString(first));
                            AppServices.vm.push(AppServices.vm.internString(second));
                            if (dataLength > 0) {
                                AppServices.vm.push(AppServices.vm.appendBytes(data, 0, dataLength));
                            } else {
                                AppServices.vm.push(0);
                            }
                            AppServices.instance.execute(0, 16);
                        } else {
                            AppServices.instance.opInt(id);
                        }
                    }
                    break;
                }
                case 76:
                    // Stored for getCode and getPageCount; pageCount is a signed short here.
                    this.code = stream.readByte();
                    this.pageCount = stream.readShort();
                    break;
                case 99: {
                    byte count = stream.readByte();
                    for (int i = 0; i != count; i++) {
                        // The kind byte is present only when this flag equals 1; otherwise kind
                        // stays -1 and the record goes to handleRecord's default branch.
                        short hasKind = stream.readShort();
                        byte kind = -1;
                        if (hasKind == 1) {
                            kind = stream.readByte();
                        }
                        int id = stream.readInt();
                        int dataLength = stream.readUnsignedShort();
                        // kind 4 carries a name instead of a payload
                        if (kind == 4) {
                            DeviceBase.pendingId = id;
                            DeviceBase.pendingName = stream.readUTF();
                            DeviceBase.applyFlag("md");
                            AppServices.instance.flush();
                            AppServices.instance.prepare();
                            AppServices.vm.push(AppServices.vm.internString(DeviceBase.pendingName));
                            AppServices.instance.execute(0, 14);
                        } else {
                            byte[] data = new byte[dataLength];
                            stream.readFully(data);
                            this.handleRecord(kind, id, data);
                        }
                    }
                    break;
                }
                case 102: {
                    DeviceBase.readResources(stream, length);
                    // The thread runs at priority 1 while the worker aborts and DeviceBase
                    // refreshes, and the previous priority is restored afterwards.
                    int threadPriority = Thread.currentThread().getPriority();
                    Thread.currentThread().setPriority(1);
                    this.worker.abort();
                    DeviceBase.refresh(true);
                    Thread.currentThread().setPriority(threadPriority);
                    break;
                }
                case 114: {
                    String url = stream.readUTF();
                    String currentUrl = this.worker.getUrl();
                    // A prefetched callback ignores a redirect to a different URL. Otherwise the
                    // URL is saved as the worker's fallback and readBlock ends at once with a
                    // RuntimeException, before any body is read.
                    if (reader.isCallbackPrefetched() && !url.equals(currentUrl)) {
                        break;
                    }
                    this.worker.fallbackUrl = url;
                    throw new RuntimeException();
                }
                default:
                    // For a prefetched callback every tag not handled above skips straight to the
                    // readResources call after this switch. Inside the inner switch, continue
                    // resumes the header loop, so offset still advances.
                    if (!reader.isCallbackPrefetched()) {
                        switch (tag) {
                            case 43:
                            case 119: {
                                // Tags 43 and 119 share one handler and both carry a single 24-bit
                                // value.
                                int value = this.readU24(stream);
                                AppServices.instance.prepare();
                                AppServices.vm.pushOperand(value);
                                AppServices.instance.execute(0, 73);
                                continue;
                            }
                            case 45: {
                                int value = this.readU24(stream);
                                AppServices.instance.prepare();
                                AppServices.vm.pushOperand(value);
                                AppServices.instance.execute(0, 80);
                                continue;
                            }
                            case 67:
                                this.mode = stream.readUnsignedByte();
                                continue;
                            case 68: {
                                String first = stream.readUTF();
                                String second = stream.readUTF();
                                String third = stream.readUTF();
                                AppServices.instance.prepare();
                                // Selector 0 with three strings and three empty slots. Tags 78 and
                                // 80 call the same handler 67 with selectors 1 and 2, and push
                                // their fifth or sixth string before the third.
                                AppServices.vm.pushOperand(0);
                                AppServices.vm.push(AppServices.vm.internString(first));
                                AppServices.vm.push(AppServices.vm.internString(second));
                                AppServices.vm.push(AppServices.vm.internString(third));
                                AppServices.vm.push(0);
                                AppServices.vm.push(0);
                                AppServices.vm.push(0);
                                AppServices.instance.execute(this.reserveRef(), 67);
                                continue;
                            }
                            case 70: {
                                String first = stream.readUTF();
                                long number = stream.readLong();
                                String second = stream.readUTF();
                                String third = stream.readUTF();
                                byte optionCount = stream.readByte();
                                String optionO = null;
                                String optionS = null;
                                // Options are a char code and a string; only 'o' and 's' are kept,
                                // a later repeat replaces an earlier one and the rest are read and
                                // dropped.
                                for (int i = 0; i < optionCount; i++) {
                                    char option = (char) stream.readByte();
                                    String value = stream.readUTF();
                                    switch (option) {
                                        case 'o':
                                            optionO = value;
                                            break;
                                        case 's':
                                            optionS = value;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                AppServices.instance.prepare();
                                AppServices.vm.push(AppServices.vm.internString(first));
                                AppServices.vm.pushOperand(DeviceBase.nextId());
                                AppServices.vm.push(AppServices.vm.internString(second));
                                AppServices.vm.push(AppServices.vm.internString(third));
                                if (optionO != null) {
                                    AppServices.vm.push(AppServices.vm.internString(optionO));
                                } else {
                                    AppServices.vm.push(0);
                                }
                                if (optionS != null) {
                                    AppServices.vm.push(AppServices.vm.internString(optionS));
                                } else {
                                    AppServices.vm.push(0);
                                }
                                // The 64-bit number is pushed last, as a reference produced by
                                // writeLongRef.
                                AppServices.vm.push(AppServices.vm.writeLongRef(number));
                                AppServices.instance.execute(this.reserveRef(), 65);
                                continue;
                            }
                            case 72: {
                                String first = stream.readUTF();
                                String second = stream.readUTF();
                                String query = stream.readUTF();
                                String server = stream.readUTF();
                                // With no server given, the value of the auth_server parameter in
                                // the query is used, ending at the next character with code 38 or
                                // at the end of the query. For example a prefix at index 4 gives
                                // valueStart 16, and an empty value leaves server empty.
                                if (server.equals("") && query != null) {
                                    String prefix = "auth_server=";
                                    int index = query.indexOf(prefix);
                                    if (index > -1) {
                                        int valueStart = index + prefix.length();
                                        int valueEnd = query.indexOf(38, valueStart);
                                        if (valueEnd < 0) {
                                            valueEnd = query.length();
                                        }
                                        if (valueEnd > valueStart) {
                                            server = query.substring(valueStart, valueEnd);
                                        }
                                    }
                                }
                                AppServices.instance.prepare();
                                AppServices.vm.push(AppServices.vm.internString(server));
                                AppServices.vm.push(AppServices.vm.internString(first));
                                AppServices.vm.push(AppServices.vm.internString(second));
                                AppServices.vm.push(AppServices.vm.internString(query));
                                AppServices.instance.execute(this.reserveRef(), 64);
                                continue;
                            }
                            case 75: {
                                int index = stream.readUnsignedByte();
                                String value = stream.readUTF();
                                // Index 0 writes the value into slot 1 of the session entry for
                                // the reader's layout; every other index becomes a DeviceBase
                                // setting.
                                if (index == 0) {
                                    Layout layout = reader.getLayout();
                                    ((Object[]) CallbackTarget.sessions.get(layout.getId()))[1] = value;
                                    continue;
                                }
                                DeviceBase.putSetting(index, value, true);
                                continue;
                            }
                            case 78: {
                                String first = stream.readUTF();
                                String second = stream.readUTF();
                                String third = stream.readUTF();
                                String fourth = stream.readUTF();
                                String fifth = stream.readUTF();
                                AppServices.instance.prepare();
                                AppServices.vm.pushOperand(1);
                                AppServices.vm.push(AppServices.vm.internString(first));
                                AppServices.vm.push(AppServices.vm.internString(second));
                                AppServices.vm.push(AppServices.vm.internString(fifth));
                                AppServices.vm.push(AppServices.vm.internString(third));
                                AppServices.vm.push(AppServices.vm.internString(fourth));
                                AppServices.vm.push(0);
                                AppServices.instance.execute(this.reserveRef(), 67);
                                continue;
                            }
                            case 79: {
                                // ranges that are copied from the parent layer instead of being read
                                gapCount = (length - 2) / 9;
                                gaps = new int[3 * gapCount];
                                stream.readUnsignedShort();
                                byte[] data = new byte[9 * gapCount];
                                stream.readFully(data);
                                for (int i = 0; i < gapCount; i++) {
                                    gaps[3 * i + 0] = this.readU24Bytes(data, 9 * i + 0);
                                    gaps[3 * i + 1] = this.readU24Bytes(data, 9 * i + 3);
                                    gaps[3 * i + 2] = this.readU24Bytes(data, 9 * i + 6);
                                }
                                continue;
                            }
                            case 80: {
                                String first = stream.readUTF();
                                String second = stream.readUTF();
                                String third = stream.readUTF();
                                String fourth = stream.readUTF();
                                String fifth = stream.readUTF();
                                String sixth = stream.readUTF();
                                AppServices.instance.prepare();
                                AppServices.vm.pushOperand(2);
                                AppServices.vm.push(AppServices.vm.internString(first));
                                AppServices.vm.push(AppServices.vm.internString(second));
                                AppServices.vm.push(AppServices.vm.internString(sixth));
                                AppServices.vm.push(AppServices.vm.internString(third));
                                AppServices.vm.push(AppServices.vm.internString(fourth));
                                AppServices.vm.push(AppServices.vm.internString(fifth));
                                AppServices.instance.execute(this.reserveRef(), 67);
                                continue;
                            }
                            case 87: {
                                stream.readUTF();
                                stream.readUTF();
                                // The first two strings are skipped. keyA and keyB name the fields
                                // that drawFrame fills from overrides "0" and "1", and the names
                                // added here are never given overrides.
                                this.keyA = stream.readUTF();
                                this.keyB = stream.readUTF();
                                byte count = stream.readByte();
                                for (int i = 0; i < count; i++) {
                                    String name = stream.readUTF();
                                    this.nameList.addElement(name);
                                }
                                continue;
                            }
                            case 100: {
                                // The whole body is stored in the record store under "resource",
                                // lastId is reset to -1 and handler 79 is run.
                                byte[] data = new byte[length];
                                stream.readFully(data, 0, length);
                                AppServices.recordStore.writeRecord("resource", 6, data);
                                DeviceBase.lastId = -1;
                                AppServices.instance.prepare();
                                AppServices.instance.execute(0, 79);
                                continue;
                            }
                            case 101: {
                                int id = stream.readInt();
                                byte kind = stream.readByte();
                                String text = stream.readUTF();
                                AppServices.instance.prepare();
                                AppServices.vm.push(AppServices.vm.internString(text));
                                AppServices.vm.pushOperand(id);
                                AppServices.vm.pushOperand(kind);
                                AppServices.instance.execute(this.reserveRef(), 58);
                                continue;
                            }
                            case 103:
                                // Handler 17 runs only while AppServices is not busy; the tag has
                                // no body to read.
                                if (!AppServices.isBusy) {
                                    AppServices.instance.mark();
                                    AppServices.instance.prepare();
                                    AppServices.instance.execute(0, 17);
                                }
                                continue;
                            case 108:
                                Notifier.post(stream.readInt());
                                continue;
                            case 111: {
                                short duration = stream.readShort();
                                // The duration is always read so the stream stays aligned, but
                                // only a progressive layer passes it to the worker.
                                if (this.progressive) {
                                    this.worker.setLastDuration(duration);
                                }
                                continue;
                            }
                            case 112: {
                                AppServices.platform.storeText(stream.readUTF());
                                continue;
                            }
                            default:
                                // Unknown tags are handed to DeviceBase.readResources with their
                                // body length.
                                DeviceBase.readResources(stream, length);
                                continue;
                        }
                    }
                    DeviceBase.readResources(stream, length);
                    break;
            }
        }
        // The body length is 24 bits, read as one byte and one short.
        int dataLength = (stream.readUnsignedByte() << 16) + stream.readUnsignedShort();
        this.worker.setDepth(dataLength);
        int attempt = 0;
        // Up to five allocation attempts. The first failure disposes the parent's images and
        // releases memory. Later ones clear the parent's bytes only when its activeCount is zero,
        // then run handler 55 with attempt-1. After five failures rawBytes stays null and the
        // allocation below is tried once more without a catch.
        while (attempt <= 4) {
            try {
                this.rawBytes = new byte[dataLength];
            } catch (Throwable e) {
                AppServices.instance.cancel();
                this.worker.recovery.attempt(attempt > 1);
                if (attempt == 0) {
                    if (this.parent != null) {
                        this.parent.dispose(false);
                    }
                    AppServices.instance.releaseMemory(true);
                } else {
                    if (this.parent != null && this.parent.activeCount == 0) {
                        this.parent.clearData();
                        this.parent.dispose(true);
                    }
                    AppServices.vm.pushOperand(attempt - 1);
                    AppServices.instance.execute(0, 55);
                }
                attempt++;
                continue;
            }
            break;
        }
        // Gaps are filled from the parent's bytes, so if memory recovery already dropped them the
        // read fails as an OutOfMemoryError.
        if (this.parent != null && gapCount > 0 && this.parent.rawBytes == null) {
            this.rawBytes = null;
            throw new OutOfMemoryError();
        }
        int gapEnd = 0;
        // Gaps must be sorted by target, must not overlap, must fit in the body and must lie
        // inside the parent's buffer. For example (0,100,50) then (200,140,10) fails, because
        // target 140 is below the previous end of 150.
        for (int i = 0; i < gapCount; i++) {
            int gapSource = gaps[3 * i + 0];
            int gapTarget = gaps[3 * i + 1];
            int gapLength = gaps[3 * i + 2];
            if (this.parent == null || gapTarget < gapEnd || gapTarget + gapLength > dataLength
                    || gapSource + gapLength > this.parent.rawBytes.length) {
                this.rawBytes = null;
                throw new IOException();
            }
            gapEnd = gapTarget + gapLength;
        }
        if (this.rawBytes == null) {
            this.rawBytes = new byte[dataLength];
        }
        // Parent ranges are copied before the parent reference is cleared; afterwards only the
        // shared cache link to it remains.
        for (int i = 0; i < gapCount; i++) {
            this.parent.copyFrom(this.rawBytes, gaps[3 * i + 1], gaps[3 * i + 0], gaps[3 * i + 2]);
        }
        this.parent = null;
        this.setCacheLimit(DeviceBase.cacheKb * 1024);
        this.loadedEnd = 0;
        int gapIndex = 0;
        int parsed = 0;
        // Reads about 1 KB per round. A read is capped so it stops exactly at the next gap target,
        // and a gap is jumped over because its bytes were already copied. For example loadedEnd
        // 900 with the next gap at 1000 gives a read of at most 100 bytes.
        while (this.loadedEnd < dataLength) {
            int chunkStart = this.loadedEnd;
            while (this.loadedEnd - chunkStart < 1024 && this.loadedEnd < dataLength) {
                int min = Math.min(1024, Math.min(gapIndex < gapCount ? gaps[3 * gapIndex + 1] - this.loadedEnd : 1024,
                        dataLength - this.loadedEnd));
                if (gapIndex < gapCount && this.loadedEnd == gaps[3 * gapIndex + 1]) {
                    this.loadedEnd += gaps[3 * gapIndex + 2];
                    gapIndex++;
                    continue;
                }
                int read = reader.read(this.rawBytes, this.loadedEnd, min);
                // reader.read may return fewer bytes than asked; only a negative result ends the
                // body early, as an EOFException.
                if (read < 0) {
                    throw new EOFException();
                }
                this.loadedEnd += read;
            }
            if (this.progressive) {
                // The header is parsed once at least 2000 bytes, or the whole body, are present.
                // parsed then starts at contentStart and later holds the offset of the first op
                // that parseFrom has not handled yet.
                if (this.contentStart == 0 && (this.loadedEnd >= 2000 || this.loadedEnd == dataLength)) {
                    this.initState();
                    parsed = this.contentStart;
                    this.emitStateNow();
                    this.ownCache.setClock(this.scaleFactor());
                }
                if (this.contentStart > 0) {
                    // Existing cache slots whose data has just arrived are refreshed before more
                    // ops are parsed.
                    this.refreshImages();
                    parsed = this.parseFrom(parsed);
                }
                // linesChanged is set when a line table is parsed; the sections are sent to
                // handler 60 only for pages with timers while the worker is not enabled.
                if (this.linesChanged) {
                    this.linesChanged = false;
                    if (this.hasTimers && !this.worker.isEnabled()) {
                        AppServices.instance.prepare();
                        AppServices.vm.pushOperand(this.sectionA);
                        AppServices.vm.pushOperand(this.sectionB);
                        AppServices.instance.execute(this.reserveRef(), 60);
                    }
                }
            }
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed != 0L) {
            // Reports throughput in bytes per second. For example 50000 bytes in 250 ms gives
            // 50000*1000/250 = 200000. A zero elapsed time skips the report to avoid dividing by
            // zero.
            ConnectionWorker.recordDuration((int) ((reader.getPosition() - startPosition) * 1000L / elapsed));
        }
        if (this.progressive) {
            if (this.extraOffset != 0) {
                AppServices.instance.prepare();
                AppServices.instance.execute(this.reserveRef(), 61);
            }
        } else {
            // A layer that is not progressive parses the header and every op once, only after the
            // full body is in memory.
            this.initState();
            this.ownCache.setClock(this.scaleFactor());
            this.parseFrom(this.contentStart);
        }
    }

    // skips the body of an op whose code was already read
    private void op(int opcode) {
        // For ops 66, 70, 73 and 84 the caller has already read the 10-byte box, so only the rest
        // is skipped. 66 has a 4-byte color. 70 has color, kind and flags, two strings, then 5
        // more bytes. 73 has color and a 3-byte index, then params. 84 has color and font, params,
        // then a length-prefixed text. 76 is three 24-bit values, and 77 and 83 carry a 24-bit
        // length.
        switch (opcode) {
            case 66:
                this.pos += 4;
                break;
            case 70:
                this.pos += 6;
                this.pos = this.readShort() + this.pos;
                this.pos = this.readShort() + this.pos + 5;
                break;
            case 73:
                this.pos += 7;
                this.skipOps();
                break;
            case 76:
                this.pos += 9;
                break;
            case 77:
                this.pos++;
                this.pos = this.readInt24() + this.pos;
                break;
            case 83:
                this.pos = this.readInt24() + this.pos;
                break;
            case 84:
                this.pos += 6;
                this.skipOps();
                this.pos = this.readShort() + this.pos;
                break;
            default:
                break;
        }
    }

    private void copyOut(byte[] target, int offset, int length) {
        System.arraycopy(this.rawBytes, this.pos, target, offset, length);
        this.pos += length;
    }

    private int readShortValue() {
        // Sign-extends the 16-bit value, so a stored 0xFFFF becomes -1.
        return (short) this.readShort();
    }

    private int scaleLength(int value) {
        // Maps a body coordinate by the ratio of the worker's getTimeout value to scaledWidth,
        // rounding edges so adjacent boxes meet. For example 240/480 and value 9 give
        // (10*240-1)/480 = 4.
        return ((value + 1) * this.worker.getTimeout() - 1) / this.scaledWidth;
    }

    private int parseFrom(int start) {
        return this.parseOps(start);
    }

    private void skipOps() {
        // A param list is a count byte followed by entries of a 1-byte tag, a 2-byte length and
        // the body.
        for (int count = this.readOpcode(); count > 0; count--) {
            this.pos++;
            this.pos = this.readShort() + this.pos;
        }
    }

    void loadByName(String name) {
        // loading keeps initState from changing DeviceBase.layoutFlag and parseOps from adding to
        // pendingBytes for a saved page.
        this.loading = true;
        int attempt = 0;
        while (attempt <= 4) {
            try {
                // A null result means no saved page: the load is cancelled, handler 4 runs and the
                // worker phase becomes 7. A throw gets the same memory recovery as in readBlock,
                // for up to five attempts.
                this.rawBytes = AppServices.savedPages.readFile(name, 47404304);
                if (this.rawBytes != null) {
                    break;
                }
                this.dropCache();
                AppServices.instance.execute(0, 4);
                this.worker.setPhase(7);
                return;
            } catch (Throwable e) {
                AppServices.instance.cancel();
                this.worker.recovery.attempt(attempt > 1);
                if (attempt == 0) {
                    if (this.parent != null) {
                        this.parent.dispose(false);
                    }
                    AppServices.instance.releaseMemory(true);
                } else {
                    AppServices.vm.pushOperand(attempt - 1);
                    AppServices.instance.execute(0, 55);
                }
                attempt++;
            }
        }
        if (this.rawBytes == null) {
            this.worker.setPhase(7);
            return;
        }
        try {
            // A saved page must start with header type 16. It is parsed in one pass, and any
            // failure while parsing sets phase 7 instead of 5.
            if (this.readUByte(0) != 16) {
                this.worker.setPhase(7);
                return;
            }
            this.loadedEnd = this.rawBytes.length;
            this.initState();
            this.emitStateNow();
            this.parseFrom(this.contentStart);
            if (this.extraOffset != 0) {
                AppServices.instance.prepare();
                AppServices.instance.execute(this.reserveRef(), 61);
            }
            this.worker.setPhase(5);
        } catch (Throwable e) {
            this.worker.setPhase(7);
        }
    }

    void emitText(String first, String second, String third) {
        AppServices.instance.prepare();
        AppServices.vm.pushOperand(DeviceBase.nextId());
        AppServices.vm.push(AppServices.vm.internString(first));
        AppServices.vm.push(AppServices.vm.internString(second));
        AppServices.vm.push(AppServices.vm.internString(third));
        AppServices.instance.execute(this.reserveRef(), 66);
    }

    public synchronized int selectSource(String url, int unused, int[] bounds) {
        // Calling again with the same URL while a search exists moves to the next match instead of
        // searching again.
        if (url.equals(this.worker.currentUrl) && this.search != null) {
            return this.cycleSelection(bounds);
        }
        if (this.search != null) {
            this.resetSource();
        }
        this.worker.currentUrl = url;
        this.search = new TextSearch();
        // The search starts at the first op, with a key derived from the URL. The selection starts
        // at 0 only if none was set, and bounds, when given, receive the selected match's
        // rectangle.
        this.search.search(this, this.contentStart, DeviceBase.urlKey(url));
        if (this.search.hasResults()) {
            if (this.worker.selected == -1) {
                this.worker.selected = 0;
            }
            if (bounds != null) {
                this.fillSelection(bounds);
            }
            return 1;
        }
        return 0;
    }

    public void flush() {
        // The dirty rectangle goes to handler 63 only when fillSlots found no image left to
        // decode, so a repaint is requested once pending decodes are done.
        if (!this.fillSlots() && this.hasPending()) {
            AppServices.instance.prepare();
            this.emitCounts();
            AppServices.instance.execute(this.reserveRef(), 63);
        }
    }

    private void releaseCache() {
        // With a limited cache, the reserve is added back to the capacity before the link to the
        // parent's cache is dropped.
        if (this.ownCache.capacityLimit > 0 && this.ownCache.reserve > 0) {
            this.ownCache.setCapacity(this.ownCache.capacityLimit + this.ownCache.reserve, 0);
        }
        this.cache = null;
    }

    boolean detach() {
        // The null check runs without the lock, so the lock is only taken when there is something
        // to release.
        if (this.cache != null) {
            synchronized (this) {
                this.releaseCache();
            }
            return true;
        }
        return false;
    }

    synchronized int findSection(int start) {
        // Skips the opcode, the box count byte and its 10-byte boxes, then a 2-byte
        // length-prefixed field, and then scans the param list. It returns a reference to the
        // first param with tag 116, or 0 when there is none.
        this.pos = start + 1;
        this.pos = 10 * this.readOpcode() + this.pos;
        this.pos = this.readShort() + this.pos;
        int count = this.readOpcode();
        while (count > 0) {
            switch (this.readOpcode()) {
                case 116:
                    return this.readRefAt(this.pos);
                default:
                    this.pos = this.readShort() + this.pos;
                    count--;
                    continue;
            }
        }
        return 0;
    }

    private boolean hasPending() {
        return this.dirtyW > 0;
    }

    public void dispose(boolean all) {
        synchronized (this) {
            // all drops every cached image and marks each slot failed; otherwise syncCache(true)
            // drops only images outside the visible area.
            if (all) {
                this.markAllDirty();
            } else {
                this.syncCache(true);
            }
        }
    }

    void computeBounds(int end, int x, int y) {
        // Adds up the box deltas of every drawing op before end to get the absolute origin there,
        // then leaves x plus that sum in boxX and y plus it in boxY. pos, boxW and boxH are
        // restored, so the caller's box size is kept.
        int savedPos = this.pos;
        int savedW = this.boxW;
        int savedH = this.boxH;
        int sumX = 0;
        int sumY = 0;
        this.pos = this.contentStart;
        while (this.pos < end) {
            int opcode = this.readOpcode();
            switch (opcode) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readBox();
                    sumX += this.boxX;
                    sumY += this.boxY;
                    break;
                default:
                    break;
            }
            this.op(opcode);
        }
        this.boxX = x + sumX;
        this.boxY = y + sumY;
        this.boxW = savedW;
        this.boxH = savedH;
        this.pos = savedPos;
    }

    public synchronized void resetSource() {
        this.search = null;
        this.worker.currentUrl = null;
        this.worker.selected = -1;
    }

    void setRect(int x, int y, int width, int height) {
        // With no link section, rectStart becomes -1 and findAndDraw returns 0 at once.
        if (this.linkStart == 0) {
            this.rectStart = -1;
            return;
        }
        this.rectStart = this.linkStart;
        this.rectX = x;
        this.rectY = y;
        this.rectW = width;
        this.rectH = height;
    }

    void clearData() {
        this.rawBytes = null;
        this.rectStart = -1;
        this.linkStart = 0;
    }

    TileLayer(ConnectionWorker connectionWorker, TileLayer tileLayer, boolean progressive) {
        this.initialized = true;
        this.charCache = null;
        // A child layer reads its parent's ownCache as cache, so images already decoded can be
        // moved over by getImage instead of decoded again.
        if (tileLayer != null) {
            this.parent = tileLayer;
            this.cache = tileLayer.ownCache;
        }
        this.worker = connectionWorker;
        this.progressive = progressive;
        this.flags = connectionWorker.getFlags();
        // When the worker's flags differ from the parent's, the parent's cached images are all
        // discarded.
        if (tileLayer != null && this.flags != tileLayer.flags) {
            tileLayer.dispose(true);
        }
    }

    private void dropCache() {
        AppServices.instance.cancel();
    }

    int size() {
        return this.rawBytes.length;
    }

    void emitStateNow() {
        this.emitState(true);
    }

    int getFixedLength() {
        return this.fixedLength;
    }

    private int reserveRef() {
        // The worker's retry count is passed as the first argument of each execute call made for
        // this page.
        return this.worker.getRetryCount();
    }

    public void handleRecord(int type, int id, byte[] data) {
        switch (type) {
            // Type 3 goes to ServerRecords. Type 17 is stored only when its id differs from the
            // current session, and a change is then announced. Every other type goes to handler
            // 15, with the payload replaced by 0 when validate rejects it.
            case 3:
                ServerRecords.apply(id, data);
                AppServices.instance.flush();
                break;
            case 17:
                if (id != SessionState.current) {
                    SessionState.store(id, data);
                    AppServices.instance.flush();
                    CallbackTarget.notifyChange(SessionState.current);
                }
                break;
            default:
                AppServices.instance.cancel();
                AppServices.vm.pushOperand(type);
                AppServices.vm.pushOperand(id);
                if (!validate(type, data, 0, data.length)) {
                    AppServices.vm.push(0);
                } else {
                    AppServices.vm.push(AppServices.vm.appendBytes(data, 0, data.length));
                }
                AppServices.instance.execute(0, 15);
                break;
        }
    }

    private void initState() {
        synchronized (this) {
            // Body header: 1-byte type, 16-bit width, 24-bit height, 16-bit priority, a title
            // string kept only by its offset, length-prefixed tag bytes, the base URL, the source,
            // a flag byte, a 16-bit baseline and a 24-bit image base; the ops start right after.
            this.pos = 0;
            this.headerType = this.readOpcode();
            this.docWidth = this.readShort();
            this.docHeight = this.readInt24();
            // scaledWidth and scaledHeight are never smaller than the view, so a small page fills
            // it.
            this.scaledWidth = Math.max(this.docWidth, this.viewWidth);
            this.scaledHeight = Math.max(this.docHeight, this.viewHeight);
            this.priority = this.readShort();
            if ((this.getModeValue() & 1) != 0) {
                this.priority = 0;
            }
            this.titleOffset = this.pos;
            this.pos = this.readShort() + this.pos;
            int tagLength = this.readShort();
            if (tagLength > 0) {
                this.tagBytes = new byte[tagLength];
                this.copyOut(this.tagBytes, 0, tagLength);
            }
            this.baseUrlOffset = this.pos;
            this.baseUrl = this.readNext();
            this.source = this.readNamed();
            int flagBits = this.readOpcode();
            this.hasTimers = (flagBits & 1) != 0;
            // Bits 1 and 2 of the flag byte form the version. For example flags 5 give (5 & 6) >>>
            // 1 = 2.
            this.version = (flagBits & 6) >>> 1;
            this.hasEncoding = (flagBits & 0x10) != 0;
            if (!this.loading) {
                DeviceBase.layoutFlag = (flagBits & 8) != 0;
            }
            this.baseLine = this.readShort();
            this.imageBase = this.readInt24();
            this.contentStart = this.pos;
        }
    }

    public void applyTask(int key, int offset, int scale, int targetWidth, int targetHeight, int left, int top, boolean reuse) {
        Image2 image = null;
        int attempt = 0;
        Image2[] buffers = reuse ? tmpImages : null;
        // Retries up to AppServices.maxRetries times, releasing memory before each retry. A
        // progressive layer first gives up its link to the parent's cache, and buffer reuse is
        // turned off after the first failure.
        while (attempt <= AppServices.maxRetries) {
            try {
                image = this.decodeImage(offset, scale, targetWidth, targetHeight, left, top, buffers);
            } catch (Throwable e) {
                tmpImages[0] = null;
                buffers = null;
                if (attempt != AppServices.maxRetries) {
                    if (this.progressive && this.cache != null) {
                        this.releaseCache();
                    }
                    this.dropCache();
                    this.worker.recovery.attempt(attempt > 0);
                    AppServices.instance.releaseMemory(true);
                    attempt++;
                    continue;
                }
            }
            break;
        }
        // Nothing is stored when the first attempt returned null without throwing. If decoding
        // failed, or put did not take the image, bit 31 of the slot's x word marks it failed so
        // needsFill skips it. The slot is marked dirty either way so it is painted again.
        if (image != null || attempt > 0) {
            synchronized (this) {
                int slot = this.ownCache.find(key);
                if (image == null || !this.ownCache.put(slot, scale == 256, image, tmpImages[0])) {
                    this.ownCache.entries[6 * slot + 2] |= 0x80000000;
                }
                this.markDirtyAt(6 * slot);
            }
        }
        tmpImages[0] = null;
    }

    private Image2 decodeTile(int slot, int offset, int scale, int targetWidth, int targetHeight, int left, int top) {
        Image2 image = null;
        int attempt = 0;
        // Shared buffers are offered only when the cache has room for 256*tileMult.
        Image2[] buffers = sharedImages;
        if (!this.ownCache.hasRoom(256 * DeviceBase.tileMult)) {
            buffers = null;
        }
        // At most three attempts. After the first failure, off-screen images are dropped. After
        // the second, every image is dropped and initialized is cleared, which stops decodeImage
        // from reusing buffers for good; a third failure returns null.
        while (attempt <= 2) {
            try {
                image = this.decodeImage(offset, scale, targetWidth, targetHeight, left, top, buffers);
            } catch (Throwable e) {
                sharedImages[0] = null;
                buffers = null;
                if (attempt <= 1) {
                    if ((this.progressive || attempt > 0) && this.cache != null) {
                        this.releaseCache();
                    }
                    if (attempt > 0) {
                        this.initialized = false;
                    }
                    if (attempt == 0) {
                        this.syncCache(false);
                    } else {
                        this.markAllDirty();
                    }
                    attempt++;
                    continue;
                }
            }
            break;
        }
        // When the cache cannot hold the new image, images outside the visible area are dropped.
        if (image != null && !this.ownCache.put(slot, scale == 256, image, sharedImages[0])) {
            this.syncCache(false);
        }
        sharedImages[0] = null;
        return image;
    }

    private void decodeRaw(int offset, int scale, int targetWidth, int targetHeight, int[] result) {
        // An image record is a 2-byte length followed by its data; zero target sizes are passed as
        // -1.
        DeviceBase.decodeTile(this.rawBytes, offset + 2, Utf8Codec.readUnsignedShort(this.rawBytes, offset), scale,
                targetWidth == 0 ? -1 : targetWidth, targetHeight == 0 ? -1 : targetHeight, result);
    }

    boolean isLoaded() {
        return this.rawBytes != null && this.loadedEnd == this.rawBytes.length;
    }

    public boolean isEncoded() {
        return this.hasEncoding;
    }

    /**
     * newRecord false lets a caller append these values to a record it has already prepared.
     */
    void emitState(boolean newRecord) {
        if (newRecord) {
            AppServices.instance.prepare();
        }
        AppServices.vm.pushOperand(this.docWidth);
        AppServices.vm.pushOperand(this.docHeight);
        AppServices.vm.push(this.readRefAt(this.titleOffset));
        AppServices.vm.push(AppServices.vm.internString(this.source));
        AppServices.vm.push(AppServices.vm.appendArray(this.tagBytes));
        AppServices.vm.pushOperand(this.extraOffset != 0 ? 1 : 0);
        AppServices.vm.pushOperand(this.hasTimers ? 1 : 0);
        AppServices.instance.execute(this.reserveRef(), 59);
    }

    private void markAllDirty() {
        int base = 0;
        int slot = 0;
        while (slot < this.ownCache.size) {
            // Each cache slot owns six ints in entries: [1] the image record offset, [2] x in its
            // low 30 bits with bit 31 as the failed mark, [3] y, [4] width<<16|height, and [5]
            // target width<<16|target height.
            if (this.ownCache.primaryItems[slot] != null || this.ownCache.secondaryItems[slot] != null) {
                this.ownCache.entries[base + 2] |= 0x80000000;
                this.ownCache.removeItems(slot, true, true);
            }
            slot++;
            base += 6;
        }
    }

    private void syncCache(boolean keep) {
        int base = 0;
        int slot = 0;
        while (slot < this.ownCache.size) {
            // paint uses primary images (scale 256) at high zoom and scaled secondary images
            // otherwise, so which images count as visible depends on highZoom.
            if (this.highZoom) {
                if (this.ownCache.primaryItems[slot] != null && !this.isFilledAt(base)) {
                    this.ownCache.removeItems(slot, true, true);
                } else {
                    this.ownCache.removeItems(slot, true, false);
                }
            } else if (this.ownCache.secondaryItems[slot] != null && !this.isFilledAt(base)) {
                this.ownCache.removeItems(slot, true, true);
            } else if (!keep && this.ownCache.primaryItems[slot] != null) {
                this.ownCache.removeItems(slot, false, true);
            }
            slot++;
            base += 6;
        }
    }

    int scaleFactor() {
        // 256 means unscaled. For example a getTimeout value of 240 with scaledWidth 480 gives
        // 128, half size.
        return 256 * this.worker.getTimeout() / this.scaledWidth;
    }

    private Image2 getImageDefault(int key, int offset, int x, int y, int width, int height) {
        return this.getImage(key, offset, x, y, width, height, 256, -1, -1);
    }

    private Image2 getImageScaled(int key, int offset, int x, int y, int width, int height) {
        return this.getImage(key, offset, x, y, width, height, this.scaleFactor(), -1, -1);
    }

    private synchronized Image2 getImage(int key, int offset, int x, int y, int width, int height, int scale,
            int targetWidth, int targetHeight) {
        int slot = this.ownCache.find(key);
        Image2[] images = scale == 256 ? this.ownCache.primaryItems : this.ownCache.secondaryItems;
        // A slot already holding this key returns its image if present. A new key claims the slot
        // first, then the parent's cache is asked to move a matching image into it.
        if (this.ownCache.hasEntry(slot, key)) {
            if (images[slot] != null) {
                return images[slot];
            }
        } else {
            this.ownCache.insertEntry(slot, key, offset);
        }
        if (this.cache != null && this.cache.moveTo(key, scale, this.ownCache, slot) && images[slot] != null) {
            return images[slot];
        }
        this.ownCache.setEntry(slot, x, y, width, height, targetWidth < 0 ? 0 : targetWidth,
                targetHeight < 0 ? 0 : targetHeight, this.highZoom);
        // With fastPath off, a slot that is not marked failed returns null and waits for the
        // decode thread; decoding happens here only with fastPath on or for a slot already marked
        // failed, and only when the record is fully loaded.
        if (!DeviceBase.fastPath && (this.ownCache.entries[6 * slot + 2] & 0x80000000) == 0 || !this.inBounds(offset)) {
            return null;
        }
        return this.decodeTile(slot, offset, scale, targetWidth, targetHeight, x, y);
    }

    private synchronized boolean fillSlots() {
        // Decodes for the images the current zoom paints: primary at high zoom, otherwise
        // secondary at scaleFactor.
        Image2[] images = this.highZoom ? this.ownCache.primaryItems : this.ownCache.secondaryItems;
        int scale = this.highZoom ? 256 : this.scaleFactor();
        int base = 0;
        int slot = 0;
        while (slot < this.ownCache.size) {
            slotCheck: {
                // Picks the first visible, loaded, unfailed slot with no image. Buffer reuse
                // requires initialized and no target size.
                if (images[slot] == null && this.needsFill(base, scale)) {
                    boolean reuse = this.initialized && this.ownCache.entries[base + 5] == 0;
                    if (this.ownCache.capacityLimit > 0) {
                        // With a limited cache, decodeRaw measures the decoded size first. A slot
                        // that cannot fit is marked failed and dirty, so paint draws its color
                        // fill.
                        this.decodeRaw(this.ownCache.entries[base + 1], scale, this.ownCache.entries[base + 5] >>> 16,
                                this.ownCache.entries[base + 5] & 0xffff, scratchBuffer);
                        if (!this.ownCache.hasRoom(scratchBuffer[2])) {
                            this.ownCache.entries[base + 2] |= 0x80000000;
                            this.markDirtyAt(base);
                            break slotCheck;
                        }
                        if (reuse && scale != 256 && !this.ownCache.hasRoom(scratchBuffer[0] + scratchBuffer[1])) {
                            reuse = false;
                        }
                    }
                    decodeThread.setTask(this.ownCache.entries[base + 0], this.ownCache.entries[base + 1], scale,
                            this.ownCache.entries[base + 2] & 0x3fffffff, this.ownCache.entries[base + 3],
                            this.ownCache.entries[base + 5] >>> 16, this.ownCache.entries[base + 5] & 0xffff, reuse);
                    // Only one decode is handed to decodeThread per call, and true tells flush to
                    // hold back the repaint.
                    return true;
                }
            }
            slot++;
            base += 6;
        }
        return false;
    }

    private boolean isFilledAt(int base) {
        int x = this.ownCache.entries[base + 2] & 0x3fffffff;
        // A slot counts as visible only when its line is shown and its box meets the area from
        // setPlacement.
        int line = this.lineIndexOf(this.ownCache.entries[base + 3]);
        int width = this.ownCache.entries[base + 4] >>> 16;
        int height = this.ownCache.entries[base + 4] & 0xffff;
        return line >= 0 && DeviceBase.intersects(x, line, width, height, this.bx, this.by, this.bw, this.bh);
    }

    private Image2 decodeImage(int offset, int scale, int targetWidth, int targetHeight, int left, int top,
            Image2[] reuse) throws IOException {
        boolean whole = false;
        // Buffers are reused only for whole-image decodes, and only while decodeTile has not
        // cleared initialized.
        Image2[] buffers = this.initialized && targetWidth <= 0 && targetHeight <= 0 ? reuse : null;
        if (targetWidth > 0 && targetHeight > 0) {
            if (scale < 256 && scale > 0) {
                // The scaled size is the difference of scaled edges, so adjacent tiles meet. For
                // example left 0, width 100 at 240/480 gives scaleLength(100) = 50 and
                // scaleLength(0) = 0, so width 50.
                targetWidth = Math.max(1, this.scaleLength(left + targetWidth) - this.scaleLength(left));
                targetHeight = Math.max(1, this.scaleLength(top + targetHeight) - this.scaleLength(top));
            }
        } else {
            whole = true;
        }
        if (whole) {
            return AppServices.platform.imageFactory().decodeScaled(this.rawBytes, offset + 2,
                    Utf8Codec.readUnsignedShort(this.rawBytes, offset), scale, buffers, false);
        }
        return AppServices.platform.imageFactory().decodeSized(this.rawBytes, offset + 2,
                Utf8Codec.readUnsignedShort(this.rawBytes, offset), targetWidth, targetHeight, buffers, false);
    }

    int readInt24At(int offset) {
        return this.readU24Bytes(this.rawBytes, offset);
    }

    synchronized void setPlacement(int x, int y, int width, int height, int scale, int spare, boolean spareFlag,
            boolean spareFlag2, boolean spareFlag3, int spare2, int spare3, int spare4, int spare5, int spare6) {
        // Converts a view rectangle to body coordinates. For example with fixedLength 100,
        // scaledWidth 480 and scale 240, y = 150 maps to (50*480/240)+100 = 200, while y values up
        // to 100 stay as they are.
        this.bx = this.scaleDiv(x, scale);
        this.by = this.scaleDivAbove(y, scale);
        this.bw = this.scaleDiv(x + width, scale) - this.bx;
        this.bh = this.scaleDivAbove(y + height, scale) - this.by;
        if (!DeviceBase.fastPath) {
            decodeThread.submit(this);
        }
    }

    synchronized void refreshImages() {
        // On the fast path, slots with no image whose record is now loaded are marked dirty so the
        // next paint decodes them; otherwise the decode thread is woken.
        if (DeviceBase.fastPath) {
            Image2[] images = this.highZoom ? this.ownCache.primaryItems : this.ownCache.secondaryItems;
            int base = 0;
            int slot = 0;
            while (slot < this.ownCache.size) {
                int offset = this.ownCache.entries[base + 1];
                if (images[slot] == null && this.inBounds(offset)) {
                    this.markDirtyAt(base);
                }
                slot++;
                base += 6;
            }
        } else {
            decodeThread.submit(this);
        }
    }

    private void addDirty(int x, int y, int width, int height) {
        // y is mapped to collapsed coordinates, and boxes on hidden lines or outside the visible
        // area are ignored. For example a dirty area (10,10,5,5) joined with (20,0,5,5) becomes
        // (10,0,15,15).
        int line = this.lineIndexOf(y);
        if (line >= 0 && DeviceBase.intersects(x, line, width, height, this.bx, this.by, this.bw, this.bh)) {
            if (this.dirtyW > 0) {
                int right = this.dirtyX + this.dirtyW;
                this.dirtyX = Math.min(this.dirtyX, x);
                this.dirtyW = Math.max(x + width, right) - this.dirtyX;
                int bottom = this.dirtyY + this.dirtyH;
                this.dirtyY = Math.min(this.dirtyY, line);
                this.dirtyH = Math.max(line + height, bottom) - this.dirtyY;
            } else {
                this.dirtyX = x;
                this.dirtyY = line;
                this.dirtyW = width;
                this.dirtyH = height;
            }
        }
    }

    private int readU24(DataInput input) throws IOException {
        return input.readUnsignedByte() << 16 | input.readUnsignedShort();
    }

    String readStr(int offset) {
        return Utf8Codec.readString(this.rawBytes, offset);
    }

    private boolean needsFill(int base, int scale) {
        return (this.ownCache.entries[base + 2] & 0x80000000) == 0 && this.isFilledAt(base)
                && this.inBounds(this.ownCache.entries[base + 1]);
    }

    private int cycleSelection(int[] bounds) {
        if (!this.search.hasResults()) {
            return 0;
        }
        // Advances and wraps to 0 after the last match; the result is 2 when it wrapped and 1
        // otherwise.
        this.worker.selected = this.worker.selected < this.search.count() - 1 ? this.worker.selected + 1 : 0;
        if (bounds != null) {
            this.fillSelection(bounds);
        }
        return this.worker.selected != 0 ? 1 : 2;
    }

    private boolean hasNamedParam(int opStart) {
        // 17 skips the opcode, the 10-byte box, the 4-byte color and the 2-byte font of a text op,
        // reaching its param count. It returns true when any param with tag 116 holds the string
        // "s".
        int at = opStart + 17;
        for (int count = this.readUByte(at++); count > 0; count--) {
            if (this.readUByte(at++) == 116 && this.readStr(at).equals("s")) {
                return true;
            }
            at += this.readUShortAt(at) + 2;
        }
        return false;
    }

    private boolean inBounds(int offset) {
        // The record counts as loaded only when both its 2-byte length and the extent that length
        // gives lie within loadedEnd.
        return offset + 2 <= this.loadedEnd && offset + Utf8Codec.readUnsignedShort(this.rawBytes, offset) <= this.loadedEnd;
    }

    private void markDirtyAt(int base) {
        this.addDirty(this.ownCache.entries[base + 2] & 0x3fffffff, this.ownCache.entries[base + 3],
                this.ownCache.entries[base + 4] >>> 16, this.ownCache.entries[base + 4] & 0xffff);
    }

    int readUShortAt(int offset) {
        return ((this.rawBytes[offset] & 0xff) << 8) + (this.rawBytes[offset + 1] & 0xff);
    }

    private int seekTo(int opStart) {
        // Byte 1 of a link-section op is its box count; after the boxes and a 2-byte field, a
        // 24-bit value is the offset of the field op, where pos is left.
        this.pos = opStart + 1 + 1 + 10 * this.rawBytes[opStart + 1];
        this.pos += 2;
        return this.pos = this.readInt24();
    }

    private int readShort() {
        this.pos += 2;
        return this.readUShortAt(this.pos - 2);
    }

    int readInt32At(int offset) {
        return (this.rawBytes[offset] << 24) + ((this.rawBytes[offset + 1] & 0xff) << 16)
                + ((this.rawBytes[offset + 2] & 0xff) << 8) + (this.rawBytes[offset + 3] & 0xff);
    }

    private int readInt32() {
        this.pos += 4;
        return this.readInt32At(this.pos - 4);
    }

    private int readInt24() {
        this.pos += 3;
        return this.readInt24At(this.pos - 3);
    }

    int readUByte(int offset) {
        return this.rawBytes[offset] & 0xff;
    }

    private int scaleUp(int value) {
        return value * this.scaledWidth / this.viewScale;
    }

    private int readU24Bytes(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 16) + ((data[offset + 1] & 0xff) << 8) + (data[offset + 2] & 0xff);
    }

    private int readSignedByte() {
        // Sign-extends a 24-bit value through the shifts, so 0xFFFFFE becomes -2.
        return this.readInt24() << 8 >> 8;
    }

    private int findNearest(int x, int y) {
        // Returns the index of the first area containing the point. Otherwise it returns the area
        // whose nearest edge point is closest by squared distance, or -1 when there are none. For
        // example a point 3 right of and 4 below an area is at distance 25.
        if (this.breakpoints == null) {
            return -1;
        }
        int bestDistance = Integer.MAX_VALUE;
        int best = -1;
        for (int i = 0; i < this.breakpoints.length; i += 4) {
            int left = this.breakpoints[i];
            int top = this.lineIndexOf(this.breakpoints[i + 1]);
            int width = this.breakpoints[i + 2];
            int height = this.breakpoints[i + 3];
            if (DeviceBase.intersects(x, y, 1, 1, left, top, width, height)) {
                return i;
            }
            int nearX = DeviceBase.clamp(x, left, left + width - 1);
            int nearY = DeviceBase.clamp(y, top, top + height - 1);
            int dx = x - nearX;
            int dy = y - nearY;
            int distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private int readOpcode() {
        return this.readUByte(this.pos++);
    }

    private void readBoxPlain() {
        // Absolute unsigned box used in the link section, unlike readBox, which reads signed
        // deltas.
        this.boxX = this.readShort();
        this.boxY = this.readInt24();
        this.boxW = this.readShort();
        this.boxH = this.readInt24();
    }

    private void readBox() {
        this.boxX = this.readShortValue();
        this.boxY = this.readSignedByte();
        this.boxW = this.readShort();
        this.boxH = this.readInt24();
    }

    private void skipField() {
        this.pos = this.readShort() + this.pos;
    }

    String lookupKey(int index) {
        switch (index) {
            case 0:
                // Index 0 gives keyA only while a value for keyB is stored; index 1 always gives
                // keyB.
                if (this.keyB != null && this.worker.params.containsKey(this.keyB)) {
                    return this.keyA;
                }
                break;
            case 1:
                return this.keyB;
            default:
                break;
        }
        return null;
    }

    private int storeEntry(int at, int start, int end) {
        // prevX and prevY still hold the previous op's position, which drawRange uses as the
        // starting point for delta decoding.
        this.cells[at + 0] = start;
        this.cells[at + 1] = end;
        this.cells[at + 2] = this.prevX;
        this.cells[at + 3] = this.prevY;
        return at;
    }

    private String readNext() {
        String string = this.readStr(this.pos);
        this.skipField();
        return string;
    }

    // a leading NUL marks a path relative to the base URL
    private String readNamed() {
        String string = this.readNext();
        if (string != null && string.length() > 0 && string.charAt(0) == '\0') {
            // The NUL is dropped and the rest is appended to baseUrl.
            return new StringBuffer().append(this.baseUrl).append(string.substring(1, string.length())).toString();
        }
        return string;
    }

    synchronized LayoutWord findWordAt(int start, int x, int y) {
        int savedPos = this.pos;
        int savedX = this.boxX;
        int savedY = this.boxY;
        int[] origin = {x, y, 0, 0};
        int at = start;
        LayoutWord word = null;
        while (word == null && at != -1) {
            // Skips the opcode and box of the text op at at, then the rest of it, and looks for
            // the next text op, keeping its absolute origin in origin. Ops with the "s" param are
            // passed over, and -1 ends the search.
            this.pos = at + 1 + 10;
            this.op(84);
            at = this.findTag('T', this.pos, origin);
            if (at != -1 && !this.hasNamedParam(at)) {
                word = new LayoutWord(this, at, origin[0], origin[1]);
            }
        }
        this.boxX = savedX;
        this.boxY = savedY;
        this.pos = savedPos;
        return word;
    }

    synchronized LayoutWord findLastWord(int end) {
        LayoutWord word = null;
        int savedPos = this.pos;
        int savedX = this.boxX;
        int savedY = this.boxY;
        int found = -1;
        int foundX = 0;
        int foundY = 0;
        int sumX = 0;
        int sumY = 0;
        this.pos = this.contentStart;
        // Keeps the last text op before end without the "s" param, with its absolute position;
        // found stays -1 when there is none.
        while (this.pos < end) {
            int opStart = this.pos;
            int opcode = this.readOpcode();
            switch (opcode) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readBox();
                    sumX += this.boxX;
                    sumY += this.boxY;
                    if (opcode == 84 && !this.hasNamedParam(opStart)) {
                        found = opStart;
                        foundX = sumX;
                        foundY = sumY;
                    }
                    break;
                default:
                    break;
            }
            this.op(opcode);
        }
        if (found > 0) {
            word = new LayoutWord(this, found, foundX, foundY);
        }
        this.boxX = savedX;
        this.boxY = savedY;
        this.pos = savedPos;
        return word;
    }

    synchronized LayoutWord findNearestWord(int x, int y) {
        LayoutWord word = null;
        int savedPos = this.pos;
        int savedX = this.boxX;
        int savedY = this.boxY;
        int found = -1;
        int foundX = 0;
        int foundY = 0;
        int bestDx = Integer.MAX_VALUE;
        int bestDy = Integer.MAX_VALUE;
        boolean inArea = false;
        // Candidates overlapping the breakpoint area nearest the point win over those that do not;
        // with no areas the whole page is the area.
        int area = this.findNearest(x, y);
        int areaX = 0;
        int areaY = 0;
        int areaW = this.scaledWidth;
        int areaH = this.scaledHeight;
        if (area >= 0) {
            areaX = this.breakpoints[area];
            areaY = this.lineIndexOf(this.breakpoints[area + 1]);
            areaW = this.breakpoints[area + 2];
            areaH = this.breakpoints[area + 3];
        }
        int sumX = 0;
        int sumY = 0;
        this.pos = this.contentStart;
        while (this.pos < this.rawBytes.length) {
            int opStart = this.pos;
            int opcode = this.readOpcode();
            switch (opcode) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readBox();
                    sumX += this.boxX;
                    sumY += this.boxY;
                    break;
                default:
                    break;
            }
            if (opcode == 84 && !this.hasNamedParam(opStart)) {
                int left = sumX;
                int top = this.lineIndexOf(sumY);
                int width = this.boxW;
                int height = this.boxH;
                int dx;
                if (x < left) {
                    dx = left - x;
                } else if (x >= left + width) {
                    dx = x - left - width + 1;
                } else {
                    dx = 0;
                }
                int dy;
                if (y < top) {
                    dy = top - y;
                } else if (y >= top + height) {
                    dy = y - top - height + 1;
                } else {
                    dy = 0;
                }
                // A text op containing the point is taken at once and ends the scan.
                if (dx == 0 && dy == 0) {
                    found = opStart;
                    foundX = sumX;
                    foundY = sumY;
                    break;
                }
                boolean overlaps = DeviceBase.intersects(areaX, areaY, areaW, areaH, left, top, width, height);
                boolean closer = dy < bestDy || dy == bestDy && dx < bestDx;
                // Until an overlapping candidate is found, any overlapping or closer one replaces
                // the best. After that, a new one must both overlap and be closer, with the
                // vertical distance compared first.
                if (!inArea && (overlaps || closer) || inArea && overlaps && closer) {
                    found = opStart;
                    foundX = sumX;
                    foundY = sumY;
                    bestDx = dx;
                    bestDy = dy;
                    inArea = overlaps;
                }
            }
            this.op(opcode);
        }
        this.boxX = savedX;
        this.boxY = savedY;
        this.pos = savedPos;
        if (found > 0) {
            word = new LayoutWord(this, found, foundX, foundY);
        }
        return word;
    }

    private int readRefAt(int offset) {
        return AppServices.vm.internBytesResult(this.rawBytes, offset + 2, Utf8Codec.readUnsignedShort(this.rawBytes, offset));
    }

    // a string starting with NUL is stored relative to the base URL
    private int readRefOrSeq(int offset) {
        int length = Utf8Codec.readUnsignedShort(this.rawBytes, offset);
        // A NUL-led string of length 5 becomes the base URL's bytes joined with the 4 bytes after
        // the NUL.
        if (length > 0 && this.rawBytes[offset + 2] == 0) {
            return AppServices.vm.concatRef(this.rawBytes, this.baseUrlOffset + 2,
                    Utf8Codec.readUnsignedShort(this.rawBytes, this.baseUrlOffset), this.rawBytes, offset + 3, length - 1);
        }
        return AppServices.vm.internBytesResult(this.rawBytes, offset + 2, length);
    }

    int getBaseLine() {
        return this.baseLine;
    }

    private void copyFrom(byte[] target, int targetOffset, int sourceOffset, int length) {
        System.arraycopy(this.rawBytes, sourceOffset, target, targetOffset, length);
    }

    int computeHeader() {
        if (this.extraOffset != 0 && this.rawBytes != null) {
            // The block's 2-byte length sits right before its data; when this layer has no block,
            // the parent chain is asked.
            int length = (this.rawBytes[this.extraOffset] & 0xff) << 8 | this.rawBytes[this.extraOffset + 1] & 0xff;
            return AppServices.vm.appendBytes(this.rawBytes, this.extraOffset + 2, length);
        }
        if (this.parent != null) {
            return this.parent.computeHeader();
        }
        return 0;
    }

    private void shiftBox(int dx, int dy) {
        // Both edges are scaled and their difference taken, so touching boxes still touch on
        // screen; the screen offset is added last.
        this.boxW = this.scaleX(this.boxX + this.boxW);
        this.boxH = this.scaleX(this.boxY + this.boxH);
        this.boxX = this.scaleX(this.boxX);
        this.boxY = this.scaleX(this.boxY);
        this.boxW -= this.boxX;
        this.boxH -= this.boxY;
        this.boxX += dx;
        this.boxY += dy;
    }

    private synchronized int parseOps(int start) {
        this.pos = start;
        // A fully loaded body is parsed to its end. Otherwise parsing stops 16 bytes short of
        // loadedEnd so a partly received op header is never read.
        while (this.pos < this.rawBytes.length && this.loadedEnd == this.rawBytes.length
                || this.pos < this.loadedEnd - 16) {
            int opStart = this.pos;
            int opcode = this.readOpcode();
            switch (opcode) {
                case 76: {
                    // The first 24-bit value of op 76 is skipped; the other two give the link
                    // section range.
                    this.readInt24();
                    this.linkStart = this.readInt24();
                    this.linkEnd = this.readInt24();
                    break;
                }
                case 77: {
                    int kind = this.readOpcode();
                    int length = this.readInt24();
                    // An incomplete block returns start, the offset of this op, so the next call
                    // parses it again once more bytes arrive.
                    if (this.pos + length > this.loadedEnd) {
                        return start;
                    }
                    switch (kind) {
                        case 67: {
                            // The 8 header bytes are a 16-bit record count, a gap limit byte, a
                            // 16-bit sectionA and a 24-bit sectionB. Each line is then 6 bytes: a
                            // 24-bit height, a flag byte and a 16-bit record count.
                            length -= 8;
                            this.entryCount = length / 6;
                            // Room for 7 ints per line (6 row ints plus one end marker) and 4 per
                            // record.
                            this.cells = new int[this.readShort() * 4 + this.entryCount * 7];
                            this.gapLimit = this.readOpcode();
                            this.sectionA = this.readShort();
                            this.sectionB = this.readInt24();
                            this.linesChanged = true;
                            int recordBase = this.entryCount * 6;
                            int top = 0;
                            // Tops accumulate. For example heights 20 and 30 give tops 0 and 20,
                            // and the record areas follow the rows.
                            for (int at = 0; at / 6 < this.entryCount; at += 6) {
                                int height = this.readInt24();
                                this.cells[at + 0] = top;
                                this.cells[at + 1] = height;
                                this.cells[at + 2] = recordBase;
                                this.cells[at + 4] = this.readOpcode();
                                recordBase += 4 * this.readShort() + 1;
                                top += height;
                            }
                            this.recomputeSums();
                            break;
                        }
                        case 84:
                            // Each area is 12 bytes of four 24-bit values: left, top, right,
                            // bottom, stored as left, top, width and height.
                            this.breakpoints = new int[length / 12 * 4];
                            for (int i = 0; i < this.breakpoints.length; i += 4) {
                                this.breakpoints[i] = this.readInt24();
                                this.breakpoints[i + 1] = this.readInt24();
                                this.breakpoints[i + 2] = this.readInt24() - this.breakpoints[i];
                                this.breakpoints[i + 3] = this.readInt24() - this.breakpoints[i + 1];
                            }
                            break;
                        case 116:
                            // pos-2 points at the low two bytes of the 24-bit length, which
                            // computeHeader reads as a 2-byte length.
                            this.extraOffset = this.pos - 2;
                            this.pos += length;
                            break;
                        case 117: {
                            int bytes = this.readInt32();
                            // The 32-bit byte count is added to the worker's pendingBytes only for
                            // a page that is not loaded from a saved file.
                            if (!this.loading) {
                                this.worker.pendingBytes += bytes;
                            }
                            break;
                        }
                        default:
                            this.pos += length;
                            break;
                    }
                    break;
                }
                case 83:
                    this.pos = this.readInt24() + this.pos;
                    break;
                default:
                    this.readBox();
                    this.op(opcode);
                    // A drawing op that runs past the loaded bytes is left for the next call.
                    if (this.pos > this.loadedEnd) {
                        return start;
                    }
                    // Turns the delta box into absolute coordinates before recording it,
                    // remembering it for the next op and widening the dirty area.
                    this.boxX += this.prevX;
                    this.boxY += this.prevY;
                    this.addRecord(opStart, this.pos);
                    this.prevX = this.boxX;
                    this.prevY = this.boxY;
                    this.addDirty(this.boxX, this.boxY, this.boxW, this.boxH);
                    break;
            }
            start = this.pos;
        }
        return start;
    }

    private void drawLines(Graphics2 surface, char[] chars, int length, int color, int font, int height) {
        int lines = 1;
        // At least one line is always drawn. The first loop counts newlines until the box height
        // allows no more lines.
        int maxLines = Math.max(height / DeviceBase.lineHeight(font), 1);
        int index = 0;
        for (; index < length && lines <= maxLines; lines += chars[index] == '\n' ? 1 : 0, index++) {}
        int line = lines;
        // lines are drawn from the last one upwards
        for (; index > 0; index--) {
            // Each line's y is its share of the box height, height*line/lines, scaled. For example
            // height 40 and 3 lines give offsets 0, 13 and 26 before scaling.
            int top = this.boxY;
            line--;
            int y = top + this.scaleX(height * line / lines);
            int count = 0;
            if (line != 0) {
                do {
                    if (chars[index - 1] == '\n') {
                        break;
                    }
                    count++;
                } while (--index != 0);
            } else {
                count = index;
                index = 0;
            }
            // A trailing carriage return is left out of the drawn line.
            if (count > 0 && chars[index + count - 1] == '\r') {
                count--;
            }
            int width = this.worker.getTimeout();
            surface.drawTextLayout(font, chars, index, count, this.boxX, y, color, this.drawFull, width, this.viewScale,
                    this.scaledWidth);
        }
    }

    private void drawOps(Graphics2 surface, int offsetX, int offsetY, int from, int to, int x, int y) {
        this.pos = from;
        // x and y enter as the absolute position of the op before from, and each box delta is
        // added to them.
        while (this.pos < to) {
            int opStart = this.pos;
            int opcode = this.readOpcode();
            if (opcode != 83 && opcode != 76 && opcode != 77) {
                this.readBox();
                this.boxX += x;
                this.boxY += y;
                x = this.boxX;
                y = this.boxY;
                int width = this.boxW;
                int height = this.boxH;
                this.shiftBox(offsetX, offsetY);
                // Ops outside the clip are skipped with op(); drawn ops consume their own bodies
                // and continue.
                if (DeviceBase.intersects(this.boxX, this.boxY, this.boxW, this.boxH, surface.getClipX(), surface.getClipY(),
                        surface.getClipWidth(), surface.getClipHeight())) {
                    int color = this.readInt32();
                    switch (opcode) {
                        case 66:
                            surface.fillAlphaRect(this.boxX, this.boxY, this.boxW, this.boxH, color);
                            continue;
                        case 70:
                            this.drawFrame(surface, color, height);
                            continue;
                        case 73: {
                            int srcX = 0;
                            int srcY = 0;
                            int index = this.readSignedByte();
                            int key = 0;
                            int targetWidth = -1;
                            int targetHeight = -1;
                            // Param 99 gives a 32-bit key at the start of its field, 111 gives a
                            // source offset after two bytes, and 122 gives a target width and
                            // height after a 2-byte value.
                            for (int count = this.readOpcode(); count > 0; count--) {
                                switch (this.readOpcode()) {
                                    case 99: {
                                        int fieldLength = this.readShort();
                                        key = this.readInt32();
                                        this.pos += fieldLength - 4;
                                        break;
                                    }
                                    case 111:
                                        this.pos += 2;
                                        srcX = this.readShort();
                                        srcY = this.readShort();
                                        break;
                                    case 122: {
                                        this.readShort();
                                        targetWidth = this.readShort();
                                        targetHeight = this.readShort();
                                        break;
                                    }
                                    default:
                                        this.pos += this.readShort();
                                        break;
                                }
                            }
                            // An image is drawn only when its screen box is non-empty.
                            if (this.boxW > 0 && this.boxH > 0) {
                                this.drawEntry(surface, x, y, srcX, srcY, width, height, key, index, color, targetWidth,
                                        targetHeight);
                            }
                            continue;
                        }
                        case 84: {
                            int font = this.readShort();
                            boolean marked = false;
                            // A param with tag 114 marks the text; its 2-byte value is skipped.
                            for (int count = this.readOpcode(); count > 0; count--) {
                                switch (this.readOpcode()) {
                                    case 114: {
                                        this.readShort();
                                        marked = true;
                                        break;
                                    }
                                    default:
                                        this.pos = this.readShort() + this.pos;
                                        break;
                                }
                            }
                            int length = this.readShort();
                            char[] chars = charBuf;
                            if (length > charBuf.length) {
                                chars = new char[length];
                            }
                            // Text is stored as UTF-8 bytes and decoded into chars, and count is
                            // the number of chars produced.
                            int count = Utf8Reader.decodeChars(this.rawBytes, this.pos, chars, 0, length);
                            this.pos += length;
                            this.drawTextRun(surface, offsetX, offsetY, x, y, opStart, font, color, width, height, chars,
                                    count, marked);
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                this.op(opcode);
                continue;
            }
            this.op(opcode);
        }
    }

    int countVisible(int x, int y, int width, int height, int ref) {
        // Makes two passes: the first counts areas on visible lines that meet the rectangle to
        // size the output array, and the second writes each area's x, collapsed y, width and
        // height. ref 0 creates a new array, and any other ref is resized.
        if (this.breakpoints == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < this.breakpoints.length; i += 4) {
            int top = this.lineIndexOf(this.breakpoints[i + 1]);
            if (top >= 0 && DeviceBase.intersects(x, y, width, height, this.breakpoints[i], top, this.breakpoints[i + 2],
                    this.breakpoints[i + 3])) {
                count++;
            }
        }
        if (ref == 0) {
            AppServices.vm.newIntArray(count * 4);
        } else {
            AppServices.vm.resize(ref, count * 4, false);
        }
        int at = AppServices.vm.outOffset;
        for (int i = 0; i < this.breakpoints.length; i += 4) {
            int top = this.lineIndexOf(this.breakpoints[i + 1]);
            if (top >= 0 && DeviceBase.intersects(x, y, width, height, this.breakpoints[i], top, this.breakpoints[i + 2],
                    this.breakpoints[i + 3])) {
                AppServices.vm.intBuffer[at++] = this.breakpoints[i];
                AppServices.vm.intBuffer[at++] = top;
                AppServices.vm.intBuffer[at++] = this.breakpoints[i + 2];
                AppServices.vm.intBuffer[at++] = this.breakpoints[i + 3];
            }
        }
        return AppServices.vm.takeResultU();
    }

    synchronized void emitSelectionState(int y, int x, int opStart) {
        // Room for two fixed pairs, two optional strings and a pair per param.
        AppServices.vm.beginRefArray(2 * this.worker.params.size() + 6);
        AppServices.vm.addString("x");
        AppServices.vm.addString(String.valueOf(x));
        AppServices.vm.addString("y");
        // y is mapped back from collapsed to body coordinates.
        AppServices.vm.addString(String.valueOf(this.mapBack(y)));
        if (this.readUByte(opStart) == 83) {
            // the entry's payload is the offset of its field op, as seekTo reads it
            AppServices.vm.addString(DeviceBase.decodeText(this.readTextAt(opStart)));
            AppServices.vm.addString(DeviceBase.decodeText(this.readLabelAt(opStart)));
        }
        Enumeration enumeration = this.worker.params.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            // Params whose key starts with "o:" are left out.
            if (!key.startsWith("o:")) {
                AppServices.vm.addString(DeviceBase.decodeText(key));
                AppServices.vm.addString(DeviceBase.decodeText(this.worker.params.get(key).toString()));
            }
        }
        AppServices.vm.push(AppServices.vm.takeResult());
    }

    void drawVectorItems(Graphics2 surface, int opStart, char[] chars, int font) {
        Vector vector = this.search.getMatches(opStart);
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            int[] match = (int[]) vector.elementAt(i);
            // Each match array gives [1] the first char, [2] the char count, [3] to [6] the box
            // and [9] the match index; the selected match is drawn with other colors.
            boolean selected = match[9] == this.worker.selected;
            int background = selected ? 61030 : 16772710;
            int foreground = selected ? 16777215 : 0;
            int x = this.boxX + this.scaleX(match[3]);
            int y = this.boxY + this.scaleX(match[4]);
            surface.fillRect(x, y, this.scaleX(match[5]), this.scaleX(match[6]), background);
            DeviceBase.drawText(surface, font, chars, match[1], match[2], x, y, foreground);
        }
    }

    void fillSelection(int[] bounds) {
        // x is the smallest [3]+[7] and width the sum of the [5] values, while y and height come
        // from the last match.
        int[][] matches = this.search.getResult(this.worker.selected);
        for (int i = 0; i < matches.length; i++) {
            int[] match = matches[i];
            if (i == 0) {
                bounds[0] = match[3] + match[7];
                bounds[2] = match[5];
            } else {
                bounds[0] = Math.min(bounds[0], match[3] + match[7]);
                bounds[2] += match[5];
            }
            bounds[1] = this.lineIndexOf(match[4] + match[8]);
            bounds[3] = match[6];
        }
    }

    int findTag(char tag, int start, int[] origin) {
        this.pos = start;
        // Returns the start of the first op at or after start whose opcode equals tag, or -1 when
        // the loaded bytes end first. origin carries the absolute position along the way.
        while (this.pos < this.loadedEnd) {
            int opStart = this.pos;
            int opcode = this.readOpcode();
            switch (opcode) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readBox();
                    this.boxX += origin[0];
                    this.boxY += origin[1];
                    origin[0] = this.boxX;
                    origin[1] = this.boxY;
                    break;
                default:
                    break;
            }
            if (opcode == tag) {
                return opStart;
            }
            this.op(opcode);
        }
        return -1;
    }

    // registers the op range with every line the current box touches
    private void addRecord(int start, int end) {
        // Starts at the line holding the box top and walks each line's records to the last one
        // used. For example with gapLimit 8, a record ending at 100 is extended when the new range
        // starts at 105.
        int line = this.searchIndex(this.boxY, 0);
        do {
            int at;
            for (at = this.cells[line * 6 + 2]; this.cells[at + 4] != 0; at += 4) {}
            if (this.cells[at + 0] == 0) {
                this.storeEntry(at, start, end);
            } else if (this.cells[at + 1] + this.gapLimit >= start) {
                this.cells[at + 1] = end;
            } else {
                this.storeEntry(at + 4, start, end);
            }
            // Continues into the following lines while the box bottom reaches below their tops, so
            // tall ops are registered with each line they cover.
            line++;
        } while (line < this.entryCount && this.boxY + this.boxH > this.cells[line * 6 + 0]);
    }

    private void recomputeSums() {
        // Column 5 becomes the height of the visible lines above. For example heights 10, 20 and
        // 30 with the middle line hidden give 0, 10 and 10, and docHeight becomes 40.
        int top = 0;
        this.fixedLength = 0;
        for (int line = 0; line < this.entryCount; line++) {
            this.cells[line * 6 + 5] = top;
            if ((this.cells[line * 6 + 4] & 1) != 0) {
                top += this.cells[line * 6 + 1];
                if ((this.cells[line * 6 + 4] & 2) == 0) {
                    this.fixedLength += this.cells[line * 6 + 1];
                }
            }
        }
        this.docHeight = top;
        this.scaledHeight = Math.max(this.docHeight, this.viewHeight);
    }

    private synchronized void emitCounts() {
        AppServices.vm.pushOperand(this.dirtyX);
        AppServices.vm.pushOperand(this.dirtyY);
        AppServices.vm.pushOperand(this.dirtyW);
        AppServices.vm.pushOperand(this.dirtyH);
        // Only dirtyW is cleared, which is enough for hasPending and addDirty to treat the area as
        // empty.
        this.dirtyW = 0;
    }

    void emitCountsToStore() {
        AppServices.vm.writeField(this.worker.stateHandle(), 6, this.dirtyX);
        AppServices.vm.writeField(this.worker.stateHandle(), 7, this.dirtyY);
        AppServices.vm.writeField(this.worker.stateHandle(), 8, this.dirtyW);
        AppServices.vm.writeField(this.worker.stateHandle(), 9, this.dirtyH);
        this.dirtyW = 0;
    }

    int scaleX(int value) {
        // Maps a body coordinate to the screen by viewScale/scaledWidth. For example with 240/480,
        // value 479 gives (480*240-1)/480 = 239.
        return ((value + 1) * this.viewScale - 1) / this.scaledWidth;
    }

    private int scaleDiv(int value, int scale) {
        return value * this.scaledWidth / scale;
    }

    private int scaleDivAbove(int value, int scale) {
        if (value <= this.fixedLength) {
            return value;
        }
        // Only the part below the fixed band is scaled.
        return (value - this.fixedLength) * this.scaledWidth / scale + this.fixedLength;
    }

    int lineIndexOf(int y) {
        // Returns -1 on a hidden line. For example a line with top 30 and collapsed top 10 maps y
        // 35 to 15.
        int line = this.searchIndex(y, 0);
        if ((this.cells[line * 6 + 4] & 1) == 0) {
            return -1;
        }
        return y - this.cells[line * 6 + 0] + this.cells[line * 6 + 5];
    }

    int mapBack(int y) {
        int line = this.searchIndex(y, 5);
        return y + this.cells[line * 6 + 0] - this.cells[line * 6 + 5];
    }

    private synchronized int searchIndex(int value, int column) {
        int line;
        // Steps back from the search result to the first of any run of equal values at or below
        // value. In column 5, hidden lines share the next visible line's value, so the index then
        // moves forward past them.
        for (line = DeviceBase.search(this.cells, this.entryCount, 6, column, value); line > 0
                && (line == this.entryCount || this.cells[line * 6 + column] == this.cells[(line - 1) * 6 + column]
                        || this.cells[line * 6 + column] > value); line--) {}
        if (column == 5) {
            for (; (this.cells[line * 6 + 4] & 1) == 0; line++) {}
        }
        return line;
    }

    synchronized void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        int maxWidth = Math.max(this.viewWidth, this.docWidth);
        int maxHeight = Math.max(this.viewHeight, this.docHeight);
        if (maxWidth != this.scaledWidth || maxHeight != this.scaledHeight) {
            this.scaledWidth = maxWidth;
            this.scaledHeight = maxHeight;
        }
    }

    public synchronized boolean paint(Graphics2 surface, int x, int y, int scale) {
        // decodeThread is held for the whole paint and released in finally, even on early return.
        decodeThread.acquire();
        try {
            int clipX = surface.getClipX();
            int clipY = surface.getClipY();
            int clipWidth = surface.getClipWidth();
            int clipHeight = surface.getClipHeight();
            surface.fillRect(clipX, clipY, clipWidth, clipHeight, 16777215);
            // With no line table or bytes yet, the page is left blank and the result tells whether
            // the page has a size.
            if (this.cells == null || this.rawBytes == null) {
                this.viewScale = scale;
                if (this.scaledWidth != 0) {
                    return true;
                }
                return false;
            }
            this.prevScale = this.viewScale;
            this.viewScale = scale;
            surface.clipRect(x, y, scale, this.scaleX(this.scaledHeight));
            if (surface.getClipWidth() > 0 && surface.getClipHeight() > 0) {
                // High zoom, with full-size images and editing overlays, is used when the view is
                // wider than half the page.
                this.highZoom = scale > this.scaledWidth / 2;
                // the fixed top part is always drawn unscaled
                if (this.fixedLength > 0) {
                    // The fixed band is drawn at 1:1. y then moves by the difference between its
                    // real and scaled height, so the scaled rows start right below it. For example
                    // fixed 100 at 240/480 gives y += 100 - 50.
                    this.viewScale = this.scaledWidth;
                    this.drawFull = true;
                    int firstFixed = Math.min(surface.getClipY() - y, this.scaledHeight - 1);
                    this.drawRows(surface, x, y, firstFixed,
                            Math.min(firstFixed + surface.getClipHeight() - 1, this.fixedLength - 1));
                    this.viewScale = scale;
                    y += this.fixedLength - this.scaleX(this.fixedLength);
                }
                this.drawFull = this.highZoom;
                // The first row is never inside the fixed band and never past the last body row.
                int first = Math.min(Math.max(this.fixedLength, this.scaleUp(surface.getClipY() - y)),
                        this.scaledHeight - 1);
                this.drawRows(surface, x, y, first,
                        Math.min(first + this.scaleUp(surface.getClipHeight() - 1), this.scaledHeight - 1));
            }
            surface.setClip(clipX, clipY, clipWidth, clipHeight);
            if (!DeviceBase.fastPath) {
                decodeThread.submit(this);
            }
        } finally {
            decodeThread.taskDone();
            // Wrapped field text is dropped when the scale has just become full width, so it is
            // wrapped again at the new width.
            if (this.prevScale != this.viewScale && this.viewScale == this.scaledWidth && this.charCache != null) {
                this.charCache.clear();
                this.charCache = null;
            }
        }
        return true;
    }

    private void drawRange(Graphics2 surface, int x, int y, int firstLine, int lastLine) {
        if (lastLine < 0) {
            return;
        }
        int top = y + this.scaleX(this.cells[firstLine * 6 + 5]);
        int clipX = surface.getClipX();
        int clipY = surface.getClipY();
        int clipWidth = surface.getClipWidth();
        int clipHeight = surface.getClipHeight();
        // The clip covers exactly the chosen lines, and offsetY converts their body y to the
        // screen.
        surface.clipRect(x, top, this.viewScale,
                this.scaleX(this.cells[lastLine * 6 + 0] + this.cells[lastLine * 6 + 1])
                        - this.scaleX(this.cells[firstLine * 6 + 0]));
        int offsetY = top - this.scaleX(this.cells[firstLine * 6 + 0]);
        int startX = 0;
        int startY = 0;
        // Each round resumes from pos, which drawOps leaves after the last range drawn.
        this.pos = 0;
        while (true) {
            int from = Integer.MAX_VALUE;
            // Each line's cursor skips records that are already drawn. from becomes the earliest
            // pending start, never below pos, and startX and startY come from the chosen record.
            for (int line = firstLine; line <= lastLine; line++) {
                int at = this.cells[line * 6 + 3];
                while (this.cells[at] != 0) {
                    this.cells[line * 6 + 3] = at;
                    if (this.cells[at + 1] <= this.pos) {
                        at += 4;
                        continue;
                    }
                    from = DeviceBase.clamp(from, this.pos, this.cells[at]);
                    if (this.cells[at] == from) {
                        startX = this.cells[at + 2];
                        startY = this.cells[at + 3];
                    }
                    break;
                }
            }
            if (from == Integer.MAX_VALUE) {
                surface.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            // merge ranges that overlap or lie within the gap limit
            int to = from;
            // Grows the range while any line has a record starting within gapLimit of its end, so
            // ops shared by several lines are drawn once.
            int previous;
            do {
                previous = to;
                for (int line = firstLine; line <= lastLine; line++) {
                    int at = this.cells[line * 6 + 3];
                    for (; this.cells[at] != 0 && this.cells[at] <= to + this.gapLimit;
                            to = Math.max(to, this.cells[at + 1]), at += 4) {
                        this.cells[line * 6 + 3] = at;
                    }
                }
            } while (previous != to);
            this.drawOps(surface, x, offsetY, from, to, startX, startY);
        }
    }

    /** Breaks the text into lines; returns the array, grown if needed, with its length in wrappedLength. */
    private char[] wrapText(char[] chars, int length, int font, int maxWidth) {
        // Words are measured from the line start or from a space, and the measured width includes
        // the leading space.
        int lineWidth = 0;
        for (int i = 0; i < length; i++) {
            if (chars[i] == '\n') {
                lineWidth = 0;
            } else if (lineWidth == 0 || chars[i] == ' ') {
                int wordLength;
                for (wordLength = 1; i + wordLength < length && chars[i + wordLength] != ' '
                        && chars[i + wordLength] != '\n'; wordLength++) {}
                int wordWidth = DeviceBase.charsWidth(font, chars, i, wordLength);
                lineWidth += wordWidth;
                if (lineWidth > maxWidth) {
                    // A word that fits on a new line turns its leading space into a newline. A
                    // word wider than the line is split where breakAt says, with a newline
                    // inserted and the array grown by 10 when it is full.
                    if (wordWidth <= maxWidth) {
                        chars[i] = '\n';
                        lineWidth = wordWidth;
                        i += wordLength - 1;
                    } else {
                        if (chars[i] == ' ') {
                            chars[i] = '\n';
                        }
                        int split = DeviceBase.breakAt(font, chars, i, wordLength, maxWidth);
                        if (split == 0) {
                            lineWidth = 0;
                            i += wordLength - 1;
                        } else {
                            if (length == chars.length) {
                                char[] grown = new char[chars.length + 10];
                                System.arraycopy(chars, 0, grown, 0, length);
                                chars = grown;
                            }
                            i += split;
                            System.arraycopy(chars, i, chars, i + 1, length - i);
                            chars[i] = '\n';
                            length++;
                            lineWidth = 0;
                        }
                    }
                } else {
                    i += wordLength - 1;
                }
            }
        }
        this.wrappedLength = length;
        return chars;
    }

    private void drawRows(Graphics2 surface, int x, int y, int from, int to) {
        if (from >= this.docHeight) {
            return;
        }
        // Resets each line's cursor, then draws each run of visible lines with drawRange,
        // splitting at hidden lines and stopping after the first line whose collapsed top passes
        // to.
        int first = this.searchIndex(from, 5);
        int line;
        for (line = first; line != this.entryCount; line++) {
            this.cells[line * 6 + 3] = this.cells[line * 6 + 2];
            if ((this.cells[line * 6 + 4] & 1) == 0) {
                this.drawRange(surface, x, y, first, line - 1);
                do {
                    first++;
                    if (first == this.entryCount) {
                        return;
                    }
                } while ((this.cells[first * 6 + 4] & 1) == 0);
                line = first - 1;
            } else if (this.cells[line * 6 + 5] > to) {
                this.drawRange(surface, x, y, first, line - 1);
                return;
            }
        }
        this.drawRange(surface, x, y, first, line - 1);
    }

    private void drawEntry(Graphics2 surface, int x, int y, int srcX, int srcY, int width, int height, int key,
            int index, int color, int targetWidth, int targetHeight) {
        // The target size is folded into the cache key. For example key 5000 with target 10 by 20
        // gives 5000 + 20*1024 + 10 = 25490.
        int cacheKey = key + targetHeight * 1024 + targetWidth;
        Image2 image;
        if (targetWidth != -1 && targetHeight != -1) {
            if (this.drawFull) {
                image = this.getImage(cacheKey, this.imageBase + index, x, y, width, height, 256, targetWidth,
                        targetHeight);
            } else {
                image = this.getImage(cacheKey, this.imageBase + index, x, y, width, height, this.scaleFactor(),
                        targetWidth, targetHeight);
            }
        } else if (this.drawFull) {
            image = this.getImageDefault(cacheKey, this.imageBase + index, x, y, width, height);
        } else {
            image = this.getImageScaled(cacheKey, this.imageBase + index, x, y, width, height);
        }
        if (image != null) {
            surface.drawImageTiled(image, this.boxX, this.boxY, this.boxW, this.boxH, srcX, srcY);
        } else {
            // While an image is missing, its box is filled with the op's color.
            surface.fillRect(this.boxX, this.boxY, this.boxW, this.boxH, color);
        }
    }

    synchronized String readParam(int opStart) {
        this.seekTo(opStart);
        // 15 skips the opcode, box and color of the field op to reach its kind byte, flag byte,
        // name and default value.
        this.pos += 15;
        int kind = this.readOpcode();
        int flagBits = this.readOpcode();
        String name = this.readNext();
        String value = (String) this.worker.params.get(name);
        switch (kind) {
            case 83:
            case 85:
            case 97:
            case 112:
            case 115:
            case 120:
                if (value == null) {
                    value = this.readNext();
                }
                return value;
            case 99:
                // A checkbox reads "1" when a value is stored or flag bit 2 is set, but not both;
                // for example nothing stored with bit 2 set gives "1".
                if ((value != null) ^ ((flagBits & 2) != 0)) {
                    return "1";
                }
                return "0";
            default:
                return "";
        }
    }

    synchronized void setParam(int opStart, String value) {
        this.seekTo(opStart);
        this.pos += 15;
        int kind = this.readOpcode();
        this.pos++;
        String name = this.readNext();
        this.worker.storeParam(value, kind, name);
    }

    void putTable(String path, String name) {
        if (this.worker.paramTable == null) {
            this.worker.paramTable = new Hashtable<>();
        }
        // Stores the path and its saved size under the field name; drawFrame shows the part of the
        // path after the last character with code 47.
        long checksum = AppServices.savedPages.getSize(path);
        this.worker.paramTable.put(name, new Object[]{path, new Integer((int) checksum)});
    }

    private void drawTextRun(Graphics2 surface, int offsetX, int offsetY, int x, int y, int opStart, int font,
            int color, int width, int height, char[] chars, int count, boolean marked) {
        // The selection and caret are drawn only at full scale and only for text ops without the
        // "s" param.
        if (this.drawFull) {
            if (this.worker.textEditor.hasPendingSelection() && this.worker.textEditor.isSelectedAt(opStart)
                    && !this.hasNamedParam(opStart)) {
                this.worker.textEditor.drawText(surface, offsetX, offsetY, this.boxX, this.boxY, this.boxW, x, y,
                        opStart, chars, count, font, height, !DeviceBase.isWhitespace(chars[0]));
            }
            if (this.worker.caretRenderer.isAtLevel(opStart) && !this.hasNamedParam(opStart)) {
                this.worker.caretRenderer.drawCaret(surface, offsetX, offsetY, color);
            }
        }
        this.drawLines(surface, chars, count, color, font, height);
        if (this.search != null) {
            this.drawVectorItems(surface, opStart, chars, font);
        }
    }

    // draws a form field and its current value
    private void drawFrame(Graphics2 surface, int color, int height) {
        // Reads the rest of the field op after its color: kind, flags, name, default value, a
        // 24-bit options offset and a 2-byte value.
        int kind = this.readOpcode();
        int flagBits = this.readOpcode();
        String name = this.readNext();
        String defaultValue = this.readNext();
        int optionsOffset = this.readInt24();
        this.readShort();
        // Only fields with no stored value that are not in nameList take an override. keyA takes
        // override "0" and a password-style keyB field (kind 112) takes "1", unless the query
        // already names the field and there is a default value.
        if (!this.nameList.contains(name) && !this.worker.params.containsKey(name)) {
            String firstKey = Integer.toString(0);
            String secondKey = Integer.toString(1);
            boolean inQuery = defaultValue.length() > 0 && this.worker.getQuery() != null
                    && this.worker.getQuery().indexOf(new StringBuffer().append(name).append('=').toString()) != -1;
            String value = null;
            if (name.equals(this.keyA)) {
                if (this.overrides.containsKey(firstKey) && !inQuery) {
                    value = (String) this.overrides.remove(firstKey);
                } else if (defaultValue.length() > 0) {
                    value = defaultValue;
                }
            } else if (kind == 112 && name.equals(this.keyB)) {
                if (this.overrides.containsKey(secondKey) && !inQuery) {
                    value = (String) this.overrides.remove(secondKey);
                } else if (defaultValue.length() > 0) {
                    value = defaultValue;
                }
            } else if (this.overrides.containsKey(name)) {
                value = (String) this.overrides.remove(name);
            }
            if (value != null) {
                this.worker.storeParam(value, kind, name);
            }
        }
        String stored = (String) this.worker.params.get(name);
        String text = stored;
        if (text == null) {
            text = defaultValue;
        }
        char[] chars = null;
        int length = 0;
        switch (kind) {
            case 83:
            case 85:
            case 120:
                chars = text.toCharArray();
                length = chars.length;
                break;
            case 97: {
                // Multi-line text is wrapped to the box width. Text longer than charBuf is wrapped
                // once and cached by hash, then wrapped again only when the scale changes to full
                // width or to the worker's getTimeout value.
                int font = this.worker.getMaxSize();
                length = text.length();
                if (length > charBuf.length) {
                    Integer key = new Integer(text.hashCode());
                    if (this.charCache == null) {
                        this.charCache = new Hashtable<>();
                    }
                    boolean rewrap = false;
                    if (this.charCache.containsKey(key)) {
                        chars = (char[]) this.charCache.get(key);
                        length = chars.length;
                        if (this.viewScale != this.prevScale
                                && (this.viewScale == this.scaledWidth || this.viewScale == this.worker.getTimeout())) {
                            rewrap = true;
                        }
                    } else {
                        chars = new char[length];
                        rewrap = true;
                    }
                    if (rewrap) {
                        text.getChars(0, text.length(), chars, 0);
                        chars = this.wrapText(chars, text.length(), font, this.scaleUp(this.boxW));
                        length = this.wrappedLength;
                        if (length != chars.length) {
                            char[] exact = new char[length];
                            System.arraycopy(chars, 0, exact, 0, length);
                            chars = exact;
                        }
                        this.charCache.put(key, chars);
                    }
                    break;
                }
                chars = charBuf;
                text.getChars(0, length, chars, 0);
                chars = this.wrapText(chars, length, font, this.scaleUp(this.boxW));
                length = this.wrappedLength;
                break;
            }
            case 99:
                if ((stored != null) ^ ((flagBits & 2) != 0)) {
                    surface.drawLine(this.boxX + 1, this.boxY + 1, this.boxX + this.boxW - 2, this.boxY + this.boxH - 2, 0);
                    surface.drawLine(this.boxX + 1, this.boxY + this.boxH - 2, this.boxX + this.boxW - 2, this.boxY + 1, 0);
                }
                break;
            case 102:
                if (this.worker.paramTable != null && this.worker.paramTable.containsKey(name)) {
                    String path = (String) ((Object[]) this.worker.paramTable.get(name))[0];
                    int slash = path.lastIndexOf(47);
                    if (slash >= 0 && slash < path.length()) {
                        path = path.substring(slash + 1);
                    }
                    chars = path.toCharArray();
                    length = chars.length;
                }
                break;
            case 112:
                length = text.length();
                chars = new char[length];
                for (int i = 0; i < chars.length; i++) {
                    // Each character is replaced with DeviceBase.fillChar, so only the length
                    // shows.
                    chars[i] = DeviceBase.fillChar;
                }
                break;
            case 114:
                // A radio button is filled when its stored value equals its own default value, or,
                // with nothing stored, when flag bit 2 is set.
                if (stored != null ? stored.equals(defaultValue) : (flagBits & 2) != 0) {
                    surface.fillArc(this.boxX + 1, this.boxY + 1, this.boxW - 3, this.boxH - 3, -90, 360, 4210752);
                }
                break;
            case 115: {
                int savedPos = this.pos;
                this.pos = optionsOffset;
                int count = this.readInt24();
                // Values are matched with NUL around them, so a stored list of NUL-joined values
                // matches whole values only. Without flag bit 4 only the first selected label is
                // shown; with it, every label is listed and selected ones are prefixed with "*".
                String selected = new StringBuffer().append("\0").append(text).append("\0").toString();
                StringBuffer buffer = new StringBuffer();
                for (; count > 0; count--) {
                    String value = this.readNext();
                    String label = this.readNext();
                    boolean isSelected = selected.indexOf(
                            new StringBuffer().append("\0").append(value).append("\0").toString()) >= 0;
                    if ((flagBits & 4) == 0) {
                        if (isSelected) {
                            buffer.append(label).append("\n");
                            break;
                        }
                    } else {
                        if (isSelected) {
                            buffer.append("*");
                        }
                        buffer.append(label).append("\n");
                    }
                }
                this.pos = savedPos;
                chars = buffer.toString().toCharArray();
                length = chars.length;
                break;
            }
            default:
                break;
        }
        if (chars != null) {
            int clipX = surface.getClipX();
            int clipY = surface.getClipY();
            int clipWidth = surface.getClipWidth();
            int clipHeight = surface.getClipHeight();
            surface.clipRect(this.boxX, this.boxY, this.boxW, this.boxH);
            this.drawLines(surface, chars, length, color, this.worker.getMaxSize(), height);
            surface.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    static boolean isCachedKey(int id, int index) {
        // Checks the saved-page index first and the file itself second, and is false whenever the
        // platform is not ready.
        if (AppServices.platform.isReady()) {
            String key = AppServices.savedPages.fileNameFor(id, index);
            if (AppServices.savedPages.hasEntry(key)) {
                return true;
            }
            return AppServices.savedPages.fileExists(key);
        }
        return false;
    }

    int byteAt(int offset) {
        return this.rawBytes[offset];
    }

    synchronized void resetCounter() {
        this.activeCount = 0;
    }

    synchronized int findAndDraw(int scopeId) {
        if (this.rectStart == -1) {
            return 0;
        }
        AppServices.vm.setPhase(scopeId);
        this.pos = this.rectStart;
        // Each link op is an opcode, a box count, the boxes, a 2-byte length-prefixed payload and
        // params. A hidden box skips the op's remaining boxes.
        while (this.pos <= this.linkEnd) {
            this.rectStart = this.pos;
            this.readOpcode();
            for (int count = this.readOpcode(); count > 0; count--) {
                this.readBoxPlain();
                this.boxY = this.lineIndexOf(this.boxY);
                if (this.boxY < 0) {
                    this.pos += (count - 1) * 10;
                    break;
                }
                // For the first op with a box meeting the stored area, all its boxes go into a VM
                // array written into the scope. rectStart then points past the op, so the next
                // call continues there; 0 means no op remains.
                if (DeviceBase.intersects(this.rectX, this.rectY, this.rectW, this.rectH, this.boxX, this.boxY, this.boxW,
                        this.boxH)) {
                    this.pos = this.rectStart;
                    this.readOpcode();
                    int boxes = this.readOpcode();
                    AppServices.vm.newIntArray(boxes * 4);
                    int at = AppServices.vm.outOffset;
                    while (boxes-- > 0) {
                        this.readBoxPlain();
                        AppServices.vm.intBuffer[at++] = this.boxX;
                        AppServices.vm.intBuffer[at++] = this.lineIndexOf(this.boxY);
                        AppServices.vm.intBuffer[at++] = this.boxW;
                        AppServices.vm.intBuffer[at++] = this.boxH;
                    }
                    this.pos = this.readShort() + this.pos;
                    this.skipOps();
                    int scope = AppServices.vm.getPhase();
                    AppServices.vm.writeEntry(scope, 3, this.rectStart);
                    AppServices.vm.writeEntry(scope, 4, 15);
                    AppServices.vm.writeEntry(scope, 5, 0);
                    AppServices.vm.writeSlot(scope, 2, AppServices.vm.takeResultU());
                    AppServices.vm.setPhase(0);
                    this.rectStart = this.pos;
                    return 1;
                }
            }
            this.pos = this.readShort() + this.pos;
            this.skipOps();
        }
        AppServices.vm.setPhase(0);
        return 0;
    }

    synchronized int encodeItem(int opStart) {
        // Jumps to the field op and skips its opcode, box and color.
        int itemPos = this.seekTo(opStart);
        this.pos++;
        this.readBox();
        this.pos += 4;
        int kind = this.readOpcode();
        int flagBits = this.readOpcode();
        int readOnly = flagBits & 8;
        String name = this.readNext();
        String defaultValue = this.readNext();
        this.keyList = (String) this.worker.params.get(name);
        if (this.keyList == null) {
            this.keyList = defaultValue;
        } else {
            // A stored value clears readOnly. keyList wraps the value in NUL so lookupFlag can
            // test options by whole value.
            readOnly = 0;
        }
        this.keyList = new StringBuffer().append("\0").append(this.keyList).append("\0").toString();
        int enabled = flagBits & 1;
        switch (kind) {
            case 83:
            case 85:
            case 97:
            case 112:
            case 120: {
                AppServices.vm.newIntArray(3);
                int at = AppServices.vm.outOffset;
                AppServices.vm.intBuffer[at++] = enabled;
                AppServices.vm.intBuffer[at++] = readOnly;
                AppServices.vm.intBuffer[at] = -1;
                return AppServices.vm.takeResultU();
            }
            case 99:
            case 114:
                AppServices.vm.newIntArray(1);
                AppServices.vm.intBuffer[AppServices.vm.outOffset] = enabled;
                return AppServices.vm.takeResultU();
            case 115: {
                // A select field gives its options offset and count, a mode of 1 for multi-select
                // or 2 for single, and its absolute box, which computeBounds builds from the
                // deltas before it.
                this.pos = this.readInt24();
                this.optionsLeft = this.readInt24();
                AppServices.vm.newIntArray(8);
                int at = AppServices.vm.outOffset;
                this.computeBounds(itemPos, this.boxX, this.boxY);
                AppServices.vm.intBuffer[at++] = enabled;
                AppServices.vm.intBuffer[at++] = readOnly;
                AppServices.vm.intBuffer[at++] = this.optionsLeft;
                AppServices.vm.intBuffer[at++] = ((flagBits & 4) != 0 ? 1 : 0) + ((flagBits & 4) == 0 ? 2 : 0);
                AppServices.vm.intBuffer[at++] = this.boxX;
                AppServices.vm.intBuffer[at++] = this.lineIndexOf(this.boxY);
                AppServices.vm.intBuffer[at++] = this.boxW;
                AppServices.vm.intBuffer[at] = this.boxH;
                return AppServices.vm.takeResultU();
            }
            default:
                return 0;
        }
    }

    void loadStore(int ref) {
        // The VM block holds key, value pairs, and the overrides are replaced with them.
        int count = AppServices.vm.blockLength(ref);
        AppServices.vm.setEntryMetrics(ref, 0, count, true);
        this.overrides.clear();
        for (int i = 0; i < count; i += 2) {
            this.overrides.put(
                    DeviceBase.internKey(AppServices.vm.readString(
                            AppServices.vm.intBuffer[AppServices.vm.outOffset + i])),
                    DeviceBase.internKey(AppServices.vm.readString(
                            AppServices.vm.intBuffer[AppServices.vm.outOffset + i + 1])));
        }
    }

    synchronized Attachment buildAttachment(int x, int y) {
        if (this.linkStart == 0) {
            return new Attachment(this, x, y, null, null, null, 0);
        }
        String link = null;
        String target = null;
        String title = null;
        int imageOp = 0;
        int fieldOp = 0;
        this.pos = this.linkStart;
        // Only the first box of each link op that contains the point counts. For each kind the
        // first match wins: 73 an image, 76 a link, 78 an anchor in this page, 83 a field, 105 a
        // target with an optional title from param 116.
        while (this.pos <= this.linkEnd) {
            int opStart = this.pos;
            int kind = this.readOpcode();
            int count = this.readOpcode();
            while (count > 0) {
                this.readBoxPlain();
                this.boxY = this.lineIndexOf(this.boxY);
                if (this.boxY < 0 || !DeviceBase.intersects(x, y, 1, 1, this.boxX, this.boxY, this.boxW, this.boxH)) {
                    count--;
                    continue;
                }
                // Skips the op's remaining boxes, and resume restores pos after kind-specific
                // reading so the payload is skipped by its length.
                this.pos += (count - 1) * 10;
                int resume = this.pos;
                switch (kind) {
                    case 73:
                        if (imageOp == 0) {
                            imageOp = opStart;
                        }
                        break;
                    case 76:
                        if (link == null) {
                            link = this.readNamed();
                        }
                        break;
                    case 78:
                        if (link == null) {
                            this.pos += 7;
                            link = new StringBuffer().append(this.source).append("#").append(this.readNext()).toString();
                        }
                        break;
                    case 83:
                        if (fieldOp == 0) {
                            fieldOp = opStart;
                        }
                        break;
                    case 105:
                        if (target == null) {
                            target = this.readNamed();
                        }
                        for (int params = this.readOpcode(); params > 0 && title == null; params--) {
                            switch (this.readOpcode()) {
                                case 116:
                                    title = this.readNext();
                                    break;
                                default:
                                    this.pos = this.readShort() + this.pos;
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                this.pos = resume;
                break;
            }
            this.pos = this.readShort() + this.pos;
            this.skipOps();
        }
        // A hit on an image or a field cancels the link and target.
        if (imageOp != 0 || fieldOp != 0) {
            link = null;
            target = null;
        }
        return new Attachment(this, x, y, link, target, title, fieldOp);
    }

    int readFieldAt(int opStart) {
        return this.readUShortAt(opStart + (2 + 10 * this.rawBytes[opStart + 1]) + 2);
    }

    int parseEntries(int opStart) {
        // The payload is a 2-byte length and then entries of a visibility byte and a 2-byte line
        // index. The byte replaces bit 1 of the line's flags, so it must be 0 or 1. Each line is
        // queued in pendingChunks and the new docHeight is returned.
        int at = opStart + (2 + 10 * this.rawBytes[opStart + 1]);
        int end = this.readUShortAt(at) + at + 2;
        at += 2;
        while (at < end) {
            int visible = this.readUByte(at);
            at++;
            int line = this.readUShortAt(at);
            at += 2;
            this.cells[line * 6 + 4] = this.cells[line * 6 + 4] & ~1 | visible;
            this.worker.pendingChunks.addElement(new Integer(line));
        }
        this.recomputeSums();
        return this.docHeight;
    }

    synchronized void toggleEntries(Vector lines) {
        Enumeration enumeration = lines.elements();
        while (enumeration.hasMoreElements()) {
            int line = (Integer) enumeration.nextElement();
            // Flips the visible bit of each listed line and recomputes the collapsed tops.
            this.cells[line * 6 + 4] = this.cells[line * 6 + 4] ^ 1;
        }
        this.recomputeSums();
    }

    synchronized int readBaseIndex(int opStart) {
        this.seekTo(opStart);
        this.pos += 15;
        return this.rawBytes[this.pos];
    }

    synchronized String readTextAt(int opStart) {
        this.seekTo(opStart);
        this.pos += 17;
        return this.readNext();
    }

    int readValueRef(int opStart) {
        int kind = this.readUByte(opStart);
        int at = opStart + (2 + 10 * this.rawBytes[opStart + 1]);
        // Op 78 keeps its string 7 bytes into the payload, and other ops keep it at the start,
        // where it may be relative to the base URL.
        return kind != 78 ? this.readRefOrSeq(at) : this.readRefAt(at + 2 + 2 + 3);
    }

    private static int validateRef(byte[] data, int offset, int available) {
        // Returns the 2-byte length plus the string length when it fits and is valid UTF-8, or -1.
        if (available < 2) {
            return -1;
        }
        int length = Utf8Codec.readUnsignedShort(data, offset);
        if (2 + length > available) {
            return -1;
        }
        if (!Utf8Codec.isValid(data, offset + 2, length)) {
            return -1;
        }
        return 2 + length;
    }

    int readNumAt(int opStart) {
        return this.readInt24At(opStart + (2 + 10 * this.rawBytes[opStart + 1]) + 4);
    }

    int getSectionA() {
        return this.sectionA;
    }

    int setCacheLimit(int limit) {
        int used = 0;
        // Own bytes and the line table count against the limit when DeviceBase.hasCache is set,
        // leaving at least 1. The result is the memory in use, including the reserve when linked
        // to a parent cache.
        if (DeviceBase.hasCache && limit > 0 && this.rawBytes != null) {
            used += this.rawBytes.length;
            if (this.cells != null) {
                used += this.cells.length * 4;
            }
            limit = Math.max(1, limit - used);
        }
        if (this.cache != null) {
            this.ownCache.setCapacity(limit, PageCache.getTotalSize(this.cache));
            return used + PageCache.getTotalSize(this.ownCache) + this.ownCache.reserve;
        }
        this.ownCache.setCapacity(limit, 0);
        return used + PageCache.getTotalSize(this.ownCache);
    }

    int getSectionB() {
        return this.sectionB;
    }

    synchronized int lookupFlag() {
        String value = Utf8Codec.readString(this.rawBytes, this.blockPos);
        // Gives 3 when the current option's value is in keyList and 2 otherwise.
        return 2 + (this.keyList.indexOf(new StringBuffer().append("\0").append(value).append("\0").toString()) >= 0
                ? 1 : 0);
    }

    synchronized void seekEntry(int opStart) {
        // Walks past the kind, flags, name and default value, then moves to the options offset,
        // where the 24-bit count is read into optionsLeft.
        this.seekTo(opStart);
        this.pos += 15;
        this.readOpcode();
        this.readOpcode();
        this.skipField();
        this.skipField();
        this.pos = this.readInt24();
        this.optionsLeft = this.readInt24();
        this.blockPos = this.pos;
    }

    synchronized int readEntryRef() {
        int length = Utf8Codec.readUnsignedShort(this.rawBytes, this.blockPos);
        // The label string follows the value string.
        return this.readRefAt(this.blockPos + length + 2);
    }

    private static boolean validateEntries(byte[] data, int offset, int length, boolean withExtra) {
        if (length == 0) {
            return false;
        }
        int at = 0;
        // Layout is a count byte, then per entry an ASCII key, a non-empty ASCII value, a flag
        // byte, a UTF-8 string when that flag is not zero and, with withExtra, another ASCII
        // string. It must end exactly at length: count 1, key and value of one char each and flag
        // 0 give 1+3+3+1 = 8.
        int count = data[offset + at++] & 0xff;
        for (int i = 0; i < count; i++) {
            int keyLength = readRefLen(data, offset + at, length - at);
            if (keyLength < 0) {
                return false;
            }
            int afterKey = at + keyLength;
            int valueLength = readRefLen(data, offset + afterKey, length - afterKey);
            if (valueLength <= 2) {
                return false;
            }
            at = afterKey + valueLength;
            if (at == length) {
                return false;
            }
            if (data[offset + at++] != 0) {
                int refLength = validateRef(data, offset + at, length - at);
                if (refLength < 0) {
                    return false;
                }
                at += refLength;
            }
            if (withExtra) {
                int extraLength = readRefLen(data, offset + at, length - at);
                if (extraLength < 0) {
                    return false;
                }
                at += extraLength;
            }
        }
        return at == length;
    }

    synchronized int advanceEntry() {
        // Returns -1 once the count runs out; otherwise steps past the value and label.
        if (--this.optionsLeft <= 0) {
            return -1;
        }
        this.pos = this.blockPos;
        this.skipField();
        this.skipField();
        this.blockPos = this.pos;
        return 0;
    }

    synchronized String readLabelAt(int opStart) {
        this.seekTo(opStart);
        this.pos += 17;
        this.skipField();
        return this.readNext();
    }

    int getVersion() {
        return this.version;
    }

    byte getCode() {
        return this.code;
    }

    private static int readRefLen(byte[] data, int offset, int available) {
        // Same as validateRef, but the string must be ASCII.
        if (available < 2) {
            return -1;
        }
        int length = Utf8Codec.readUnsignedShort(data, offset);
        if (2 + length > available) {
            return -1;
        }
        if (!DeviceBase.isAscii(data, offset + 2, length)) {
            return -1;
        }
        return 2 + length;
    }

    int getPageCount() {
        return this.pageCount;
    }

    int getModeValue() {
        return this.mode;
    }

    int getBaseOffset() {
        return this.baseOffset;
    }

    int getPriority() {
        return this.priority;
    }

    int generateToken() {
        if (AppServices.platform.isReady()) {
            for (int attempt = 0; attempt < 5; attempt++) {
                // The token mixes the source hash with the time, kept between 0 and 99999999. A
                // write result of 0 returns it, 2 gives up with 0, and anything else resets the
                // saved pages and tries again, up to five times.
                int token = (this.source.hashCode() ^ new Long(System.currentTimeMillis()).hashCode()) % 100000000;
                if (token < 0) {
                    token = -token;
                }
                if (token != 0) {
                    String key = AppServices.savedPages.fileNameFor(token, 16);
                    int result = AppServices.savedPages.writeFile(this.rawBytes, key, 47404304);
                    if (result == 0) {
                        return token;
                    }
                    if (result == 2) {
                        return 0;
                    }
                    AppServices.savedPages.reset();
                }
            }
        }
        return 0;
    }

    int cacheSize() {
        int used = 0;
        // Same total as setCacheLimit returns, without changing the capacity.
        if (DeviceBase.hasCache && this.rawBytes != null) {
            used += this.rawBytes.length;
            if (this.cells != null) {
                used += this.cells.length * 4;
            }
        }
        if (this.cache != null) {
            return used + PageCache.getTotalSize(this.ownCache) + this.ownCache.reserve;
        }
        return used + PageCache.getTotalSize(this.ownCache);
    }

    static boolean validate(int type, byte[] data, int offset, int length) {
        // Any exception during checking, such as reading past the array, counts as invalid.
        try {
            return validateByType(type, data, offset, length);
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean validateByType(int type, byte[] data, int offset, int length) {
        // Type 0 is keyed records, 2 is entries and 18 is entries with an extra string; all other
        // types are rejected.
        switch (type) {
            case 0:
                return validateKeyed(data, offset, length);
            case 2:
                return validateEntries(data, offset, length, false);
            case 3:
            case 4:
            case 5:
                return false;
            case 18:
                return validateEntries(data, offset, length, true);
            default:
                return false;
        }
    }

    private static boolean validateKeyed(byte[] data, int offset, int length) {
        if (length == 0) {
            return false;
        }
        int at = 0;
        // Layout is a count byte, then per entry an ASCII key, a non-empty ASCII value and two
        // UTF-8 strings, and it must end exactly at length.
        int count = data[offset + at++] & 0xff;
        for (int i = 0; i < count; i++) {
            int keyLength = readRefLen(data, offset + at, length - at);
            if (keyLength < 0) {
                return false;
            }
            int afterKey = at + keyLength;
            int valueLength = readRefLen(data, offset + afterKey, length - afterKey);
            if (valueLength <= 2) {
                return false;
            }
            int afterValue = afterKey + valueLength;
            int firstRef = validateRef(data, offset + afterValue, length - afterValue);
            if (firstRef < 0) {
                return false;
            }
            int afterFirst = afterValue + firstRef;
            int secondRef = validateRef(data, offset + afterFirst, length - afterFirst);
            if (secondRef < 0) {
                return false;
            }
            at = afterFirst + secondRef;
        }
        return at == length;
    }
}
