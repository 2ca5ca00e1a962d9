import java.io.DataInputStream;

////////////////////////////////////
//
// Character class table lookups
//
////////////////////////////////////

class CharProperties
{

    private final static byte[] lowClasses = new byte[256];

    private final static byte[] highClasses = new byte[366];

    private final static int[] rangeStarts = new int[366];

    public static int classOf(char c)
    {
        if (c < 256)
            return lowClasses[c];
        if (c >= 65533)
            return 0;
        // binary search for the range containing c
        int f = 0;
        int l = rangeStarts.length;
        while (true)
        {
            int m = (f + l) / 2;
            int v = rangeStarts[m];
            if (v <= c)
            {
                if (rangeStarts[m + 1] > c)
                    return highClasses[m];
                f = m;
            }
            else
                l = m;
        }
    }

    // Loads the class tables from the "/l" resource
    public static void loadTables()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(DeviceBase.openResource("/l"));
            dis.readFully(lowClasses);
            dis.readFully(highClasses);
            for (int i = 0; i < rangeStarts.length; i++)
                rangeStarts[i] = dis.readShort() & 0xFFFF;
        }
        catch (Exception e)
        {}
        finally
        {
            DeviceBase.closeQuietly(dis);
        }
    }

    // Whether two adjacent characters may be joined, judged by their class flags
    public static boolean isJoinable(char preced, char follow)
    {
        if ((classOf(preced) & 8) == 0 && (classOf(follow) & 4) == 0)
            return classOf(preced) != 0 || classOf(follow) != 0;
        else
            return false;

    }

    // Check if a character is a new line character
    public static boolean isNewline(char c)
    {
        return c == '\n' || c == '\r' || c == '\u0085' || c == '\u000C' || c == '\u2028' || c == '\u2029' ;
    }
}
