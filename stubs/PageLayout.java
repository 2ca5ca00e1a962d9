/*
 * Part of the proxy server stand-in (ProxyServer): it fetches a local file or a page served on
 * this machine and lays out its text lines and links in the page-block format that TileLayer
 * reads. Plain text layout, not a browser engine.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Vector;

public class PageLayout {

    /** The bytes of a file (a path or a file: URL) or of an http URL on this machine. */
    static byte[] fetch(String url) throws IOException {
        InputStream in;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            URL address = new URL(url);
            if (!InetAddress.getByName(address.getHost()).isLoopbackAddress())
                throw new IOException("not on this machine: " + url);
            in = address.openStream();
        } else {
            in = new FileInputStream(url.startsWith("file:") ? new URL(url).getPath() : url);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    static final int LINE = 14;
    static final int CHAR = 6;
    static final int FONT = 12 << 3;

    /**
     * A submitted form: the pairs (the submit position "x" and "y" first) go to the action of the
     * page's form that holds the submit button, with the form's hidden fields; an action on this
     * machine over http is redirected to, so that the client's page is the result's from then on,
     * any other gets a page listing what was sent.
     */
    static byte[] submit(String url, String data, int width, java.io.PrintStream log) throws IOException {
        String html = new String(fetch(url), "UTF-8");
        String lower = html.toLowerCase();
        Vector pairs = new Vector();
        String[] parts = data.split("&");
        for (int i = 2; i < parts.length; i++)
            if (!parts[i].startsWith("="))
                pairs.addElement(parts[i]);
        int form = Math.max(lower.indexOf("<form"), 0);
        for (int i = 0; i < pairs.size(); i++) {
            String name = java.net.URLDecoder.decode(((String) pairs.elementAt(i)).split("=")[0], "UTF-8").toLowerCase();
            int at = lower.indexOf("name=\"" + name + "\"");
            if (at >= 0 && lower.lastIndexOf("<form", at) >= 0) {
                form = lower.lastIndexOf("<form", at);
                break;
            }
        }
        int formEnd = lower.indexOf("</form", form);
        Page page = new Page(url, width);
        String action = lower.startsWith("<form", form) ? page.attribute(html.substring(form, html.indexOf('>', form)), "action") : null;
        if (action == null)
            action = url;
        for (int at = lower.indexOf("<input", form); at >= 0 && (formEnd < 0 || at < formEnd); at = lower.indexOf("<input", at + 1)) {
            String tag = html.substring(at, html.indexOf('>', at));
            if ("hidden".equalsIgnoreCase(page.raw(tag, "type")))
                pairs.addElement(java.net.URLEncoder.encode(page.raw(tag, "name"), "UTF-8") + "="
                        + java.net.URLEncoder.encode(String.valueOf(page.raw(tag, "value")), "UTF-8"));
        }
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < pairs.size(); i++)
            query.append(i > 0 ? "&" : "").append(pairs.elementAt(i));
        log.println("form " + action + "?" + query);
        if (action.startsWith("http")) {
            Page moved = new Page(url, width);
            moved.redirect = action + (action.indexOf('?') < 0 ? "?" : "&") + query;
            return moved.block();
        }
        Page result = new Page(action, width);
        result.title = "Form sent";
        result.text("Form sent to " + action + "\n", null);
        for (int i = 0; i < pairs.size(); i++)
            result.text(java.net.URLDecoder.decode((String) pairs.elementAt(i), "UTF-8") + "\n", null);
        return result.block();
    }

    /** The page stream for a URL laid out width pixels wide: one block, u24 length first. */
    static byte[] layout(String url, int width) throws IOException {
        String text;
        try {
            text = new String(fetch(url), "UTF-8");
        } catch (IOException e) {
            text = "Cannot open " + url + ": " + e.getMessage();
        }
        Page page = new Page(url, width);
        String lower = url.toLowerCase();
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            page.image(url, null);
        else if (text.indexOf('<') >= 0 && text.toLowerCase().indexOf("<html") >= 0)
            page.html(text);
        else
            page.text(text, null);
        return page.block();
    }

    /** A page being laid out: lines of text runs, each run a 'T' op, links in a table. */
    static class Page {
        final String url;
        final int width;
        String title;
        /** The URL the client is sent on to (header 'r'), or null. */
        String redirect;
        final Vector lines = new Vector();
        final Vector heights = new Vector();
        /** The login form's user and password field names, or null. */
        String userField;
        String passField;
        private String lastText;
        /** Folded sections: the first and last line of each; its summary links to "\0fold" and its index. */
        final Vector folds = new Vector();
        private int contentStart;
        private Vector options;
        private Object[] select;
        Vector line = new Vector();
        int x;
        int height = LINE;

        Page(String url, int width) {
            this.url = url;
            this.width = width;
            title = url;
        }

        /** Adds words; a link is drawn blue and underlined. */
        void text(String text, String link) {
            StringBuffer word = new StringBuffer();
            for (int i = 0; i <= text.length(); i++) {
                char c = i < text.length() ? text.charAt(i) : ' ';
                if (c == '\n') {
                    run(word.toString(), link);
                    word.setLength(0);
                    newLine();
                } else if (c == ' ' || c == '\t' || c == '\r') {
                    if (word.length() > 0)
                        run(word.toString() + " ", link);
                    word.setLength(0);
                } else {
                    word.append(c);
                }
            }
        }

        private void run(String word, String link) {
            if (word.length() == 0)
                return;
            // a word wider than the page goes on over the next lines
            for (int fit = Math.max(1, width / CHAR); word.trim().length() > fit; word = word.substring(fit))
                run(word.substring(0, fit), link);
            if (x + word.trim().length() * CHAR > width && x > 0)
                newLine();
            Object[] last = line.isEmpty() ? null : (Object[]) line.lastElement();
            if (last != null && last[3] == null && last[6] == null && (last[1] == null ? link == null : last[1].equals(link)))
                last[0] = last[0] + word;
            else
                line.addElement(new Object[] { word, link, new Integer(x), null, null, null, null });

            x += word.length() * CHAR;
        }

        void newLine() {
            lines.addElement(line);
            heights.addElement(new Integer(height));
            line = new Vector();
            x = 0;
            height = LINE;
        }

        /**
         * An image on its own line: one wider than the page is scaled down to the page's width, one
         * too large for the block (its length is 16 bits) goes as a JPEG, halved until it fits.
         */
        void image(String src, String link) {
            try {
                byte[] data = fetch(src);
                java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
                if (picture == null)
                    return;
                int w = picture.getWidth();
                int h = picture.getHeight();
                if (w > width) {
                    h = Math.max(1, h * width / w);
                    w = width;
                    data = encode(picture, w, h, format(data));
                }
                while (data.length > 0xffff) {
                    data = encode(picture, w, h, "jpeg");
                    if (data.length > 0xffff) {
                        w = (w + 1) / 2;
                        h = (h + 1) / 2;
                    }
                }
                if (!line.isEmpty())
                    newLine();
                line.addElement(new Object[] { src, link, new Integer(0), data, new Integer(w), new Integer(h), null });
                height = h;
                newLine();
            } catch (IOException e) {
            }
        }

        /** The picture drawn w x h and written in the format (a JPEG on white). */
        private byte[] encode(java.awt.image.BufferedImage picture, int w, int h, String format) throws IOException {
            boolean png = format.equals("png");
            java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(w, h,
                    png ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(picture, 0, 0, w, h, png ? null : java.awt.Color.white, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(scaled, format, bytes);
            return bytes.toByteArray();
        }

        /** A form field: kind, name, default value, flags (1 enabled, 2 on), options for a select. */
        Object[] field(char kind, String name, String value, int flags, int chars) {
            int w = chars * CHAR;
            if (x + w > width && x > 0)
                newLine();
            Object[] field = new Object[] { new Character(kind), name == null ? "" : name, value, new Integer(flags), null };
            line.addElement(new Object[] { "", null, new Integer(x), null, new Integer(w), new Integer(LINE), field });
            x += w + CHAR;
            return field;
        }

        private void input(String tag) {
            String type = raw(tag, "type");
            type = type == null ? "text" : type.toLowerCase();
            String name = raw(tag, "name");
            String value = raw(tag, "value");
            if (name == null && !type.equals("submit") || type.equals("hidden"))
                return;
            value = value == null ? "" : value;
            int on = tag.toLowerCase().indexOf("checked") >= 0 ? 2 : 0;
            if (type.equals("password")) {
                userField = lastText;
                passField = name;
                field('p', name, value, 1, 14);
            } else if (type.equals("checkbox")) {
                field('c', name, value.length() > 0 ? value : "on", 1 | on, 2);
            } else if (type.equals("radio")) {
                field('r', name, value, 1 | on, 2);
            } else if (type.equals("submit")) {
                field('S', name, value.length() > 0 ? value : "Submit", 1, Math.max(value.length(), 6) + 1);
            } else {
                lastText = name;
                field('x', name, value, 1, 14);
            }
        }

        /** An attribute's value as written. */
        String raw(String tag, String name) {
            int at = tag.toLowerCase().indexOf(" " + name + "=");
            if (at < 0)
                return null;
            at += name.length() + 2;
            char quote = tag.charAt(at);
            boolean quoted = quote == '"' || quote == '\'';
            int end = quoted ? tag.indexOf(quote, at + 1) : tag.indexOf(' ', at);
            return entities(tag.substring(quoted ? at + 1 : at, end < 0 ? tag.length() : end));
        }

        /** Text, links, titles, line breaks and form fields of an HTML page. */
        void html(String html) {
            String lower = html.toLowerCase();
            int t = lower.indexOf("<title>");
            if (t >= 0 && lower.indexOf("</title>", t) > 0)
                title = entities(html.substring(t + 7, lower.indexOf("</title>", t)).trim());
            String link = null;
            int i = 0;
            while (i < html.length()) {
                int open = html.indexOf('<', i);
                String chunk = html.substring(i, open < 0 ? html.length() : open);
                text(entities(chunk.replace('\n', ' ')), link);
                if (open < 0)
                    break;
                int close = html.indexOf('>', open);
                if (close < 0)
                    break;
                String tag = lower.substring(open + 1, close).trim();
                String name = tag.startsWith("/") ? "/" + tag.substring(1).split("[ /]")[0] : tag.split("[ /]")[0];
                if (name.equals("script") || name.equals("style") || name.equals("title")) {
                    int end = lower.indexOf("</" + name, close);
                    close = end < 0 ? html.length() - 1 : html.indexOf('>', end);
                } else if (name.equals("summary")) {
                    if (!line.isEmpty())
                        newLine();
                    link = "\0fold" + folds.size();
                } else if (tag.equals("/summary")) {
                    link = null;
                    newLine();
                    contentStart = lines.size();
                } else if (tag.equals("/details")) {
                    if (!line.isEmpty())
                        newLine();
                    folds.addElement(new int[] { contentStart, lines.size() - 1 });
                } else if (name.equals("input")) {
                    input(html.substring(open, close));
                } else if (name.equals("textarea")) {
                    int end = lower.indexOf("</textarea", close);
                    field('a', raw(html.substring(open, close), "name"), entities(html.substring(close + 1, end < 0 ? close + 1 : end)), 1, 20);
                    close = end < 0 ? close : html.indexOf('>', end);
                } else if (name.equals("select")) {
                    select = field('s', raw(html.substring(open, close), "name"), "", 1, 12);
                    options = new Vector();
                    select[4] = options;
                } else if (name.equals("option") && options != null) {
                    int end = lower.indexOf("<", close);
                    String label = entities(html.substring(close + 1, end < 0 ? close + 1 : end).trim());
                    String value = raw(html.substring(open, close), "value");
                    options.addElement(new String[] { value == null ? label : value, label });
                    if (((String) select[2]).length() == 0 || lower.substring(open, close).indexOf("selected") >= 0)
                        select[2] = value == null ? label : value;
                    close = end < 0 ? close : end - 1;
                } else if (tag.equals("/select")) {
                    options = null;
                } else if (name.equals("img")) {
                    String src = attribute(html.substring(open, close), "src");
                    if (src != null)
                        image(src, link);
                } else if (name.equals("a")) {
                    link = attribute(html.substring(open, close), "href");
                } else if (tag.equals("/a")) {
                    link = null;
                } else if (name.equals("br") || name.equals("p") || name.equals("/p") || name.equals("div")
                        || name.equals("/div") || name.equals("li") || name.startsWith("h") && name.length() == 2
                        || name.startsWith("/h") && name.length() == 3 || name.equals("tr")) {
                    if (!line.isEmpty())
                        newLine();
                }
                i = close + 1;
            }
        }

        private String attribute(String tag, String name) {
            int at = tag.toLowerCase().indexOf(name + "=");
            if (at < 0)
                return null;
            at += name.length() + 1;
            char quote = tag.charAt(at);
            int end = quote == '"' || quote == '\'' ? tag.indexOf(quote, at + 1) : tag.indexOf(' ', at);
            String value = tag.substring(quote == '"' || quote == '\'' ? at + 1 : at, end < 0 ? tag.length() : end);
            try {
                return new URL(new URL(url.indexOf(':') > 1 ? url : "file:" + url), value).toString();
            } catch (IOException e) {
                return value;
            }
        }

        private static String entities(String s) {
            return s.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">")
                    .replaceAll("&quot;", "\"").replaceAll("&#39;", "'").replaceAll("&amp;", "&");
        }

        /** The block: no header records; the body with the line table, the text ops and the links. */
        byte[] block() throws IOException {
            if (!line.isEmpty())
                newLine();
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(ops);
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            DataOutputStream tableOut = new DataOutputStream(table);
            ByteArrayOutputStream images = new ByteArrayOutputStream();
            DataOutputStream imagesOut = new DataOutputStream(images);
            Vector fieldOps = new Vector();
            Vector fieldEntries = new Vector();
            int records = 0;
            int prevX = 0;
            int prevY = 0;
            int linkCount = 0;
            int lastLink = 0;
            int ry = 0;
            int[] counts = new int[lines.size()];
            for (int l = 0; l < lines.size(); l++) {
                Vector runs = (Vector) lines.elementAt(l);
                int lineHeight = ((Integer) heights.elementAt(l)).intValue();
                counts[l] = runs.size();
                for (int r = 0; r < runs.size(); r++) {
                    Object[] run = (Object[]) runs.elementAt(r);
                    String word = (String) run[0];
                    int rx = ((Integer) run[2]).intValue();
                    int w = run[3] != null || run[6] != null ? ((Integer) run[4]).intValue() : word.length() * CHAR;
                    if (run[6] != null) {
                        Object[] field = (Object[]) run[6];
                        // the field's box first, so that an empty field shows before it has the focus
                        op(out, 'B', rx - prevX, ry - prevY, w, lineHeight, 0xffe8e8e8);
                        counts[l]++;
                        int fieldOp = ops.size();
                        op(out, 'F', 0, 0, w, lineHeight, 0x808080);
                        out.writeByte(((Character) field[0]).charValue());
                        out.writeByte(((Integer) field[3]).intValue());
                        str(out, (String) field[1]);
                        str(out, (String) field[2]);
                        Vector choices = (Vector) field[4];
                        fieldOps.addElement(new int[] { fieldOp, choices == null ? -1 : images.size() });
                        u24(out, 0);
                        out.writeShort(0);
                        if (choices != null) {
                            u24(imagesOut, choices.size());
                            for (int c = 0; c < choices.size(); c++) {
                                str(imagesOut, ((String[]) choices.elementAt(c))[0]);
                                str(imagesOut, ((String[]) choices.elementAt(c))[1]);
                            }
                        }
                        lastLink = table.size();
                        entry(tableOut, 'S', rx, ry, w, lineHeight);
                        fieldEntries.addElement(new Integer(table.size()));
                        tableOut.writeShort(3);
                        u24(tableOut, 0);
                        tableOut.writeByte(0);
                        linkCount++;
                        prevX = rx;
                        prevY = ry;
                        continue;
                    }
                    if (run[3] != null) {
                        // the image's own entry: its URL and its type, for saving it
                        lastLink = table.size();
                        entry(tableOut, 'i', rx, ry, w, lineHeight);
                        str(tableOut, word);
                        tableOut.writeByte(1);
                        tableOut.writeByte('t');
                        str(tableOut, "image/" + format((byte[]) run[3]));
                        linkCount++;
                    }
                    op(out, run[3] != null ? 'I' : 'T', rx - prevX, ry - prevY, w, lineHeight,
                            run[3] != null ? 0xdddddd : run[1] == null ? 0x000000 : 0x0000ee);
                    if (run[3] != null) {
                        byte[] data = (byte[]) run[3];
                        u24(out, images.size());
                        out.writeByte(1);
                        out.writeByte('c');
                        out.writeShort(4);
                        out.writeInt(images.size() + 1);
                        imagesOut.writeShort(data.length);
                        imagesOut.write(data);
                    } else {
                        out.writeShort(run[1] == null ? FONT : FONT | 4);
                        out.writeByte(0);
                        str(out, word);
                    }
                    prevX = rx;
                    prevY = ry;
                    if (run[1] != null && ((String) run[1]).startsWith("\0fold")) {
                        // a section's summary: its entry hides the section's lines
                        int[] fold = (int[]) folds.elementAt(Integer.parseInt(((String) run[1]).substring(5)));
                        lastLink = table.size();
                        entry(tableOut, 'F', rx, ry, w, lineHeight);
                        tableOut.writeShort(3 * (fold[1] - fold[0] + 1));
                        for (int f = fold[0]; f <= fold[1]; f++) {
                            tableOut.writeByte(0);
                            tableOut.writeShort(f);
                        }
                        tableOut.writeByte(0);
                        linkCount++;
                    } else if (run[1] != null) {
                        lastLink = table.size();
                        entry(tableOut, 'L', rx, ry, w, lineHeight);
                        str(tableOut, (String) run[1]);
                        tableOut.writeByte(0);
                        linkCount++;
                    }
                }
                ry += lineHeight;
                records += counts[l];
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            out = new DataOutputStream(body);
            out.writeByte(16);
            out.writeShort(width);
            u24(out, ry);
            out.writeShort(0);
            str(out, title);
            out.writeShort(0);
            str(out, url);
            str(out, url);
            out.writeByte(0);
            out.writeShort(0);
            int imageBaseAt = body.size();
            u24(out, 0);
            out.writeByte('M');
            out.writeByte('C');
            u24(out, 8 + 6 * lines.size());
            out.writeShort(records);
            out.writeByte(255);
            out.writeShort(0);
            u24(out, 0);
            for (int l = 0; l < lines.size(); l++) {
                u24(out, ((Integer) heights.elementAt(l)).intValue());
                out.writeByte(3);
                out.writeShort(counts[l]);
            }
            int opsAt = body.size();
            ops.writeTo(out);
            int tableAt = 0;
            int imagesAt = 0;
            if (linkCount > 0) {
                int tableStart = body.size() + 1 + 3 + 10;
                tableAt = tableStart;
                out.writeByte('L');
                u24(out, 0);
                u24(out, tableStart);
                u24(out, tableStart + lastLink);
                out.writeByte('S');
                u24(out, table.size());
                table.writeTo(out);
            }
            if (images.size() > 0) {
                out.writeByte('S');
                u24(out, images.size());
                int imageBase = body.size();
                imagesAt = imageBase;
                images.writeTo(out);
                byte[] bytes = body.toByteArray();
                bytes[imageBaseAt] = (byte) (imageBase >> 16);
                bytes[imageBaseAt + 1] = (byte) (imageBase >> 8);
                bytes[imageBaseAt + 2] = (byte) imageBase;
                body.reset();
                body.write(bytes);
            }
            if (!fieldOps.isEmpty()) {
                // field ops and their options, link entries and their field ops: offsets in the body
                byte[] bytes = body.toByteArray();
                for (int i = 0; i < fieldOps.size(); i++) {
                    int[] field = (int[]) fieldOps.elementAt(i);
                    int op = opsAt + field[0];
                    int end = op + 17;
                    end += 2 + (((bytes[end] & 255) << 8) | (bytes[end + 1] & 255));
                    end += 2 + (((bytes[end] & 255) << 8) | (bytes[end + 1] & 255));
                    if (field[1] >= 0)
                        put24(bytes, end, imagesAt + field[1]);
                    put24(bytes, tableAt + ((Integer) fieldEntries.elementAt(i)).intValue() + 2, op);
                }
                body.reset();
                body.write(bytes);
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            if (redirect != null) {
                DataOutputStream headerOut = new DataOutputStream(header);
                headerOut.writeByte('r');
                headerOut.writeShort(2 + redirect.getBytes("UTF-8").length);
                str(headerOut, redirect);
            }
            if (userField != null) {
                ByteArrayOutputStream login = new ByteArrayOutputStream();
                DataOutputStream loginOut = new DataOutputStream(login);
                loginOut.writeUTF("");
                loginOut.writeUTF("");
                loginOut.writeUTF(userField);
                loginOut.writeUTF(passField);
                loginOut.writeByte(0);
                header.write('W');
                header.write(login.size() >> 8);
                header.write(login.size());
                login.writeTo(header);
            }
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream blockOut = new DataOutputStream(block);
            u24(blockOut, header.size());
            header.writeTo(blockOut);
            u24(blockOut, body.size());
            body.writeTo(blockOut);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream streamOut = new DataOutputStream(stream);
            u24(streamOut, block.size());
            block.writeTo(streamOut);
            return stream.toByteArray();
        }
    }

    /** A picture's format by its first byte: "png" (the PNG signature) or "jpeg". */
    static String format(byte[] picture) {
        return picture[0] == (byte) 0x89 ? "png" : "jpeg";
    }

    /** An op's code, its box (x and y from the previous op's) and its colour. */
    static void op(DataOutputStream out, int code, int x, int y, int w, int h, int color) throws IOException {
        out.writeByte(code);
        out.writeShort(x);
        u24(out, y);
        out.writeShort(w);
        u24(out, h);
        out.writeInt(color);
    }

    /** A link table entry's kind and its box on the page. */
    static void entry(DataOutputStream out, int kind, int x, int y, int w, int h) throws IOException {
        out.writeByte(kind);
        out.writeByte(1);
        out.writeShort(x);
        u24(out, y);
        out.writeShort(w);
        u24(out, h);
    }

    static void put24(byte[] bytes, int at, int value) {
        bytes[at] = (byte) (value >> 16);
        bytes[at + 1] = (byte) (value >> 8);
        bytes[at + 2] = (byte) value;
    }

    static void str(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    static void u24(DataOutputStream out, int value) throws IOException {
        out.writeByte(value >> 16);
        out.writeShort(value);
    }
}
