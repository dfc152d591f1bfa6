/*
 * Converts between bytes and standard Base64 text. encode packs every three bytes into four
 * alphabet characters, pads a short tail with '=', and adds a space after each fifteenth group;
 * decodeTo reverses this, skipping whitespace between groups and stopping at the first padding.
 * decode collects decodeTo output in memory, and DesCipher relies on both.
 */
package app.support.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class Base642 {
    public static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Subtracts each range's offset to get a 6-bit value: 'a' is 97 - 71 = 26, '0' is 48 + 4 = 52.
     * '=' counts as 0 so padded groups still add up; anything else, a space included, throws.
     */
    public static final int sextetValue(char c) {
        if (c >= 'A' && c <= 'Z')
            return c - 65;
        else if (c >= 'a' && c <= 'z')
            return c - 71;
        else if (c >= '0' && c <= '9')
            return c + 4;
        else if (c == '+')
            return 62;
        else if (c == '/')
            return 63;
        else if (c == '=')
            return 0;
        else
            throw new RuntimeException("unexpected code: " + c);
    }

    /**
     * Whitespace is skipped only between groups, so at least four characters must follow it; a
     * shorter tail makes charAt throw StringIndexOutOfBoundsException.
     */
    public static final void decodeTo(String paramString, OutputStream o) throws IOException{
        int len = paramString.length();
        int i = 0;
        while (true) {
            // 跳过控制空白（<=' '）字符，直到字符串结束或src[i]不是空白字符
            if ((i < len) && (paramString.charAt(i) <= ' ')) {
                i++;
                continue;
            }
            if (i == len)
                return;
            // 每次循环提取源字符串的4个字符解码得到3字节（24位）int
            int k = (sextetValue(paramString.charAt(i)) << 18)
                    + (sextetValue(paramString.charAt(i + 1)) << 12)
                    + (sextetValue(paramString.charAt(i + 2)) << 6)
                    + sextetValue(paramString.charAt(i + 3));
            // 依次写出最高8位，中间8位，最低8位；遇到'='填充则结束
            o.write((k >> 16) & 0xFF);
            // '=' in the third place means the group carried one byte, so nothing more is written
            // and any later text is ignored.
            if (paramString.charAt(i + 2) == '=')
                return;
            o.write((k >> 8) & 0xFF);
            if (paramString.charAt(i + 3) == '=')
                return;
            o.write(k & 0xFF);
            i += 4;
        }
    }
    public static final byte[] decode(String paramString){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            decodeTo(paramString,output);
        } catch (IOException exception) {
            throw new RuntimeException();
        }
        byte[] ret = output.toByteArray();
        try {
            output.close();
        } catch (IOException exception) {
            System.err.println("Error while decoding BASE64: "+exception.toString());
        }
        return ret;
    }
    /**
     * Encodes a byte array into BASE64
     * @param in a byte array
     * @return a String
     */
    public static String encode( byte[] in )
    {
        int iLen = in.length;
        StringBuffer out = new StringBuffer(in.length*3/2);
        int ip = 0;
        int iEnd = iLen - 3;
        int i = 0;
        int n = 0;
        while ( ip <= iEnd ) {
            i = ( ( in[ip++] & 0xff) << 16 ) | ( ( in[ip++] & 0xff) << 8 ) | ( in[ip++] & 0xff);
            out.append( alphabet[(i >> 18) & 0x3f] );
            out.append( alphabet[(i >> 12) & 0x3f] );
            out.append( alphabet[(i >> 6) & 0x3f] );
            out.append( alphabet[i & 0x3f] );
            //每15组后增加空格作为分隔符
            n++;
            // Fifteen groups make 60 characters; the space then added falls between groups, where
            // decodeTo skips it, and it may also come just before the padded tail.
            if(n > 14){
                n = 0;
                out.append( " ");
            }
        }
        // A two-byte tail fills three characters and one '='. Empty input runs neither the loop
        // (iEnd is -3) nor a tail, returning an empty string.
        if ( ip == iLen-2 ) {
            i = ( ( in[ip++] & 0xff) << 16 ) | ( ( in[ip++] & 0xff) << 8 );
            out.append( alphabet[(i >> 18) & 0x3f] );
            out.append( alphabet[(i >> 12) & 0x3f] );
            out.append( alphabet[(i >> 6) & 0x3f] );
            out.append( "=" );
        }
        else if ( ip == iLen-1 ) {
            i = ( ( in[ip++] & 0xff) << 16 );
            out.append( alphabet[(i >> 18) & 0x3f] );
            out.append( alphabet[(i >> 12) & 0x3f] );
            out.append( "==" );
        }

        return out.toString();
    }
}
