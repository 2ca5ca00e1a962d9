class StringHolder implements ValueHolder {
    private static String value;
    private static final StringHolder INSTANCE;

    static {
        value = "";
        INSTANCE = new StringHolder();
    }

    public void setValue(String value) {
        StringHolder.value = value;
    }

    static StringHolder getInstance() {
        return INSTANCE;
    }

    public String getValue() {
        return value;
    }

    public boolean isAvailable() {
        return value.length() != 0;
    }
}
