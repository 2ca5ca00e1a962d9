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

    static final int WIDTH = 240;
    static final int LINE = 14;
    static final int CHAR = 6;
    static final int FONT = 12 << 3;

    /** The page stream for a URL: one block, u24 length first. */
    static byte[] layout(String url) throws IOException {
        String text;
        try {
            text = new String(fetch(url), "UTF-8");
        } catch (IOException e) {
            text = "Cannot open " + url + ": " + e.getMessage();
        }
        Page page = new Page(url);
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
        String title;
        final Vector lines = new Vector();
        final Vector heights = new Vector();
        Vector line = new Vector();
        int x;
        int height = LINE;

        Page(String url) {
            this.url = url;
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
            if (x + word.trim().length() * CHAR > WIDTH && x > 0)
                newLine();
            Object[] last = line.isEmpty() ? null : (Object[]) line.lastElement();
            if (last != null && last[3] == null && (last[1] == null ? link == null : last[1].equals(link)))
                last[0] = last[0] + word;
            else
                line.addElement(new Object[] { word, link, new Integer(x), null, null, null });

            x += word.length() * CHAR;
        }

        void newLine() {
            lines.addElement(line);
            heights.addElement(new Integer(height));
            line = new Vector();
            x = 0;
            height = LINE;
        }

        /** An image on its own line, at its natural size (at most the page's width). */
        void image(String src, String link) {
            try {
                byte[] data = fetch(src);
                java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
                if (picture == null || data.length > 0xffff)
                    return;
                if (!line.isEmpty())
                    newLine();
                int w = Math.min(picture.getWidth(), WIDTH);
                line.addElement(new Object[] { src, link, new Integer(0), data, new Integer(w), new Integer(picture.getHeight()) });
                height = picture.getHeight();
                newLine();
            } catch (IOException e) {
            }
        }

        /** Text, links, titles and line breaks of an HTML page. */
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
                String name = tag.split("[ /]")[0];
                if (name.equals("script") || name.equals("style") || name.equals("title")) {
                    int end = lower.indexOf("</" + name, close);
                    close = end < 0 ? html.length() - 1 : html.indexOf('>', end);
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
            int records = 0;
            int prevX = 0;
            int prevY = 0;
            int linkCount = 0;
            int lastLink = 0;
            int ry = 0;
            for (int l = 0; l < lines.size(); l++) {
                Vector runs = (Vector) lines.elementAt(l);
                int lineHeight = ((Integer) heights.elementAt(l)).intValue();
                records += runs.size();
                for (int r = 0; r < runs.size(); r++) {
                    Object[] run = (Object[]) runs.elementAt(r);
                    String word = (String) run[0];
                    int rx = ((Integer) run[2]).intValue();
                    int w = run[3] != null ? ((Integer) run[4]).intValue() : word.length() * CHAR;
                    if (run[3] != null) {
                        // the image's own entry: its URL and its type, for saving it
                        lastLink = table.size();
                        tableOut.writeByte('i');
                        tableOut.writeByte(1);
                        tableOut.writeShort(rx);
                        u24(tableOut, ry);
                        tableOut.writeShort(w);
                        u24(tableOut, lineHeight);
                        str(tableOut, word);
                        tableOut.writeByte(1);
                        tableOut.writeByte('t');
                        str(tableOut, word.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
                        linkCount++;
                    }
                    out.writeByte(run[3] != null ? 'I' : 'T');
                    out.writeShort(rx - prevX);
                    u24(out, ry - prevY);
                    out.writeShort(w);
                    u24(out, lineHeight);
                    if (run[3] != null) {
                        byte[] data = (byte[]) run[3];
                        out.writeInt(0xdddddd);
                        u24(out, images.size());
                        out.writeByte(1);
                        out.writeByte('c');
                        out.writeShort(4);
                        out.writeInt(images.size() + 1);
                        imagesOut.writeShort(data.length);
                        imagesOut.write(data);
                    } else {
                        out.writeInt(run[1] == null ? 0x000000 : 0x0000ee);
                        out.writeShort(run[1] == null ? FONT : FONT | 4);
                        out.writeByte(0);
                        byte[] bytes = word.getBytes("UTF-8");
                        out.writeShort(bytes.length);
                        out.write(bytes);
                    }
                    prevX = rx;
                    prevY = ry;
                    if (run[1] != null) {
                        lastLink = table.size();
                        tableOut.writeByte('L');
                        tableOut.writeByte(1);
                        tableOut.writeShort(rx);
                        u24(tableOut, ry);
                        tableOut.writeShort(w);
                        u24(tableOut, lineHeight);
                        byte[] target = ((String) run[1]).getBytes("UTF-8");
                        tableOut.writeShort(target.length);
                        tableOut.write(target);
                        tableOut.writeByte(0);
                        linkCount++;
                    }
                }
                ry += lineHeight;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            out = new DataOutputStream(body);
            out.writeByte(1);
            out.writeShort(WIDTH);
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
                out.writeShort(((Vector) lines.elementAt(l)).size());
            }
            ops.writeTo(out);
            if (linkCount > 0) {
                int tableStart = body.size() + 1 + 3 + 10;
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
                images.writeTo(out);
                byte[] bytes = body.toByteArray();
                bytes[imageBaseAt] = (byte) (imageBase >> 16);
                bytes[imageBaseAt + 1] = (byte) (imageBase >> 8);
                bytes[imageBaseAt + 2] = (byte) imageBase;
                body.reset();
                body.write(bytes);
            }
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream blockOut = new DataOutputStream(block);
            u24(blockOut, 0);
            u24(blockOut, body.size());
            body.writeTo(blockOut);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream streamOut = new DataOutputStream(stream);
            u24(streamOut, block.size());
            block.writeTo(streamOut);
            return stream.toByteArray();
        }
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
