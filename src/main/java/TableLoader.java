public class TableLoader extends KeyMapping {
    protected static final String PREFIX = new StringBuffer().append("")
            .append((char) "".length()).append("").append("").toString();

    public void load(ClientSession session) {
        synchronized (session) {
            if (KeyMapping.getMode() < 0) {
                KeyMapping.keys = load("");
            } else {
                switch (KeyMapping.getMode()) {
                case 1:
                    KeyMapping.keys = load("");
                    break;

                case 2:
                    KeyMapping.keys = load("");
                    break;

                case 3:
                    KeyMapping.keys = load("");
                    break;

                case 4:
                    KeyMapping.keys = load("");
                    break;

                case 5:
                    KeyMapping.keys = load(PREFIX);
                    break;

                default:
                    KeyMapping.keys = null;
                    break;
                }
            }
        }
    }

    protected char[][] expand(String data, char block[][]) {
        if (block == null)
            switch (data.charAt(0)) {
            case 0: // '\0'
            default:
                block = new char[1][1];
                break;

            case 1: // '\001'
                block = expand("", null);
                break;

            case 2: // '\002'
                block = new char[1][1];
                block[0][0] = '\001';
                break;

            case 3: // '\003'
                block = new char[25][];
                block[0] = new char[1];
                block[0][0] = '\001';
                String value = "";
                String lowerCase = value.toLowerCase();
                String letters = value + lowerCase;
                for (int i = 1; i <= 24; i++) {
                    block[i] = new char[3];
                    block[i][0] = block[i][1] = letters.charAt((i - 1) * 2);
                    block[i][2] = letters.charAt((i - 1) * 2 + 1);
                }

                break;
            }
        int range = data.charAt(1);
        int newLength = block.length + range;
        char newBlock[][] = new char[newLength][];
        for (int i = 0; i < block.length; i++)
            newBlock[i] = block[i];

        int from = 2;
        for (int i = 0; i < range; i++) {
            int size = data.charAt(from++) + 1;
            newBlock[block.length + i] = new char[size];
            data.getChars(from, from + size, newBlock[block.length + i], 0);
            from += size;
        }

        return newBlock;
    }
}
