import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bridge commands sent by the proxy stand-in run in the program and their replies come back. */
public class BridgeTest {

    @BeforeClass
    public static void start() throws Exception {
        PageTest.start();
        // After the refresh an echo is sent every 50 ms, up to 100 times (about five seconds),
        // until a reply containing "ready" shows the command path works end to end.
        PlaybackService.getInstance().refresh();
        for (int i = 0; i < 100 && reply("debug.echo text=ready").indexOf("ready") < 0; i++)
            Thread.sleep(50);
    }

    /** The reply line to a command: "status S type T: text". */
    static String reply(String command) throws Exception {
        // send returns the id the proxy gives this command, and the reply is found in the log by
        // the text "reply <id> ".
        int id = PageTest.proxy.send(command);
        String prefix = "reply " + id + " ";
        // Polls up to 200 times at 25 ms, about five seconds; on timeout the empty string comes
        // back, which makes the caller's assertion fail rather than hang.
        for (int i = 0; i < 200; i++) {
            String log = PageTest.log.toString();
            int at = log.indexOf(prefix);
            // Returns the rest of that log line, e.g. "reply 7 status 0 type 1: OK" gives "status
            // 0 type 1: OK".
            if (at >= 0)
                return log.substring(at + prefix.length(), log.indexOf('\n', at));
            Thread.sleep(25);
        }
        return "";
    }

    /**
     * The payload after the first ": ", e.g. "status 0 type 1: OK" gives "OK"; used to pull a new
     * record's id out of an add reply.
     */
    static String text(String reply) {
        return reply.substring(reply.indexOf(": ") + 2);
    }

    @Test
    public void contacts() throws Exception {
        // The add reply's payload is the new contact's id, which the update commands below pass
        // back as id=.
        String uid = text(reply("addressbook.addContact name=Ann telephone=123 email=ann@x mobilePhone=555 address=Harbour"));
        assertTrue(uid.length() > 0);
        String found = reply("addressbook.findContacts name=*Ann*");
        // Wildcard find: *Ann* matches the name, and the reply is a type 0 JSON array whose first
        // object starts with the id and then the name.
        assertTrue(found, found.startsWith("status 0 type 0: [{\"id\":\"" + uid + "\",\"name\":\"Ann\""));
        assertTrue(found, found.indexOf("\"telephone\":\"123\"") > 0 && found.indexOf("\"mobilePhone\":\"555\"") > 0);
        assertTrue(found, found.indexOf("\"address\":\"Harbour\"") > 0);
        assertTrue(reply("addressbook.updateContact id=" + uid + " address=Quay").endsWith("OK"));
        assertTrue(reply("addressbook.findContacts address=Qu*").indexOf("\"address\":\"Quay\"") > 0);
        assertEquals("status 0 type 1: OK", reply("addressbook.updateContact id=" + uid + " title=Boss"));
        assertTrue(reply("addressbook.findContacts title=Boss").indexOf("\"title\":\"Boss\"") > 0);
        // The count is a type 2 reply holding a bare number.
        assertEquals("status 0 type 2: 1", reply("addressbook.contactsCount"));
        assertEquals("status 0 type 1: OK", reply("addressbook.deleteContact name=Ann"));
        // Deleting by name a second time finds nothing and answers status 5.
        assertEquals("status 5 type 1: Not found.", reply("addressbook.deleteContact name=Ann"));
        reply("addressbook.addContact name=Bob");
        assertEquals("status 0 type 1: OK", reply("addressbook.deleteAllContacts"));
        assertEquals("status 0 type 2: 0", reply("addressbook.contactsCount"));
    }

