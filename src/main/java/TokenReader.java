class TokenReader {
    String text;

    public String next() {
        int idx;
        String string;
        if (!hasNext()) {
            return null;
        }
        idx = text.indexOf(';');
        int newline = text.indexOf('\n');
        if (idx < 0 || (newline >= 0 && newline < idx)) {
            idx = newline;
        }
        if (idx >= 0) {
            string = text.substring(0, idx);
            text = text.substring(idx + 1);
        } else {
            string = text;
            text = null;
        }
        return string;
    }

    public boolean hasNext() {
        return text != null && text.length() > 0;
    }

    public TokenReader(String string) {
        text = string;
    }
}
