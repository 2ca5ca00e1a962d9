import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class SavedPagesTest {

    @BeforeClass
    public static void start() throws Exception {
        // A new folder name for each run keeps pages saved by earlier runs out of the list; it is
        // set before PageTest.start brings up the proxy and emulator.
        System.setProperty("save-folder", "file:///c/saved" + System.nanoTime() + "/");
        PageTest.start();
    }

    @Test
    public void aSavedPageIsListedAndOpensAgain() throws Exception {
        File file = PageTest.page("keep", "<html><title>Kept page</title><body>Worth keeping</body></html>");
        DisplayHolder canvas = PageTest.opened(file.getPath(), "Kept page");
        int id = canvas.savePage();
        assertTrue(id != 0);
        canvas.closePage();
        // Clearing the title lets the wait below see when the saved page has opened.
        canvas.title = null;

        canvas.listSaved();
        int at = -1;
        for (int i = 0; i < canvas.savedIds.length; i++)
            if (canvas.savedIds[i] == id)
                at = i;
        assertTrue(at >= 0);
        assertEquals("Kept page", canvas.saved.getString(at));
        canvas.saved.setSelectedIndex(at, true);
        canvas.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, canvas.saved);
        // Waits up to 100 times 20 ms, two seconds.
        for (int i = 0; i < 100 && canvas.title == null; i++)
            Thread.sleep(20);
        assertEquals("Kept page", canvas.title);
        assertEquals(1, canvas.find("keeping"));
    }

    @Test
    public void theSaveFolderIsChosenFromTheRoots() throws Exception {
        DisplayHolder canvas = DisplayHolder.getInstance();
        canvas.chooseFolder("file:///");
        int c = -1;
        for (int i = 0; i < canvas.folders.size(); i++)
            if (canvas.folders.getString(i).startsWith("c"))
                c = i;
        assertTrue(c >= 0);
        canvas.folders.setSelectedIndex(c, true);
        canvas.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, canvas.folders);
        assertEquals("file:///c/", canvas.folderPath);
        canvas.commandAction(canvas.useCommand, canvas.folders);
        assertEquals("file:///c/", AppServices.savedPages.getFolder());
        AppServices.savedPages.setFolder(System.getProperty("save-folder"));
    }
}
