// Stand-in for a Base64 decoder library (not served as a jar). It decodes nothing on purpose: every
// call throws the IOException that its caller catches, so hidden values stay hidden.
package codec.base64;

import java.io.IOException;

public class Base64Decoder {
    public static byte[] decode(String encoded) throws IOException {
        throw new IOException("Base64Decoder stand-in: no decoding");
    }

    public byte[] decodeBuffer(String encoded) throws IOException {
        throw new IOException("Base64Decoder stand-in: no decoding");
    }
}
