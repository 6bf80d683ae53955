// Stand-in for the database transport library, which no registry serves: transforms a text with a key, each char xor-ed with the key's char at its place (the key repeats).
// The transform is its own inverse; an empty key leaves the text as it is.
package es.programador.transport.util;

public final class e {

    public static String a(String text, String key) {
        if (key.isEmpty()) {
            return text;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key.charAt(i % key.length());
        }
        return new String(chars);
    }
}
