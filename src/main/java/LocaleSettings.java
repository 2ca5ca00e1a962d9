/**
 * Keeps static locale and language settings; getLocale loads the "locale" device setting only
 * while none is set.
 */
public class LocaleSettings {
    private static String locale;
    private static String languageOverride;

    public static String getCountry() {
        // Neither getter loads the setting, so both return "" until one is stored; "en-GB" gives
        // country "GB" and language "en", unless setLanguage overrides the latter.
        if(locale != null && locale.indexOf("-") >= 0) return locale.substring(locale.indexOf("-") + 1);
        return "";
    }

    public static String getLocale() {
        if(locale == null) locale = DeviceBase.getSetting("locale");
        return locale;
    }

    public static void setLocale(String loc) { locale = loc; }
    public static void setLanguage(String lang) { languageOverride = lang; }

    public static String getLanguage() {
        if(languageOverride != null) return languageOverride;
        if(locale != null && locale.length() >= 2) return locale.substring(0, 2);
        return "";
    }
}
