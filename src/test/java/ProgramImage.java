import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Assembles program images in the format VirtualMachine.load reads. Types are constTable records
 * 8 slots apart from index 44 (one per tag); main writes the shipped image src/main/resources/p.
 */
final class ProgramImage {
    static final int CONST_INDEX = 40;
    static final int TAGS = 28;
    /** The first constTable index free for vtables and further types. */
    static final int FREE = type(TAGS);

    final int[] consts = new int[400];
    private final ByteArrayOutputStream code = new ByteArrayOutputStream();
    private final Vector entries = new Vector();
    private final Vector handlers = new Vector();
    private final Vector strings = new Vector();

    static int type(int tag) {
        return 44 + 8 * tag;
    }

    ProgramImage() {
        // errors: [11] has the message and trace as ref fields; the others extend it
        type(11, 0, 2, 2);
        for (int tag = 16; tag <= 27; tag++)
            type(tag, type(11), 2, 0);
    }

    /** Sets a type record: supertype, cell size, own ref fields. */
    void type(int tag, int superType, int size, int refFields) {
        constAt(type(tag), superType);
        constAt(type(tag) - 1, size);
        constAt(type(tag) - 2, refFields);
    }

    void constAt(int index, int value) {
        consts[index - CONST_INDEX] = value;
    }

    int here() {
        return code.size();
    }

    /** Starts entry point number entries.size() here. */
    ProgramImage entry() {
        entries.addElement(new Integer(here()));
        return this;
    }

    ProgramImage op(int... bytes) {
        for (int b : bytes)
            code.write(b);
        return this;
    }

    /** Pushes literal string s (opcode 0x5d). */
    ProgramImage string(String s) {
        int index = strings.indexOf(s);
        if (index < 0) {
            index = strings.size();
            strings.addElement(s);
        }
        return op(0x5d, index >> 8, index & 0xff);
    }

    /** Calls native id (opcode 0x31). */
    ProgramImage call(int id) {
        int n = -id - 1;
        return op(0x31, n >> 8, n & 0xff);
    }

    /** Errors of type tag raised in [start, end) continue after handlerAt. */
    void handler(int start, int end, int tag, int handlerAt) {
        handlers.addElement(new int[] { start, end, type(tag), handlerAt });
    }

    byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xE13E264C);
        out.writeShort(0);
        out.writeShort(CONST_INDEX);
        out.writeShort(consts.length);
        out.writeShort(strings.size());
        for (int value : consts)
            out.writeInt(value);
        out.writeByte(TAGS);
        for (int tag = 0; tag < TAGS; tag++)
            out.writeShort(type(tag));
        out.writeByte(entries.size());
        for (int i = 0; i < entries.size(); i++)
            u24(out, ((Integer) entries.elementAt(i)).intValue());
        out.writeShort(handlers.size());
        for (int i = 0; i < handlers.size(); i++) {
            int[] h = (int[]) handlers.elementAt(i);
            out.writeInt(h[0]);
            out.writeShort(h[1] - h[0]);
            out.writeShort(h[2]);
            out.writeShort(h[3] - h[0]);
        }
        out.writeByte(0);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream textOut = new DataOutputStream(text);
        for (int i = 0; i < strings.size(); i++)
            textOut.writeUTF((String) strings.elementAt(i));
        u24(out, code.size() + text.size());
        u24(out, code.size());
        u24(out, 0);
        code.writeTo(out);
        text.writeTo(out);
        return bytes.toByteArray();
    }

    private static void u24(DataOutputStream out, int value) throws IOException {
        out.writeByte(value >> 16);
        out.writeShort(value);
    }

    /**
     * Ref and int arguments of the entries the Java side runs: the page events of TileLayer, the
     * bridge's open URL (1), tab (74) and close (75), the streamed request's steps (24-30), the
     * download state (72) and the saved-page listener (37).
     */
    static final int[][] ARGUMENTS = { { 1, 1, 3 }, { 4, 0, 0 }, { 14, 1, 0 }, { 15, 1, 2 }, { 16, 3, 2 },
        { 17, 0, 0 }, { 24, 0, 1 }, { 25, 0, 0 }, { 26, 2, 0 }, { 27, 1, 0 }, { 28, 1, 0 }, { 29, 0, 0 },
        { 30, 1, 1 }, { 37, 1, 1 }, { 55, 0, 1 }, { 58, 1, 2 }, { 59, 3, 4 }, { 60, 0, 2 }, { 61, 0, 0 },
        { 63, 0, 4 }, { 64, 4, 0 }, { 65, 6, 1 }, { 66, 3, 1 }, { 67, 6, 1 }, { 72, 0, 2 }, { 73, 0, 1 },
        { 74, 1, 0 }, { 75, 1, 0 }, { 79, 0, 0 }, { 80, 0, 1 } };

    /** A frame header for refs and ints arguments. */
    ProgramImage frame(int refs, int ints) {
        return op((refs > 0 ? 1 : 0) | (ints > 0 ? 2 : 0)).op(refs > 0 ? new int[] { refs } : new int[0])
                .op(ints > 0 ? new int[] { ints } : new int[0]);
    }

    /**
     * The shipped image: entry 0 prints that the program runs; entry 1 opens its URL (host native
     * -44), 59 hands the page state to the host (-45), 75 closes the page (-46), 63 has decoded
     * images drawn (-47), 66 opens an item's URL (-48), 72 reports a download's state (-49), the
     * streamed events 26-28 and 30 print their tag, text or error (-43); the other entries
     * take their arguments and return.
     */
    static ProgramImage shipped() {
        ProgramImage image = new ProgramImage();
        image.type(3, 0, 10, 3);
        image.entry().op(0).string("Program image running").call(-43).op(0x3c);
        int[] at = new int[100];
        for (int i = 0; i < ARGUMENTS.length; i++) {
            int n = ARGUMENTS[i][0];
            at[n] = image.here();
            image.frame(ARGUMENTS[i][1], ARGUMENTS[i][2]);
            if (n == 1)
                image.op(0x1e).call(-44);
            else if (n == 59)
                image.op(0x14, 0x1e, 0x1f, 0x20, 0x16, 0x17, 0x18, 0x15, 3).call(-45);
            else if (n == 75)
                image.op(0x1e).call(-46);
            else if (n == 63)
                image.op(0x16, 0x17, 0x18, 0x15, 3).call(-47);
            else if (n == 66)
                image.op(0x20).call(-48);
            else if (n == 26 || n == 27 || n == 28 || n == 30)
                image.op(0x1e).call(-43);
            else if (n == 72)
                image.op(0x16, 0x17).call(-49);
            image.op(0x3c);
        }
        int plain = image.here();
        image.op(0, 0x3c);
        for (int n = 1; n < at.length; n++)
            image.entries.addElement(new Integer(at[n] != 0 ? at[n] : plain));
        return image;
    }

    public static void main(String[] args) throws IOException {
        FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "src/main/resources/p");
        out.write(shipped().toBytes());
        out.close();
    }
}
