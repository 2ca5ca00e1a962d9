/*
 * Stand-in for the web servers the client reaches directly over HTTP: a plain HTTP server on
 * 127.0.0.1 that serves the files of one folder, a redirect (/redirect?to=URL) and responses in
 * the client's streamed tag-event format (/events, and /bad-events with an unknown event type).
 * It prints each request line.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpStandIn implements HttpHandler {
    private final File root;
    private final PrintStream log;
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9080;
        new HttpStandIn(new File(args.length > 1 ? args[1] : "."), port, System.out);
        System.out.println("http on 127.0.0.1:" + port);
    }

    HttpStandIn(File root, int port, PrintStream log) throws IOException {
        this.root = root;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", this);
        server.start();
    }

    void close() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] body;
        int status = 200;
        if (path.equals("/redirect") && query != null && query.startsWith("to=")) {
            exchange.getResponseHeaders().add("Location", URLDecoder.decode(query.substring(3), "UTF-8"));
            status = 302;
            body = new byte[0];
        } else if (path.equals("/events") || path.equals("/bad-events")) {
            body = events(path.equals("/bad-events"));
        } else {
            File file = new File(root, path);
            body = file.isFile() ? PageLayout.fetch(file.getPath()) : null;
            if (body == null) {
                status = 404;
                body = "not found".getBytes();
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Encoding 1, one header, a tag with an attribute holding text, the end; or an unknown event. */
    static byte[] events(boolean bad) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(1);
        out.writeUTF("server");
        out.writeUTF("stand-in");
        out.writeByte(1);
        out.writeByte(2);
        out.writeUTF("greeting");
        out.writeShort(1);
        out.writeUTF("lang");
        out.writeUTF("en");
        out.writeByte(3);
        out.writeUTF("hello events");
        out.writeByte(4);
        out.writeByte(bad ? 9 : 5);
        return bytes.toByteArray();
    }
}
