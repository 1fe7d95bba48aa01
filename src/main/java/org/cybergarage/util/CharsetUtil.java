package org.cybergarage.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class CharsetUtil {
 
    /**
     * Converts a byte[] to a string trying the UTF-8, ISO-8859-1 and WINDOWS-1252 character
     * encodings in that order.
     * <p>
     * The first encoding that decodes the whole input without error is used. If none succeeds,
     * the bytes are converted with the JVM default encoding.
     *
     * @param in The bytes to be converted into a string
     * @return The converted string
     */
    public static String bytesToString(byte[] in)  {
        // Null input throws here. Empty input returns "" from the first charset.
        int len = in.length;
        
        //Try UTF-8, ISO-8859-1 and WINDOWS-1252 encoding
        String[] charsetNames = {"UTF-8", "ISO-8859-1", "WINDOWS-1252"};
        for (String csn : charsetNames)  {
            try {
                Charset cs = Charset.forName(csn);
                CharsetDecoder dc = cs.newDecoder();

                // None of these charsets yields more chars than input bytes; a 4-byte UTF-8
                // sequence gives a 2-char surrogate pair. So len * 2 leaves ample room.
                CharBuffer out = CharBuffer.allocate(len * 2);

                //Will only set underflow if successful result
                CoderResult result = dc.decode(ByteBuffer.wrap(in), out, true);
                // A fresh decoder reports malformed or unmappable bytes as an error result, so
                // underflow means the whole input was decoded.
                if (result == CoderResult.UNDERFLOW) {
                    // Characters written are capacity minus remaining: for the 3 bytes "abc", 6 -
                    // 3 = 3.
                    return new String(out.array(), 0, len * 2 - out.length());
                } 
            } catch (Exception e) {
               Debug.message("charset failed: "+e.getMessage());
            }
        }

        // Convert to JVM default encoding, some characters might be replaced with the
        // unicode replacement character if the JVM default encoding does not contain
        // mappings for those input bytes
        return new String(in, 0, len);
    }
    
}
