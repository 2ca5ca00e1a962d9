/*
 * Runs the browser canvas end to end against pages written to temporary HTML files, with a local
 * ProxyServer whose output is captured in log. start writes the pages, starts the proxy, sets the
 * proxy and trusted-key system properties and only then starts the emulator. Each test loads a
 * page through opened, which waits for the page's title, and then drives the canvas from
 * DisplayHolder.getInstance with commands, pointer events and focus steps. screen paints that
 * canvas into an image so tests can check pixels, and tests that clear fit set it back at their
 * end because they all work on the canvas getInstance returns.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pages from the proxy stand-in, opened, drawn and used through the main canvas. */
public class PageTest {
    static ProxyServer proxy;
    /**
     * The PrintStream flushes on each write, so the form test can read what the proxy logged as
     * soon as the result page's title shows.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static File first;
    /**
     * Written before first, because first's link embeds second.toURI().
     */
    static File second;

    /**
     * Writes html as UTF-8 to a new temporary file; SavedPagesTest also uses it.
     */
    static File page(String name, String html) throws Exception {
        File file = File.createTempFile(name, ".html");
        FileOutputStream out = new FileOutputStream(file);
        out.write(html.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @BeforeClass
    public static void start() throws Exception {
        // The port here must match the one in the proxy property set next.
        proxy = new ProxyServer(ProxyServer.newKeys(1024), 19084, new java.io.PrintStream(log, true));
        System.setProperty("proxy", "127.0.0.1:19084");
        System.setProperty("trusted-key", proxy.trustedKey());
        second = page("second", "<html><title>Second</title><body>The second page</body></html>");
        first = page("first", "<html><head><title>First page</title></head><body><h1>Hello</h1>"
                + "<p>Some words to find, and more words.</p><p><a href=\"" + second.toURI() + "\">next page</a></p>"
                + "</body></html>");
        Emulator.start();
    }

    /** A picture in one colour, magenta from x 280 on; noise where rgb is -1. */
    static File picture(String format, int rgb, int width, int height) throws Exception {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A fixed seed keeps the noise picture the same on every run.
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                picture.setRGB(x, y, rgb == -1 ? random.nextInt() : x >= 280 ? 0xff00ff : rgb);
        File file = File.createTempFile("picture", "." + format);
        javax.imageio.ImageIO.write(picture, format, file);
        return file;
    }

    /**
     * Compares the blue, green and red bytes one by one and allows up to 12 per channel, so lossy
     * JPEG colours still match: 0xf52a1a against 0xff2020 differs by 10, 10 and 6 and counts as
     * near.
     */
    static boolean near(int rgb, int wanted) {
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((rgb >> shift & 255) - (wanted >> shift & 255)) > 12)
                return false;
        return true;
    }

    @Test
    public void selectedWordsReachTheClipboardAndTheCaretMoves() throws Exception {
        DisplayHolder canvas = opened(first.getPath(), "First page");
        // Cleared for this test only and set back at its end.
        canvas.fit = false;
        // The first selectCommand starts the selection and the second, after the drag from (3, 16)
        // to (40, 16), ends it before copyCommand copies it.
        canvas.commandAction(canvas.selectCommand, canvas);
        canvas.pointerPressed(3, 16);
        canvas.pointerDragged(40, 16);
        canvas.commandAction(canvas.selectCommand, canvas);
        canvas.commandAction(canvas.copyCommand, canvas);
        assertEquals("Some words", AppServices.platform.getClipboard().getValue());

        // caretCommand is given twice, turning the caret on for moveCaret and off again before the
        // test ends.
        canvas.commandAction(canvas.caretCommand, canvas);
        int x = canvas.page.caretRenderer.getX();
        canvas.moveCaret(2);
        assertTrue(canvas.page.caretRenderer.getX() > x);
        canvas.commandAction(canvas.caretCommand, canvas);
        canvas.fit = true;
    }

    /** Steps the focus to the field called name. */
    static TileLayer focusField(DisplayHolder canvas, String name) {
        // Starting from -1 makes the search begin at the page's first focusable item.
        canvas.focus = -1;
        for (int i = 0; i < 20; i++) {
            canvas.stepFocus(true);
            TileLayer layer = canvas.page.getLayer();
            // A field is the focused item whose tag byte is 'S' and whose text is the wanted name;
            // up to 20 steps are tried before the test fails.
            if (canvas.focus != -1 && layer.readUByte(canvas.focus) == 'S' && name.equals(layer.readTextAt(canvas.focus)))
                return layer;
        }
        // The failure message reports where the focus ended and that item's tag byte as a
        // character.
        fail("no field " + name + " " + canvas.focus + " " + (canvas.focus == -1 ? "" : "" + (char) canvas.page.getLayer().readUByte(canvas.focus)));
        return null;
    }

    @Test
    public void formsAreFilledChosenSubmittedAndTheLoginFilledIn() throws Exception {
        {
            File form = page("form", "<html><title>Login</title><body><form action=\"done.html\">"
                    + "<input name=\"user\"> <input type=\"password\" name=\"pw\"><br>"
                    + "<input type=\"checkbox\" name=\"agree\"> <select name=\"color\"><option>red</option>"
                    + "<option value=\"g\">green</option></select> <input type=\"submit\" name=\"go\" value=\"Send\">"
                    + "</form></body></html>");
            DisplayHolder canvas = opened(form.getPath(), "Login");
            // Each field is opened with useField, filled through the input box and confirmed with
            // okCommand.
            for (String[] text : new String[][] { { "user", "bob" }, { "pw", "s3cret" } }) {
                canvas.useField(focusField(canvas, text[0]), canvas.focus);
                canvas.input.setString(text[1]);
                canvas.commandAction(canvas.okCommand, canvas.input);
            }
            focusField(canvas, "pw");
            // The password's six characters come back as six asterisks, so its value does not
            // reach the clipboard.
            canvas.itemAction(4);
            assertEquals("******", AppServices.platform.getClipboard().getValue());
            TileLayer layer = focusField(canvas, "user");
            canvas.itemAction(5);
            assertEquals("bob", AppServices.platform.getClipboard().getValue());
            // The user field's stored value is empty until item action 6 has run on it, and holds
            // bob afterwards.
            assertEquals("", layer.readParam(canvas.focus));
            canvas.itemAction(6);
            assertEquals("bob", layer.readParam(canvas.focus));
            canvas.useField(focusField(canvas, "agree"), canvas.focus);
            canvas.useField(focusField(canvas, "color"), canvas.focus);
            // Index 1 is the green option, whose value g is checked in the proxy log below.
            canvas.choices.setSelectedIndex(1, true);
            canvas.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, canvas.choices);
            // A nonzero scroll before submitting shows that the result page is reset to its top.
            canvas.scrollY = 20;
            canvas.useField(focusField(canvas, "go"), canvas.focus);
            assertEquals("the result page opens at its top", 0, canvas.scrollY);
            // Polls for up to 200 times 50 ms, 10 seconds, for the result page.
            for (int i = 0; i < 200 && !"Form sent".equals(canvas.title); i++)
                Thread.sleep(50);
            assertEquals("Form sent", canvas.title);
            String sent = log.toString();
            assertTrue(sent, sent.indexOf("go=Send") > 0 && sent.indexOf("user=bob") > 0 && sent.indexOf("pw=s3cret") > 0
                    && sent.indexOf("agree=on") > 0 && sent.indexOf("color=g") > 0);

            // Reopening the form and painting it checks that bob is filled into the user field
            // again while the agree value from before is not kept.
            canvas = opened(form.getPath(), "Login");
            screen();
            layer = focusField(canvas, "user");
            assertEquals("bob", layer.readParam(canvas.focus));
            assertFalse("fields of earlier pages are gone", canvas.page.params.containsKey("agree"));
        }
    }

