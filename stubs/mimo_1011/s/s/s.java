// Stand-in, not a decoder. The library hides its own strings behind this call, and by the
// project's rule they stay hidden: it hands back the bytes as they stand, as a UTF-8 string,
// and ignores the key.
package mimo_1011.s.s;

import java.nio.charset.StandardCharsets;

public class s {
    public static String d(byte[] bytes, String key) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
