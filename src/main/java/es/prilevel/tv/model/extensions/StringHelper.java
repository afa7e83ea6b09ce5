package es.prilevel.tv.model.extensions;

public class StringHelper {
    /**
     * Compares ignoring case; two nulls are equal, and null equals no string.
     */
    public static boolean EqualsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
