/*
 * Draws a page's tile layer scaled to the screen width or at 1:1, and maps screen points back to
 * document coordinates for taps, the focus and the caret. Keys, taps and menu commands act on the
 * one reused ConnectionWorker in page. The pop-up lists and the text box hand their result back
 * through commandAction, which tells them apart by the displayable that sent the command. The
 * program reports back through pageState and downloadState. Reads from the program's VM are
 * bracketed by AppServices.instance.prepare and cancel. The state shared across all of this is
 * page, the scroll offsets, the focus and the last point.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main canvas: it shows the splash screen while the program starts, then the page on
 * display. Up and down scroll, left and right step the focus through the links on screen, fire
 * follows the focused link, '*' zooms between the whole width and 1:1. A tap follows the link
 * under it. In caret mode the arrows move the caret and fire starts a selection at it; in select
 * mode a drag selects words. Item actions work on the item under the focus or the last tap.
 */
public class DisplayHolder extends Canvas implements CommandListener {

    /** The screen on display. */
    static Displayable current;

    /**
     * Made once by getInstance, which holds the class lock.
     */
    private static DisplayHolder instance;

    /**
     * The priority is MIDP's menu ordering hint. The constructor adds every command here to the
     * canvas except useCommand, okCommand, cancelCommand and fieldCommand.
     */
    final Command exitCommand = new Command("Exit", Command.EXIT, 9);
    final Command goCommand = new Command("Go to", Command.SCREEN, 1);
    final Command findCommand = new Command("Find", Command.SCREEN, 2);
    final Command findNextCommand = new Command("Find next", Command.SCREEN, 3);
    final Command zoomCommand = new Command("Zoom", Command.SCREEN, 4);
    final Command selectCommand = new Command("Select", Command.SCREEN, 5);
    final Command caretCommand = new Command("Caret", Command.SCREEN, 6);
    final Command copyCommand = new Command("Copy", Command.SCREEN, 7);
    final Command itemCommand = new Command("Item", Command.SCREEN, 8);
    final Command saveCommand = new Command("Save page", Command.SCREEN, 10);
    final Command savedCommand = new Command("Saved pages", Command.SCREEN, 11);
    final Command folderCommand = new Command("Save folder", Command.SCREEN, 12);
    final Command useCommand = new Command("Use", Command.OK, 1);
    final Command downloadCommand = new Command("Download", Command.SCREEN, 13);
    final Command downloadsCommand = new Command("Downloads", Command.SCREEN, 14);
    final Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * Attached to every pop-up list and the text box, and no branch of commandAction tests for it.
     * It reaches the branch of the displayable that sent it, which shows the canvas again and acts
     * on nothing, because it is neither SELECT_COMMAND, okCommand nor useCommand.
     */
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    /** The page on display, or null. */
    ConnectionWorker page;
    /**
     * Document size from pageState, in document pixels; stays 0 until the program reports it.
     */
    int docWidth;
    int docHeight;
    String title;
    /**
     * Scroll offsets are in screen pixels of the scaled drawing, not document pixels; scrollTo
     * keeps them in range.
     */
    int scrollX;
    int scrollY;
    /** Whether the page is drawn at the screen's width rather than 1:1. */
    boolean fit = true;
    /** The focused link: its entry in the link table, and its box in the document. */
    int focus = -1;
    /**
     * Flat groups of four ints (x, y, width, height) in document units; paint outlines each group.
     */
    int[] focusBox;
    /** The document point of the last tap or of the focus. */
    int pointX;
    int pointY;
    /**
     * Select mode: taps and drags go to the text editor instead of following links.
     */
    boolean selecting;
    boolean caret;
    /**
     * Set by fire in caret mode; from then on moveCaret drags the selection's second end along
     * with the caret.
     */
    private boolean caretSelecting;
    /**
     * The last text searched for; Find next repeats it and the Find box is prefilled with it.
     */
    private String findText;
    /** The last notice shown. */
    String notice;
    /** The sections folded on the page on display. */
    private java.util.Hashtable folds = new java.util.Hashtable();
    private List actions;
    /**
     * The options of a select field; field holds that field's entry until a row is chosen.
     */
    List choices;
    /** The saved pages offered, by their ids. */
    List saved;
    /**
     * savedIds[i] is the id of row i of the saved list.
     */
    int[] savedIds;
    /** The folder chooser and the folders it offers. */
    List folders;
    String folderPath;
    /**
     * folderUrls[i] is the URL of row i of the folders list, taken from item[0] of the listing.
     */
    java.util.Vector folderUrls;
    /** The last download, its id, and the states reported by the program: 0 partial, 1 paused, 2 done, 3 failed. */
    DownloadTask download;
    /**
     * Incremented before each new DownloadTask, so the first download gets id 1.
     */
    private int downloadId;
    /**
     * Integer id to Integer state, written only by downloadState.
     */
    java.util.Hashtable downloadStates = new java.util.Hashtable();
    List downloads;
    /** The form field being edited or chosen. */
    private int field;
    /**
     * Never put on a menu. It only marks, through inputFor, that the text box edits a form field.
     */
    private final Command fieldCommand = new Command("Field", Command.SCREEN, 1);
    TextBox input;
    /**
     * The command that opened input (goCommand, findCommand or fieldCommand), which decides what
     * OK does.
     */
    private Command inputFor;