    @Test
    public void aSectionFoldsAndShowsAgain() throws Exception {
        File page = page("fold", "<html><title>Fold</title><body>Top<details><summary>Section</summary>One<br>Two<br>Three"
                + "</details>Bottom</body></html>");
        DisplayHolder canvas = opened(page.getPath(), "Fold");
        int open = canvas.docHeight;
        canvas.stepFocus(true);
        canvas.follow();
        // Folding removes the section's three lines, One, Two and Three, at 14 each, so the height
        // drops by 42; each further follow toggles it back.
        assertEquals(open - 3 * 14, canvas.docHeight);
        canvas.follow();
        assertEquals(open, canvas.docHeight);
        canvas.follow();
        assertEquals(open - 3 * 14, canvas.docHeight);
    }

    @Test
    public void jpegAndPngImagesAppearWholeOnTheScreen() throws Exception {
        File noise = picture("png", -1, 256, 256);
        // Over 0xffff bytes, so the image file is larger than 64 KB.
        assertTrue(noise.length() > 0xffff);
        File page = page("images", "<html><title>Images</title><body><img src=\"" + picture("jpg", 0xff2020, 40, 30).toURI()
                + "\"><img src=\"" + picture("png", 0x20a020, 300, 30).toURI() + "\"><img src=\"" + noise.toURI()
                + "\"></body></html>");
        DisplayHolder canvas = opened(page.getPath(), "Images");
        canvas.fit = false;
        boolean jpeg = false, png = false, end = false;
        java.util.Hashtable colors = new java.util.Hashtable();
        // Repaints for up to 100 times 50 ms until all three colours are seen and over 1000
        // distinct colours have appeared, which only the noise picture supplies.
        for (int i = 0; i < 100 && !(jpeg && png && end && colors.size() > 1000); i++) {
            Thread.sleep(50);
            int[] px = Emulator.pixels(screen());
            for (int p = 0; p < px.length; p++) {
                jpeg |= near(px[p], 0xff2020);
                png |= near(px[p], 0x20a020);
                end |= near(px[p], 0xff00ff);
                // The Hashtable is used as a set of pixel values; colors.size() counts the
                // distinct colours seen.
                colors.put(new Integer(px[p]), colors);
            }
        }
        assertTrue("the JPEG is drawn", jpeg);
        assertTrue("the PNG is drawn", png);
        assertTrue("the wide PNG's right end is drawn", end);
        assertTrue("the picture over 64 KB is drawn", colors.size() > 1000);
        // Points at the first image and runs item action 2 on it; the wait ends once the title no
        // longer starts with Images, and it must then end in .png.
        canvas.pointerPressed(10, 40);
        canvas.itemAction(2);
        for (int i = 0; i < 200 && canvas.title.startsWith("Images"); i++)
            Thread.sleep(50);
        assertTrue(canvas.title, canvas.title.endsWith(".png"));
        canvas.fit = true;
    }

