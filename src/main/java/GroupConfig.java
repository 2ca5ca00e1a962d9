/**
 * Holds a static group name string, "vfgroup" by default.
 */
public class GroupConfig {
    static String groupName = "vfgroup";
}