    static synchronized DisplayHolder getInstance() {
        if (instance == null) {
            instance = new DisplayHolder();
        }
        return instance;
    }

    private DisplayHolder() {
        addCommand(goCommand);
        addCommand(findCommand);
        addCommand(findNextCommand);
        addCommand(zoomCommand);
        addCommand(selectCommand);
        addCommand(caretCommand);
        addCommand(copyCommand);
        addCommand(itemCommand);
        addCommand(saveCommand);
        addCommand(savedCommand);
        addCommand(folderCommand);
        addCommand(downloadCommand);
        addCommand(downloadsCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    FontProvider fonts() {
        return FontCache.getInstance();
    }

    ValueHolder getClipboard() {
        return StringHolder.getInstance();
    }

    /** Puts the canvas on display. */
    void show() {
        // current records the canvas as the screen on display.
        current = this;
        Browser.display.setCurrent(this);
    }

    /** Opens url in the page. */
    synchronized void open(String url) {
        // open and closePage both lock the canvas, so neither can swap or drop page while the
        // other runs.
        newPage().load(url);
    }

    /** The page, made when there is none, reset for a new document. */
    private ConnectionWorker newPage() {
        // The same ConnectionWorker is reused for every page; it is sized to the canvas only when
        // first made.
        if (page == null) {
            page = new ConnectionWorker(getWidth(), getHeight());
        }
        // Drops the form values that useField stored for the previous document.
        page.params.clear();
        // Scroll, focus and folds refer to the old document's coordinates and entries, so they are
        // reset before loading.
        scrollX = 0;
        scrollY = 0;
        focus = -1;
        focusBox = null;
        folds.clear();
        return page;
    }

    /** The program's answer to a page's state event. */
    void pageState(int object, int width, int height, String title) {
        // A local copy, so a closePage on another thread cannot null the field between the check
        // and the use; paint, stepFocus, follow and find do the same.
        ConnectionWorker page = this.page;
        // A report whose object differs from page.getRetryCount() is ignored, so only the page's
        // current object sets the size and title.
        if (page != null && page.getRetryCount() == object) {
            docWidth = width;
            docHeight = height;
            this.title = title;
            repaint();
        }
    }

    synchronized void closePage() {
        if (page != null) {
            // With page null, paint falls back to the splash screen.
            page.abort();
            page = null;
        }
        repaint();
    }

    /** The width the page is drawn at. */
    int scale() {
        // Example with a 240-pixel screen and a 960-wide document: fit gives 240 (a quarter size),
        // 1:1 gives 960. For a 200-wide document both give 240, so a narrow page is never drawn
        // below screen width.
        return fit ? getWidth() : Math.max(docWidth, getWidth());
    }

    /** A document length on screen. */
    private int toScreen(int value) {
        // Example with a 960-wide document fitted to 240: a length of 400 gives 400 * 240 / 960 =
        // 100. Taking the max with the screen width keeps the divisor above 0 while docWidth is
        // still 0.
        return value * scale() / Math.max(docWidth, getWidth());
    }

    int docX(int screenX) {
        // Inverse of toScreen, with the scroll added first because it is in screen pixels. Example
        // when fitted 240 of 960 with scrollX 30: a tap at x 60 gives (60 + 30) * 960 / 240 = 360.
        // Integer division truncates.
        return (screenX + scrollX) * Math.max(docWidth, getWidth()) / scale();
    }

    int docY(int screenY) {
        return (screenY + scrollY) * Math.max(docWidth, getWidth()) / scale();
    }

    /**
     * Null both when there is no page and when the page has no layer yet.
     */
    private TileLayer layer() {
        ConnectionWorker page = this.page;
        return page == null ? null : page.getLayer();
    }

    protected void pointerPressed(int x, int y) {
        TileLayer layer = layer();
        if (layer == null) {
            return;
        }
        // Stored so the caret command and itemAction later act at the last tap.
        pointX = docX(x);
        pointY = docY(y);
        if (selecting) {
            page.textEditor.setEnabled(true);
            page.textEditor.moveSelection(pointX, pointY);
            page.textEditor.deleteSecondary(pointX, pointY);
            repaint();
            return;
        }
        // Only an item with a label is followed, and its label is opened as the URL.
        Attachment item = layer.buildAttachment(pointX, pointY);
        if (item.hasLabel()) {
            open(item.getLabel());
        }
    }

    protected void pointerDragged(int x, int y) {
        if (selecting && layer() != null) {
            page.textEditor.deleteSecondary(docX(x), docY(y));
            repaint();
        }
    }

    /** Moves the caret: 1 left, 2 right, 3 up, 4 down; a started selection follows it. */
    void moveCaret(int direction) {
        page.caretRenderer.moveTo(direction);
        if (caretSelecting) {
            // The first end was fixed where fire was pressed; the second end follows the caret's
            // cursor.
            page.textEditor.setSecondary(page.caretRenderer.getCursor());
        }
        repaint();
    }

    protected void paint(Graphics g) {
        GraphicsPainter painter = new GraphicsPainter(g);
        ConnectionWorker page = this.page;
        TileLayer layer = page == null ? null : page.getLayer();
        // With no layer, a white background and the splash are drawn.
        if (layer == null) {
            painter.fillRect(0, 0, getWidth(), getHeight(), 0xffffff);
            SplashScreen.draw(painter);
            return;
        }
        layer.setPlacement(scrollX, scrollY, getWidth(), getHeight(), scale(), 0, false, false, false, 0, 0, 0, 0, 0);
        // Negative scroll offsets shift the document up and left so the visible part lands at the
        // screen origin.
        layer.paint(painter, -scrollX, -scrollY, scale());
        if (focusBox != null) {
            // The bound i + 3 < length skips a trailing incomplete group. Boxes are scaled with
            // toScreen and then shifted by the scroll, which is already in screen units.
            for (int i = 0; i + 3 < focusBox.length; i += 4)
                painter.drawRect(toScreen(focusBox[i]) - scrollX, toScreen(focusBox[i + 1]) - scrollY,
                        toScreen(focusBox[i + 2]), toScreen(focusBox[i + 3]), 0xff8000);
        }
    }

    private void scrollTo(int x, int y) {
        // Math.max is applied last, so a drawing smaller than the screen yields 0 rather than a
        // negative offset. Example: 1:1 on a 960-wide document with a 240 screen allows scrollX
        // from 0 to 720.
        scrollX = Math.max(0, Math.min(x, scale() - getWidth()));
        scrollY = Math.max(0, Math.min(y, toScreen(docHeight) - getHeight()));
        repaint();
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // getGameAction gives 0 for keys without a game action, so '*' still falls through to the
        // zoom check in caret mode.
        if (caret && layer() != null && action != 0) {
            if (action == FIRE) {
                caretSelecting = true;
                page.textEditor.setEnabled(true);
                page.textEditor.selectPrimary(page.caretRenderer.getCursor());
                page.textEditor.setSecondary(page.caretRenderer.getCursor());
                repaint();
            } else {
                moveCaret(action == LEFT ? 1 : action == RIGHT ? 2 : action == UP ? 3 : 4);
            }
            return;
        }
        switch (action) {
        case UP:
            // Scrolls a quarter screen per press, clamped by scrollTo.
            scrollTo(scrollX, scrollY - getHeight() / 4);
            return;
        case DOWN:
            scrollTo(scrollX, scrollY + getHeight() / 4);
            return;
        case LEFT:
            stepFocus(false);
            return;
        case RIGHT:
            stepFocus(true);
            return;
        case FIRE:
            follow();
            return;
        }
        if (keyCode == KEY_STAR) {
            // The star key goes through commandAction so it behaves exactly like the Zoom menu
            // item.
            commandAction(zoomCommand, this);
        }
    }

    /** Moves the focus to the next (or previous) link on screen. */
    void stepFocus(boolean forward) {
        ConnectionWorker page = this.page;
        TileLayer layer = page == null ? null : page.getLayer();
        if (layer == null) {
            return;
        }
        // Converts the visible screen area back to document units, so the link search covers only
        // what is on screen.
        int full = Math.max(docWidth, getWidth());
        int top = scrollY * full / scale();
        // cancel in the finally block ends the program call even if the search throws.
        AppServices.instance.prepare();
        try {
            int object = page.getRetryCount();
            layer.setRect(0, top, full, getHeight() * full / scale());
            int previous = -1;
            int[] previousBox = null;
            // With no focus, every link counts as already passed, so forward picks the first
            // visible link.
            boolean passed = focus == -1;
            // Each link found gives an object whose word 3 is its link entry and word 2 its box
            // array. Example with links A, B, C and focus on B: forward passes B and stops at C;
            // backward meets B with A as its predecessor and picks A. If the focused link is off
            // screen, forward never passes it and the focus stays.
            while (layer.findAndDraw(object) == 1) {
                object = page.getRetryCount();
                int entry = AppServices.vm.readWordAt(object, 3);
                int[] box = boxes(AppServices.vm.readWordAt(object, 2));
                if (forward && passed || !forward && entry == focus && previous != -1) {
                    focus = forward ? entry : previous;
                    focusBox = forward ? box : previousBox;
                    // The centre of the first box becomes the point that itemAction and the caret
                    // command use.
                    pointX = focusBox[0] + focusBox[2] / 2;
                    pointY = focusBox[1] + focusBox[3] / 2;
                    break;
                }
                passed |= entry == focus;
                previous = entry;
                previousBox = box;
            }
        } finally {
            AppServices.instance.cancel();
        }
        repaint();
    }

    private static int[] boxes(int array) {
        int length = AppServices.vm.blockLength(array);
        // setEntryMetrics runs first because the copy below reads its output from vm.intBuffer at
        // vm.outOffset.
        AppServices.vm.setEntryMetrics(array, 0, length, true);
        int[] boxes = new int[length];
        System.arraycopy(AppServices.vm.intBuffer, AppServices.vm.outOffset, boxes, 0, length);
        return boxes;
    }

    /** Opens the focused link, or works the focused form field. */
    void follow() {
        ConnectionWorker page = this.page;
        TileLayer layer = page == null ? null : page.getLayer();
        if (layer == null || focus == -1) {
            return;
        }
        // The entry's first byte selects the action: 'S' works a form field, 'F' folds a section,
        // anything else opens the link.
        if (layer.readUByte(focus) == 'S') {
            useField(layer, focus);
            return;
        }
        if (layer.readUByte(focus) == 'F') {
            fold(layer, focus);
            return;
        }
        open(focusedUrl(layer));
    }

    /** The URL of the focused link. */
    private String focusedUrl(TileLayer layer) {
        AppServices.instance.prepare();
        try {
            return AppServices.vm.readString(layer.readValueRef(focus));
        } finally {
            AppServices.instance.cancel();
        }
    }

    /**
     * Works a form field: text fields ask for their text, checkboxes toggle, a radio button is
     * chosen, a select offers its options, the submit button sends the form.
     */
    void useField(TileLayer layer, int entry) {
        int kind = layer.readBaseIndex(entry);
        String name = layer.readTextAt(entry);
        // Checkbox: if remove finds nothing the box was unchecked, so its label is stored;
        // otherwise removing it unchecks it.
        if (kind == 'c') {
            if (page.params.remove(name) == null) {
                page.params.put(name, layer.readLabelAt(entry));
            }
        } else if (kind == 'r') {
            layer.setParam(entry, layer.readLabelAt(entry));
        } else if (kind == 's') {
            String[][] options = options(layer, entry);
            String[] labels = new String[options.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = options[i][1];
            }
            // Remembered so the choices branch of commandAction knows which field gets the chosen
            // value.
            field = entry;
            choices = new List(name, List.IMPLICIT, labels, null);
            choices.addCommand(cancelCommand);
            choices.setCommandListener(this);
            Browser.display.setCurrent(choices);
        } else if (kind == 'S') {
            submit(layer, entry);
        } else {
            field = entry;
            // The text box is prefilled with the field's current value; fieldCommand routes OK
            // back to setParam.
            ask(name, layer.readParam(entry), fieldCommand);
        }
        repaint();
    }

    /** The {value, label} pairs of a select field. */
    static String[][] options(TileLayer layer, int entry) {
        // Skips 10 bytes for each item counted at entry + 1, then follows a 24-bit pointer plus 17
        // and two u16-length strings. That leads to another 24-bit pointer to the option table: a
        // 24-bit count, then a value string and a label string per option, each with a u16 length.
        int at = layer.readInt24At(entry + 2 + 10 * layer.readUByte(entry + 1) + 2) + 17;
        at += 2 + layer.readUShortAt(at);
        at += 2 + layer.readUShortAt(at);
        at = layer.readInt24At(at);
        String[][] options = new String[layer.readInt24At(at)][2];
        at += 3;
        for (int i = 0; i < options.length; i++) {
            options[i][0] = layer.readStr(at);
            at += 2 + layer.readUShortAt(at);
            options[i][1] = layer.readStr(at);
            at += 2 + layer.readUShortAt(at);
        }
        return options;
    }

    /** Sends the form of the submit button at entry to the server; its login is kept. */
    void submit(TileLayer layer, int entry) {
        StringBuffer data = new StringBuffer();
        AppServices.instance.prepare();
        try {
            layer.emitSelectionState(focusBox == null ? 0 : focusBox[1], focusBox == null ? 0 : focusBox[0], entry);
            // emitSelectionState leaves a list on the VM stack; from word 1 on, its strings
            // alternate name and value.
            int list = AppServices.vm.pop();
            int count = AppServices.vm.blockLength(list);
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    // Odd positions are values and even ones names. Example: q, a b, lang, en
                    // gives q=a%20b&lang=en.
                    data.append(i % 2 == 1 ? '=' : '&');
                }
                data.append(encode(AppServices.vm.readString(AppServices.vm.readWordAt(list, 1 + i))));
            }
        } finally {
            AppServices.instance.cancel();
        }
        // The login is saved from the current layer before the page is reloaded with the form
        // data.
        page.saveLogin(layer);
        newPage().load(page.getUrl(), data.toString());
    }

