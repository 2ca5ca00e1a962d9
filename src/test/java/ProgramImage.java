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

    /** The shipped image: entry 0 prints that the program runs; the others return. */
    static ProgramImage shipped() {
        ProgramImage image = new ProgramImage();
        image.entry().op(0).string("Program image running").call(-43).op(0x3c);
        int ret = image.here();
        image.op(0, 0x3c);
        while (image.entries.size() < 100)
            image.entries.addElement(new Integer(ret));
        return image;
    }

    public static void main(String[] args) throws IOException {
        FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "src/main/resources/p");
        out.write(shipped().toBytes());
        out.close();
    }
}
