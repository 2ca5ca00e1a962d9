/**
 * Represents one attachment of an owner on a TileLayer: a label, URL and MIME type plus an
 * attribute index into the layer's parameters. The type code read at that index decides what is
 * allowed: 'a', 'x', 'p' and 'S' make the value downloadable, 'p' also makes it secret and 'f'
 * marks a file. performAction routes action codes to opening the link or to copying, cutting and
 * pasting the stored parameter through the platform clipboard.
 */
class Attachment {
    private final String label;
    private final TileLayer layer;
    private final int ownerId;
    private final int kind;
    private final String url;
    private final String mimeType;
    private final int attrIndex;

    /**
     * An attrIndex of zero or below yields type 0, which matches no code, so the clipboard actions
     * then do nothing.
     */
    private int readType() {
        return (attrIndex <= 0) ? 0 : layer.readBaseIndex(attrIndex);
    }

    Attachment(TileLayer lay, int oid, int kind, String label, String url, String mimeType, int attrIndex) {
        this.layer = lay;
        this.ownerId = oid;
        this.kind = kind;
        this.label = label;
        this.url = url;
        this.mimeType = mimeType;
        this.attrIndex = attrIndex;
    }

    boolean hasUrl() { return url != null; }
    boolean hasLabel() { return label != null; }
    int getOwnerId() { return ownerId; }
    int getKind() { return kind; }
    /**
     * getLabel and getUrl turn a null field into an empty string, while urlOf and mimeTypeOf below
     * return the raw fields.
     */
    String getLabel() { return hasLabel() ? label : ""; }
    boolean isHidden() { return false; }
    String getUrl() { return hasUrl() ? url : ""; }

    boolean isDownloadable() {
        int type = readType();
        return type == 'a' || type == 'x' || type == 'p' || type == 'S';
    }

    boolean hasStoredText() {
        if (!isDownloadable()) return false;
        String val = layer.readParam(attrIndex);
        return !val.equals("");
    }

    boolean isLocked() { return false; }

    boolean isSecret() { return readType() == 'p'; }

    boolean isFile() { return readType() == 'f'; }

    private void copyValue() {
        if (!isDownloadable()) return;
        String val = layer.readParam(attrIndex);
        // Secret values reach the clipboard as stars of equal length, so "abc" is copied as "***".
        if (isSecret()) val = maskValue(val);
        AppServices.platform.getClipboard().setValue(val);
    }

    private String maskValue(String val) {
        char[] masked = new char[val.length()];
        for (int i = 0; i < masked.length; i++) masked[i] = '*';
        return new String(masked);
    }

    private void pasteValue() {
        if (!isDownloadable()) return;
        String val = AppServices.platform.getClipboard().getValue();
        layer.setParam(attrIndex, val);
    }

    private void cutValue() {
        if (!isDownloadable()) return;
        String val = layer.readParam(attrIndex);
        if (isSecret()) val = maskValue(val);
        AppServices.platform.getClipboard().setValue(val);
        // The parameter is emptied after copying, so for a secret the clipboard keeps only the
        // stars.
        layer.setParam(attrIndex, "");
    }

    private String getFileName() {
        String val = url;
        int qIdx = val.indexOf('?');
        if (qIdx > 0) val = val.substring(0, qIdx);
        int slashIdx = val.lastIndexOf('/');
        if (slashIdx > 0) val = val.substring(slashIdx + 1);
        if (val.indexOf('.') == -1 && mimeType != null && mimeType.startsWith("image/")) {
            val = new StringBuffer().append(val).append(".").append(mimeType.substring(mimeType.indexOf('/') + 1)).toString();
        }
        return val;
    }

    private void openLink() {
        if (!hasUrl()) return;
        DeviceBase.dispatch(new PageWriteTask(this));
    }

    void performAction(int action) {
        switch (action) {
            case 2: openLink(); break;
            case 4: copyValue(); break;
            case 5: cutValue(); break;
            case 6: pasteValue(); break;
            default: break;
        }
    }

    static String mimeTypeOf(Attachment att) { return att.mimeType; }
    static String fileNameOf(Attachment att) { return att.getFileName(); }
    static String urlOf(Attachment att) { return att.url; }
    static TileLayer layerOf(Attachment att) { return att.layer; }
}