    /** Form encoding of UTF-8 text. */
    static String encode(String text) {
        StringBuffer result = new StringBuffer();
        byte[] bytes = new byte[Utf8Codec.sizeOf(text)];
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            n += Utf8Codec.writeChar(text.charAt(i), bytes, n);
        }
        for (int i = 0; i < n; i++) {
            int b = bytes[i] & 255;
            // Only ASCII letters, digits, '-', '_' and '.' are kept. Every other UTF-8 byte
            // becomes %xx in lowercase hex, so a space gives %20 and é gives %c3%a9.
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.') {
                result.append((char) b);
            } else {
                result.append('%').append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 15, 16));
            }
        }
        return result.toString();
    }

    /**
     * Hides the lines of a section, or shows them again: {lines, height open, height folded,
     * Boolean folded} per section entry.
     */
    void fold(TileLayer layer, int entry) {
        Integer key = new Integer(entry);
        Object[] section = (Object[]) folds.get(key);
        if (section == null) {
            // The first fold parses the section's lines. The chunks that parseEntries adds past
            // the old end of pendingChunks are that section's lines, and its return value is the
            // folded height.
            int first = page.pendingChunks.size();
            int open = docHeight;
            docHeight = layer.parseEntries(entry);
            java.util.Vector lines = new java.util.Vector();
            for (int i = first; i < page.pendingChunks.size(); i++) {
                lines.addElement(page.pendingChunks.elementAt(i));
            }
            folds.put(key, new Object[] { lines, new Integer(open), new Integer(docHeight), Boolean.TRUE });
        } else {
            // Later folds flip the flag, toggle the stored lines and restore the matching stored
            // height (index 2 folded, index 1 open).
            boolean folded = !((Boolean) section[3]).booleanValue();
            layer.toggleEntries((java.util.Vector) section[0]);
            docHeight = ((Integer) section[folded ? 2 : 1]).intValue();
            section[3] = folded ? Boolean.TRUE : Boolean.FALSE;
        }
        // Re-clamps the scroll because the document height has changed.
        scrollTo(scrollX, scrollY);
    }

    /** Saves the page on display as a file in the save folder; its id, or 0 when it is not saved. */
    int savePage() {
        TileLayer layer = layer();
        // A generateToken result of 0 means the page was not saved; the alert then returns to the
        // canvas.
        int id = layer == null ? 0 : layer.generateToken();
        Browser.display.setCurrent(new Alert("Save page", id != 0 ? "Saved" : "Not saved", null, AlertType.INFO), this);
        return id;
    }

    /** Lists the saved pages by title. */
    void listSaved() {
        savedIds = AppServices.savedPages.getIds();
        saved = new List("Saved pages", List.IMPLICIT);
        for (int i = 0; i < savedIds.length; i++) {
            String title = AppServices.savedPages.getTitle(savedIds[i], 16);
            // A page with no title is listed by its id.
            saved.append(title == null ? String.valueOf(savedIds[i]) : title, null);
        }
        saved.addCommand(cancelCommand);
        saved.setCommandListener(this);
        Browser.display.setCurrent(saved);
    }

    /** Opens a saved page by its id. */
    void openSaved(int id) {
        newPage().loadSaved(AppServices.savedPages.fileNameFor(id, 16));
        repaint();
    }

    /** Lists the folders in path (the roots for "file:///"); "Use" makes path the save folder. */
    void chooseFolder(String path) {
        folderPath = path;
        folderUrls = new java.util.Vector();
        folders = new List(path, List.IMPLICIT);
        DirectoryListing listing = new DirectoryListing(AppServices.savedPages, path, "*", true);
        while (listing.hasMore()) {
            Object[] item = listing.next();
            // Choosing a row lists that folder in turn; only the Use command stores folderPath as
            // the save folder.
            folderUrls.addElement(item[0]);
            folders.append((String) item[2], null);
        }
        folders.addCommand(useCommand);
        folders.addCommand(cancelCommand);
        folders.setCommandListener(this);
        Browser.display.setCurrent(folders);
    }

    /** Downloads the focused link into the save folder. */
    DownloadTask download() {
        TileLayer layer = layer();
        if (layer == null || focus == -1) {
            return null;
        }
        String url = focusedUrl(layer);
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.indexOf('?') >= 0) {
            name = name.substring(0, name.indexOf('?'));
        }
        String folder = AppServices.savedPages.getFolder();
        // A '/' is inserted only when the folder does not already end with one.
        download = new DownloadTask(url, url, ++downloadId, folder + (folder.endsWith("/") ? "" : "/") + name, true);
        download.start();
        return download;
    }

    /** The program's report of a download. */
    void downloadState(int id, int state) {
        downloadStates.put(new Integer(id), new Integer(state));
        setTicker(new javax.microedition.lcdui.Ticker("Download " + id + ": "
                + new String[] { "loading", "paused", "done", "failed" }[state & 3]));
    }

    /** A notice for the page that source names. */
    void showNotice(String source, String message) {
        notice = (source == null ? "" : source + ": ") + message;
        Browser.display.setCurrent(new Alert("Notice", notice, null, AlertType.INFO), this);
    }

    /** Finds text in the page: 0 none, 1 found, 2 wrapped to the first match. */
    int find(String text) {
        ConnectionWorker page = this.page;
        TileLayer layer = page == null ? null : page.getLayer();
        if (layer == null) {
            return 0;
        }
        int[] bounds = new int[4];
        // bounds[1] is the match's top in document units. The match is scrolled to a third of the
        // way down the screen.
        int found = layer.selectSource(text, 0, bounds);
        if (found != 0) {
            scrollTo(scrollX, toScreen(bounds[1]) - getHeight() / 3);
        } else {
            Alert alert = new Alert("Find", "Not found: " + text, null, AlertType.INFO);
            Browser.display.setCurrent(alert, this);
        }
        repaint();
        return found;
    }

    /** Open (2), copy (4), cut (5) or paste (6) on the item under the focus or the last tap. */
    void itemAction(int action) {
        TileLayer layer = layer();
        if (layer != null) {
            // Acts at pointX and pointY, which come from the last tap or the focused link.
            layer.buildAttachment(pointX, pointY).performAction(action);
            repaint();
        }
    }

    private void ask(String label, String text, Command command) {
        // The Go to box uses the URL input constraint and the others allow any text, up to 256
        // characters.
        input = new TextBox(label, text, 256, command == goCommand ? TextField.URL : TextField.ANY);
        input.addCommand(okCommand);
        input.addCommand(cancelCommand);
        input.setCommandListener(this);
        inputFor = command;
        Browser.display.setCurrent(input);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Menu commands are matched first; after them the branches are chosen by which pop-up
        // screen sent the command.
        if (command == exitCommand) {
            // Shutdown runs on its own thread, so commandAction returns without waiting for it.
            new Thread(new ServiceRunner(AppServices.current)).start();
        } else if (command == goCommand) {
            ask("Go to", page == null || page.getUrl() == null ? "http://" : page.getUrl(), goCommand);
        } else if (command == findCommand) {
            ask("Find", findText == null ? "" : findText, findCommand);
        } else if (command == findNextCommand && findText != null) {
            find(findText);
        } else if (command == zoomCommand) {
            fit = !fit;
            // The scroll keeps its screen-unit value from the old scale and is only clamped to the
            // new one.
            scrollTo(scrollX, scrollY);
        } else if (command == selectCommand) {
            selecting = !selecting;
        } else if (command == caretCommand && layer() != null) {
            caret = !caret;
            caretSelecting = false;
            page.caretRenderer.setVisible(caret);
            // The caret starts at the last tap or focus point.
            page.caretRenderer.setPosition(pointX, pointY);
            repaint();
        } else if (command == copyCommand && layer() != null) {
            page.textEditor.announceSelection();
        } else if (command == itemCommand && layer() != null) {
            actions = new List("Item", List.IMPLICIT, new String[] { "Open", "Copy", "Cut", "Paste" }, null);
            actions.addCommand(cancelCommand);
            actions.setCommandListener(this);
            Browser.display.setCurrent(actions);
        } else if (command == downloadCommand) {
            download();
        } else if (command == downloadsCommand && download != null) {
            downloads = new List("Download", List.IMPLICIT, new String[] { "Pause", "Resume", "Cancel", "Restart" }, null);
            downloads.addCommand(cancelCommand);
            downloads.setCommandListener(this);
            Browser.display.setCurrent(downloads);
        } else if (displayable == downloads) {
            show();
            int choice = downloads.getSelectedIndex();
            // The rows call pause, restart, cancel and start, in that order.
            if (command == List.SELECT_COMMAND && choice == 0) {
                download.pause();
            } else if (command == List.SELECT_COMMAND && choice == 1) {
                download.restart();
            } else if (command == List.SELECT_COMMAND && choice == 2) {
                download.cancel();
            } else if (command == List.SELECT_COMMAND && choice == 3) {
                download.start();
            }
        } else if (command == saveCommand) {
            savePage();
        } else if (command == savedCommand) {
            listSaved();
        } else if (command == folderCommand) {
            chooseFolder("file:///");
        } else if (displayable == saved) {
            show();
            if (command == List.SELECT_COMMAND && saved.getSelectedIndex() >= 0) {
                openSaved(savedIds[saved.getSelectedIndex()]);
            }
        } else if (displayable == folders) {
            // Selecting a row descends into that folder; Use or Cancel returns to the canvas.
            if (command == List.SELECT_COMMAND && folders.getSelectedIndex() >= 0) {
                chooseFolder((String) folderUrls.elementAt(folders.getSelectedIndex()));
            } else {
                show();
                if (command == useCommand) {
                    AppServices.savedPages.setFolder(folderPath);
                }
            }
        } else if (displayable == choices) {
            show();
            TileLayer layer = layer();
            if (command == List.SELECT_COMMAND && layer != null) {
                // The row index picks the option's value, element 0 of its pair.
                layer.setParam(field, options(layer, field)[choices.getSelectedIndex()][0]);
                repaint();
            }
        } else if (displayable == actions) {
            show();
            if (command == List.SELECT_COMMAND) {
                // The rows Open, Copy, Cut and Paste map to the action codes 2, 4, 5 and 6.
                itemAction(new int[] { 2, 4, 5, 6 }[actions.getSelectedIndex()]);
            }
        } else if (displayable == input) {
            show();
            // What OK does depends on inputFor, the command that opened the box.
            if (command == okCommand && inputFor == goCommand) {
                open(input.getString());
            } else if (command == okCommand && inputFor == findCommand) {
                findText = input.getString();
                find(findText);
            } else if (command == okCommand && inputFor == fieldCommand && layer() != null) {
                layer().setParam(field, input.getString());
                repaint();
            }
        }
    }
}
