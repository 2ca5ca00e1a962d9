public class Utf8Codec {

    public static String readString(byte data[], int offset) {
        int length = readUnsignedShort(data, offset);
        offset += 2;
        return decode(data, offset, offset + length);
    }

    public static String decode(byte buffer[], int from, int to) {
        int index = 0;
        StringBuffer result = new StringBuffer(to - from);
        index = from;
        while (index < to) {
            int c = Utf8Reader.readCodePoint(buffer, index);
            index += Utf8Reader.sequenceLength(buffer[index]);
            if (c <= 0xffff)
                result.append((char) c);
            else {
                result.append((char) (0xd800 | c - 65536 >> 10));
                result.append((char) (0xdc00 | c & 0x3ff));
            }
        }
        return result.toString();
    }

    public static boolean isValid(byte data[], int offset, int length) {
        int end = offset + length;
        int i = offset;
        while (i < end)
            switch ((data[i] & 0xff) >> 4) {
            case 8:
            case 9:
            case 10:
            case 11:
                return false;

            default:
                if (data[i++] == 0)
                    return false;
                break;

            case 12:
            case 13:
                if (i + 2 > end || (data[i + 1] & 0xc0) != 128)
                    return false;
                if ((data[i++] & 0x1f) < 2)
                    return false;
                i++;
                break;

            case 14:
                if (i + 3 > end || (data[i + 1] & 0xc0) != 128
                        || (data[i + 2] & 0xc0) != 128)
                    return false;
                if (((data[i++] & 0xf) << 6 | data[i++] & 0x3f) < 32)
                    return false;
                i++;
                break;

            case 15:
                if ((data[i] & 0x08) != 0 || i + 4 > end
                        || (data[i + 1] & 0xc0) != 128
                        || (data[i + 2] & 0xc0) != 128
                        || (data[i + 3] & 0xc0) != 128)
                    return false;
                if (((data[i++] & 7) << 6 | data[i++] & 0x3f) < 16)
                    return false;
                i += 2;
                break;
            }
        return true;
    }

    public static int sizeOf(int character) {
        if (character <= 127)
            return 1;
        if (character <= 2047)
            return 2;
        return ((character <= 65535) ? 3 : 4);
    }

    public static int writeChar(int character, byte data[], int offset) {
        if (character <= 127) {
            data[offset] = (byte) character;
            return 1;
        }
        if (character <= 2047) {
            data[offset++] = (byte) (192 | character >> 6);
            data[offset] = (byte) (128 | character & 0x3f);
            return 2;
        }
        if (character <= 65535) {
            data[offset++] = (byte) (224 | character >> 12);
            data[offset++] = (byte) (128 | character >> 6 & 0x3f);
            data[offset] = (byte) (128 | character & 0x3f);
            return 3;
        }
        data[offset++] = (byte) (240 | character >> 18);
        data[offset++] = (byte) (128 | character >> 12 & 0x3f);
        data[offset++] = (byte) (128 | character >> 6 & 0x3f);
        data[offset] = (byte) (128 | character & 0x3f);
        return 4;
    }

    public static int sizeOf(char chars[], int offset, int length) {
        int size = 0;
        for (int i = 0; i < length; i++)
            size += sizeOf(chars[offset + i]);

        return size;
    }

    public static int sizeOf(String string) {
        int size = 0;
        for (int i = 0; i < string.length(); i++)
            size += sizeOf(string.charAt(i));

        return size;
    }

    public static int writeString(String string, byte data[], int offset) {
        int length = 0;
        for (int i = 0; i < string.length(); i++)
            length += writeChar(string.charAt(i), data, offset + length + 2);

        writeShort(length, data, offset);
        return length;
    }

    public static void writeShort(int value, byte data[], int offset) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void clearBytes(byte buffer[], int offset, int size) {
        while (size-- > 0)
            buffer[offset + size] = 0;
    }

    public static int utf8Length(String string) {
        int size = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c >= '\001' && c <= '\177')
                size++;
            else if (c > '\u07FF')
                size += 3;
            else
                size += 2;
        }

        return size;
    }

    public static int readUnsignedShort(byte data[], int offset) {
        return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
    }

    public static int readShort(byte data[], int offset) {
        return (data[offset] << 8) + (data[offset + 1] & 0xff);
    }

    public static int readMedium(byte data[], int offset) {
        return (data[offset] << 16) + ((data[offset + 1] & 0xff) << 8)
                + (data[offset + 2] & 0xff);
    }

    public static int readInt(byte data[], int offset) {
        return (data[offset] << 24) + ((data[offset + 1] & 0xff) << 16)
                + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
    }

    public static void writeMedium(int value, byte data[], int offset) {
        data[offset] = (byte) (value >> 16);
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) value;
    }

    public static int readUnsignedMedium(byte data[], int offset) {
        return ((data[offset] & 0xff) << 16) + ((data[offset + 1] & 0xff) << 8)
                + (data[offset + 2] & 0xff);
    }

    public static void writeInt(int value, byte data[], int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static long readLong(byte data[], int offset) {
        long value = (long) readInt(data, offset) << 32;
        value |= (long) readInt(data, offset + 4) & 0xffffffffL;
        return value;
    }

    public static void clearInts(int buffer[], int offset, int length) {
        while (length-- > 0)
            buffer[offset + length] = 0;
    }

}