    @Test
    public void calendar() throws Exception {
        // startTime=1000 and endTime=2000 go in as plain numbers; the find reply below shows
        // startTime as 1000000, a factor of 1000 larger.
        String uid = text(reply("calendar.addEvent summary=Meeting location=Room startTime=1000 endTime=2000"));
        String found = reply("calendar.findEvents");
        assertTrue(found, found.indexOf("\"summary\":\"Meeting\"") > 0 && found.indexOf("\"startTime\":1000000") > 0);
        assertEquals("status 0 type 1: OK", reply("calendar.updateEvent id=" + uid + " summary=Review"));
        assertTrue(reply("calendar.findEvents summary=Review").indexOf("\"id\":\"" + uid + "\"") > 0);
        // An update without id= matches no event and fails with status 5, as it does for tasks
        // below.
        assertEquals("status 5 type 1: Not found.", reply("calendar.updateEvent summary=Lost"));
        // The program reports an empty list of supported event property keys.
        assertEquals("status 0 type 1: []", reply("calendar.getSupportedEventPropertyKeys"));
        assertEquals("status 0 type 1: OK", reply("calendar.deleteEvent id=" + uid));
        reply("calendar.addEvent summary=Other");
        assertEquals("status 0 type 1: OK", reply("calendar.clearEvents"));
        assertEquals("status 0 type 0: []", reply("calendar.findEvents"));
    }

    @Test
    public void tasks() throws Exception {
        // Task fields come back as strings, e.g. completed=1 appears as "completed":"1", and an
        // unset due value as "".
        String uid = text(reply("todo.addTask summary=Write priority=2 completed=0"));
        assertEquals("status 0 type 1: OK", reply("todo.updateTask id=" + uid + " summary=Rewrite completed=1"));
        String found = reply("todo.findTasks");
        assertTrue(found, found.endsWith("\"summary\":\"Rewrite\",\"due\":\"\",\"completed\":\"1\"}]"));
        assertEquals("status 5 type 1: Not found.", reply("todo.updateTask summary=Lost"));
        // A task added with a due value can be found by searching for that same value.
        reply("todo.addTask summary=Due due=2026-05-01");
        assertTrue(reply("todo.findTasks due=2026-05-01").indexOf("\"summary\":\"Due\"") > 0);
        assertEquals("status 0 type 1: OK", reply("todo.deleteTask id=" + uid));
        reply("todo.addTask summary=More");
        assertEquals("status 0 type 1: OK", reply("todo.deleteAllTasks"));
        assertEquals("status 0 type 0: []", reply("todo.findTasks"));
    }

    @Test
    public void echoWidgetAndUnknownCommands() throws Exception {
        // Quoting the whole key=value keeps the space inside one argument, so the echo returns "hi
        // there".
        assertEquals("status 0 type 1: hi there", reply("debug.echo \"text=hi there\""));
        // Serves PageTest.second's folder over HTTP on port 19091 so widget.openURL can load that
        // page by name; closed in the finally block even if the wait fails.
        HttpStandIn http = new HttpStandIn(PageTest.second.getParentFile(), 19091, System.out);
        DisplayHolder canvas = DisplayHolder.getInstance();
        try {
            assertEquals("status 0 type 1: OK", reply("widget.openURL url_name=127.0.0.1:19091/" + PageTest.second.getName()));
            // The OK reply comes before the page is shown, so the loop waits up to about five
            // seconds for the canvas title to become "Second".
            for (int i = 0; i < 200 && !"Second".equals(canvas.title); i++)
                Thread.sleep(25);
        } finally {
            http.close();
        }
        assertEquals("Second", canvas.title);
        // _source names the sender, and the notice shown on the canvas reads "<source>:
        // <message>".
        assertEquals("status 0 type 1: OK", reply("widget.notify _source=tab message=Hello"));
        assertEquals("tab: Hello", canvas.notice);
        assertEquals("status 0 type 1: OK", reply("window.close _source=tab"));
        // Closing also completes after the reply, so the loop waits for the canvas page to become
        // null.
        for (int i = 0; i < 100 && canvas.page != null; i++)
            Thread.sleep(25);
        assertNull(canvas.page);
        assertEquals("status 5 type 1: Unknown command: no.such", reply("no.such"));
    }

    @Test
    public void failedCloseLeavesTheProgramFree() throws Exception {
        // window.close without _source fails with status 5; the next close with _source=tab still
        // succeeds, so the failed one left the program able to take commands.
        assertEquals("status 5 type 1: window.close: error on closing window", reply("window.close"));
        assertEquals("status 0 type 1: OK", reply("window.close _source=tab"));
    }
}
