public class Utf8Reader extends Utf8Codec {
    public static int readCodePoint(byte buffer[], int offset) {
        int point = 0;
        switch (sequenceLength(buffer[offset])) {
            case 1:
                point = buffer[offset];
                break;
            case 2:
                point = (buffer[offset] & 0x1f) << 6
                        | (buffer[offset + 1] & 0x3f);
                break;
            case 3:
                point = (buffer[offset] & 0xf) << 12
                        | (buffer[offset + 1] & 0x3f) << 6
                        | (buffer[offset + 2] & 0x3f);
                break;
            default:
                point = (buffer[offset] & 7) << 18
                        | (buffer[offset + 1] & 0x3f) << 12
                        | (buffer[offset + 2] & 0x3f) << 6
                        | (buffer[offset + 3] & 0x3f);
        }
        return point;
    }

    public static int sequenceLength(int value) {
        switch ((value & 0xff) >> 4) {
            case 12:
            case 13:
                return 2;
            case 14:
                return 3;
            case 15:
                return 4;
        }
        return 1;
    }

    public static int decodeChars(byte data[], int offset, char buffer[],
            int dest, int length) {
        while (length > 0) {
            int c = readCodePoint(data, offset);
            int size = sequenceLength(data[offset]);
            length -= size;
            offset += size;
            if (c <= 0xffff)
                buffer[dest++] = (char) c;
            else {
                buffer[dest++] = (char) (0xd800 | c - 65536 >> 10);
                buffer[dest++] = (char) (0xdc00 | c & 0x3ff);
            }
        }
        return dest;
    }

}
