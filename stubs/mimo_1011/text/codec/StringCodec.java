// Stand-in, not a decoder. The library hides its own strings behind this call, and by the
// project's rule they stay hidden: it hands on to the other stand-in, which hands back the
// bytes as they stand, as a UTF-8 string, and ignores the key.
package mimo_1011.text.codec;

import mimo_1011.s.s.s;

public class StringCodec {
    public static String decode(byte[] bytes, String key) {
        return s.d(bytes, key);
    }
}
