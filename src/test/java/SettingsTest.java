/*
 * Starts the emulator once with the system property locale set to fr-CA. It checks that
 * LocaleSettings splits that value into language and country, and that a saved setting stays
 * readable from the record store and after migration.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("locale", "fr-CA");
        Emulator.start();
    }

    @Test
    public void localeIsReadFromTheSettingsAtStart() {
        assertEquals("fr-CA", LocaleSettings.getLocale());
        assertEquals("fr", LocaleSettings.getLanguage());
        assertEquals("CA", LocaleSettings.getCountry());
        LocaleSettings.setLanguage("de");
        assertEquals("de", LocaleSettings.getLanguage());
    }

    @Test
    public void savedSettingsOutliveTheCacheAndMigrationKeepsThem() throws Exception {
        // Setting 1 is saved as "k". Its record is fetched from the settings table by the key "1",
        // and only the first lengthOf bytes are decoded.
        DeviceBase.putSetting(1, "k", true);
        byte[] stored = AppServices.recordStore.readByKey("settings", "1");
        assertEquals("k", new String(stored, 0, AppServices.lengthOf(stored), "UTF-8"));
        assertFalse(TableLoader.migrateSettings());
        assertEquals("k", DeviceBase.getSetting(1));
    }
}