    static DisplayHolder opened(String url, String title) throws Exception {
        DisplayHolder canvas = DisplayHolder.getInstance();
        // Clearing the title keeps a title left from an earlier test from ending the wait at once.
        canvas.title = null;
        canvas.open(url);
        // Waits up to 10 seconds while the title differs or the page is still in phase 3.
        for (int i = 0; i < 200 && (!title.equals(canvas.title) || canvas.page.getPhase() == 3); i++)
            Thread.sleep(50);
        assertEquals(title, canvas.title);
        return canvas;
    }

    /** The main canvas, painted into an image. */
    static Image screen() {
        DisplayHolder canvas = DisplayHolder.getInstance();
        // The image has the canvas's own size, so pixel counts cover exactly what the canvas
        // paints.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    @Test
    public void aPageOpensFromAUrlAndIsDrawn() throws Exception {
        DisplayHolder canvas = opened(first.getPath(), "First page");
        assertTrue(canvas.docHeight > 0);
        // The page is laid out to the canvas width.
        assertEquals("laid out for the screen", canvas.getWidth(), canvas.docWidth);
        // Emulator.ink counts pixels of a colour: black text, and 0x0000ee for links.
        assertTrue("text is drawn", Emulator.ink(screen(), 0x000000) > 20);
        assertTrue("links are drawn", Emulator.ink(screen(), 0x0000ee) > 5);
    }

    @Test
    public void aWordWiderThanTheScreenGoesOnOverTheNextLines() throws Exception {
        File page = page("long", "<html><title>Long</title><body>Fruit: "
                + "Catalogue-of-apples-pears-plums-cherries-quinces-medlars-damsons-END</body></html>");
        DisplayHolder canvas = opened(page.getPath(), "Long");
        int[] bounds = new int[4];
        // selectSource finds END once and fills bounds with its box; x plus width, bounds[0] plus
        // bounds[2], must not pass the screen's right edge.
        assertEquals(1, canvas.page.getLayer().selectSource("END", 0, bounds));
        assertTrue(bounds[0] + " " + bounds[2], bounds[0] + bounds[2] <= canvas.getWidth());
    }

    @Test
    public void findInPage() throws Exception {
        DisplayHolder canvas = opened(first.getPath(), "First page");
        // The first page's text holds words twice; these calls fix the counts find reports as the
        // same word is searched again, and 0 for text not on the page.
        assertEquals(1, canvas.find("words"));
        assertEquals(1, canvas.find("words"));
        assertEquals(2, canvas.find("words"));
        assertEquals(0, canvas.find("absent"));
    }

    @Test
    public void focusStepsToALinkAndFollowsIt() throws Exception {
        DisplayHolder canvas = opened(first.getPath(), "First page");
        // The first page's only link is the first item focus reaches.
        canvas.stepFocus(true);
        assertTrue(canvas.focus != -1);
        canvas.follow();
        for (int i = 0; i < 200 && !"Second".equals(canvas.title); i++)
            Thread.sleep(50);
        assertEquals("Second", canvas.title);
        assertEquals(second.toURI().toString(), canvas.page.getUrl());
    }
}
