/**
 * keyTable row 0 holds flags: bit 1 maps Latin-1 directly, and bit 2 means there are no physical
 * keys. Each later row starts with its key code, and rows are searched last to first, so a later
 * duplicate wins.
 */
public abstract class KeyMapping
{
    // Key codes
    protected static char keyTable[][] = null;

    public abstract void bind(AppServices s);
    protected char[][] buildTable(String def)
    {
        return buildTable(def, null);
    }

    protected abstract char[][] buildTable(String def, final char[][] copyKeys);

    /** current key code, or 0 when not in key code mode */
    protected static int currentKeyCode()
    {
        // 0 unless DeviceBase.keyMode is 0.
        return (DeviceBase.keyMode == 0) ? DeviceBase.keyCode : 0;
    }

    /** get the characters associated with a key code */
    public char[] getKeyChars(final int keyCode)
    {
        // nothing before the table is loaded
        if (keyTable != null)
        {
            // check for mapping with this key
            for (int i = keyTable.length - 1; i > 0; i--)
                if (keyTable[i][0] == (char) keyCode)
                    return keyTable[i];

            // control characters other than newline are not mapped
            if (keyCode < 32 && keyCode != 10)
                return null;

            // flag 1: map latin-1 and newline directly to themselves
            if ((keyTable[0][0] & 1) != 0 && (keyCode <= 0xff || keyCode == 10))
                return new char[] { (char) keyCode, (char) keyCode };

            // if we don't possess keys, we can't map them
            if (!hasPhysicalKeys())
                return null;

            // A key name of one character that matches keyCode ignoring case maps the key to
            // itself, as does "space" for ' '. Any exception, including a null name, gives null.
            try
            {
                // we identify the character if the key name matches it
                // and if so, we print it as equal character
                String keyName = AppServices.platform.keyName(keyCode);
                if ((keyName.length() == 1 && Character.toLowerCase(keyName.charAt(0)) == Character.toLowerCase((char) keyCode)))
                    return new char[] { (char) keyCode, (char) keyCode };
                else if (keyCode == ' ' && keyName.toLowerCase().equals("space"))
                    return new char[] { (char) keyCode, (char) keyCode };

                // otherwise, we suppose it's not in this phone
                else
                    return null;
            }
            catch (Throwable t)
            {
                return null;
            }
        }
        // No table loaded yet.
        return null;

    }

    public static boolean hasPhysicalKeys()
    {
        // Requires keyTable to be loaded.
        return ((keyTable[0][0] & 2) == 0);
    }

    public static boolean isSpecialMode()
    {
        // Negative current key code means special mode.
        return (currentKeyCode() < 0);
    }

    public static int getLeftKeyChar()
    {
        switch (currentKeyCode())
        {
            case -3:
                return '*';
            default:
                return '0';
        }
    }

    public static int getRightKeyChar()
    {
        switch (currentKeyCode())
        {
            case -9:
            case -8:
            case -6:
            case -2:
                return '#';

            case -5:
                return '*';

            default:
                return '0';
        }
    }

    public static int getCenterKeyChar()
    {
        switch (currentKeyCode())
        {
            case -7:
            case -5:
            case -4:
            case -3:
            case -1:
                return '#';
            default:
                return '*';
        }
    }

    public static boolean isShiftKey()
    {
        switch (currentKeyCode())
        {
            case -9:
            case -8:
            case -3:
            case -2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Codes not listed fall back to getRightKeyChar.
     */
    public static int getSoftKeyChar()
    {
        switch (currentKeyCode())
        {
            case -4:
            case -3:
                return '0';
            case -2:
                return '#';
            default:
                return getRightKeyChar();
        }
    }
}
