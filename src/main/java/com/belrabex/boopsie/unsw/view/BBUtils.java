/*
 * Static helpers for the client: URL resolution and percent-encoding, a UTF-8 encode/decode pair,
 * lat/lon validation, measuring text width, host checks against a fixed list of domains, and a
 * cached user-agent OS string served through getProperty. Utf8Encode writes each char as chars
 * holding UTF-8 byte values, and Utf8Decode reads such chars back as bytes, so decoding an encoded
 * string gives the text back for any char that is not part of a surrogate pair. The only mutable
 * state is the lazily built UAOS string.
 */
package com.belrabex.boopsie.unsw.view;

import android.graphics.Paint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 
 * Assorted string, URL and property helpers shared across classes.
 * 
 */
public class BBUtils 
{
    public static final String C_FALSE = "false";
    public static final String C_TRUE = "true";
    public static final String C_SPACE = " ";
    public static final String C_CRLF = "\r\n";
    public static final String C_UTF8 = "UTF8";
    public static final String C_COMMA = ",";

    
    public static final String C_HTTP = "http";
    public static final String C_HTTPS = "https";
    public static final String C_REFRESH = "refresh";
    public static final String C_REFRESHS = "refreshs";
    public static final String C_RESOURCE_PROTOCOL = "r:";
    public static final String C_EMPTY_STRING = "";
    public static final String C_HTTP_COLON = "http:";
    public static final String C_HTTPS_COLON = "https:";
    public static final String C_HTTP_COLON_WHACK_WHACK = "http://";
    private static String C_DOTSLASH = "./";
    private static String C_DOTDOTSLASH = "../";

    /**
     * Lowercase hex digits indexed by a 4-bit value; UrlEncode picks two of them for each encoded
     * char.
     */
    public static final String C_HexChars = "0123456789abcdef";
    
    public static final String C_IMG_EQUAL = "img=";
    public static final String C_LATLON = "LATLON";
    /**
     * Same text as C_GEOMETRY_PLAIN with the space written as %20.
     */
    public static final String C_GEOMETRY = "-geometry%20";
    public static final String C_GEOMETRY_PLAIN = "-geometry ";

    public static final String C_BOOPSIESERVER = "BoopsieServer";
    public static final String C_BOOPSIESOCKETSERVER = "BoopsieSocketServer";
    public static final String C_BOOPSIE_DOT_BELRABEX_DOT_COM = "mofiservice.example";
    public static final String C_BOOPSIE_DOT_COM = "flavorhost.example";
    public static final String C_BOOPSIE_DOT_MOBI = "mofimobile.example";

    public static final String C_SLASH = "/";
    public static final String C_SLASHSLASH = "//";
    public static final String C_SLASH_I_SLASH = "/i/";
    
    /**
     * Regex for an http or https URL whose host has two dot-free labels, which may be empty,
     * before bredir.com, followed by the /i/ path.
     */
    public static final String C_HTTP_MOFI_PATTERN = "https?://[^\\.]*\\.[^\\.]*\\.bredir\\.com/i/";

    public static final String C_SOCKET = "Socket";
    

    public static final String C_HTTP_1_DOT_0 = "HTTP/1.0 ";
    public static final String C_HTTP_1_DOT_1 = "HTTP/1.1 ";
    
    public static final String C_UAPIXELS = "UAPIXELS";
    public static final String C_UAOS = "UAOS";
    
    public static final String C_INTERNAL = "Internal";


    
    /**
     * Becomes true once m_UAOS is built, so getPropDefault builds the string only on the first
     * UAOS request.
     */
    private static boolean m_setUAOS = false;
    private static String m_UAOS = "";

    
    /**
     * Compiled once; accepts two decimal numbers separated by a comma, each with optional leading
     * signs and a required fractional part.
     */
    private static Pattern patLatLon = Pattern.compile("[\\+-]*\\d+\\.\\d+,[\\+-]*\\d+\\.\\d+");
    
    /**
     * Delegates to getPropDefault, so only the UAOS name gives a non-empty result and any other
     * name gives an empty string.
     */
    public static String getProperty(String sName)
    {
        return getPropDefault(sName);
    }

    public static boolean validLatLon(String sLatLon)
    {
        boolean bret = false;
        
        // null or empty
        if (sLatLon == null || sLatLon.length() == 0)
        {
            bret = false;
        }
        else
        {
            // matches() needs the whole string to fit the pattern: "43.65,-79.38" passes, while
            // "43,-79" fails because each part needs a decimal point, and a trailing space also
            // fails.
            Matcher m = patLatLon.matcher(sLatLon);
            if (m != null && m.matches())
            {
                bret = true;
            }
        }
        
        return(bret);
    }
    
    /**
     * sName must not be null, since equals is called on it.
     */
    public static String getPropDefault(String sName)
    {
        String sres = "";
        if (sName.equals(C_UAOS))
        {
            if (!m_setUAOS)
            {
                // Built from the JVM os.version property on first use and kept for the life of the
                // process.
                m_UAOS = "Java/Android - Version ("
                        + System.getProperty("os.version")
                        + "); Carrier (none); ";
                m_setUAOS = true;
            }
            sres = m_UAOS;
        }
        return(sres);
    }
    
    public static float stringWidth(Paint p, String s)
    {
        // Sized to the string length; getTextWidths fills one width per char and returns how many
        // it wrote, and only those are summed, giving the drawn width of s for the paint's current
        // text settings.
        float [] widths = new float[s.length()];
        float fRes = 0.0f;
        int nChars = p.getTextWidths(s, widths);
        for (int i=0; i < nChars; i++){
            fRes += widths[i];
        }
        return(fRes);
    }
    
    /**
     * Resolves sRelIn against the base URL sBaseIn and returns the result; a reference such as
     * "mailto:x", which has a colon and is not http or https, is returned unchanged.
     */
    public static String CombineUrl(String sBaseIn, String sRelIn)
    {
        String sRel = sRelIn;
        int ix;
        
        ix = sRelIn.indexOf(":");
        
        if (ix == -1 
            || sRelIn.substring(0,ix) == C_HTTP
            || sRelIn.substring(0,ix) == C_HTTPS)
        {
            // Right now this assumes the sRelIn is truly a relative Url
            
            String sBase;
            ix = sBaseIn.lastIndexOf('/');
            if (sBaseIn.charAt(ix-1) == '/')
            {
                if (sBaseIn.length() > ix + 1)
                {
                    sBase = sBaseIn + C_SLASH;
                }
                else
                {
                    sBase = sBaseIn;
                }
            }
            else
            {
                sBase = sBaseIn.substring(0, ix + 1);
            }
                    
            // Level 1 relative URL's could be #foo or ?q=foo or simply foo
            int ixEndDomain = sBase.indexOf(C_SLASHSLASH);
            ixEndDomain += 2;
            ixEndDomain = sBase.indexOf('/',ixEndDomain);
            
    
            // A "//" at the start marks a protocol-relative reference; a "//" anywhere else falls
            // to the last branch, which uses sRel as it stands; no "//" means a path, a query or a
            // fragment.
            ix = sRel.indexOf(C_SLASHSLASH);
            if (ix == 0)
            {
                // protocol-relative: keep the base's scheme
                ix = sBase.indexOf(C_SLASHSLASH);
                
                if (ix >= 0)
                {
                    sBase = sBase.substring(0, ix) + sRel;                
                }
            }
            else if (ix == -1)
            {
                if (sRel.length() > 0 && sRel.charAt(0) == '/')
                {
                    // must be absolute
                    sBase = sBase.substring(0, ixEndDomain) + sRel;
                }
                else if (sRel.startsWith("?") || sRel.startsWith("#"))
                {
                    // stays on the base's page, in place of its query and fragment or its fragment
                    sBase = sBaseIn.replaceFirst(sRel.startsWith("?") ? "[?#].*" : "#.*", "") + sRel;
                }
                else
                {
                    // relative
                    boolean bDone = false;
                    
                    while (!bDone 
                        && sRel.length() > 0
                        && sRel.indexOf('/') >= 0)
                    {
                        if (sRel.startsWith(BBUtils.C_DOTSLASH))
                        {
                            sRel = sRel.substring(2);
                        }
                        else if (sRel.startsWith(BBUtils.C_DOTDOTSLASH))
                        {
                            ix = sBase.lastIndexOf('/', sBase.length() - 2);
                            if (ix >= ixEndDomain)
                            {
                                sBase = sBase.substring(0,ix+1);
                            }
                            sRel = sRel.substring(3);
                        }
                        else
                        {
                            bDone = true;
                        }
                    }
                    
                    // Finally, append remainder of sRel to sBase
                    if (sRel.length() > 0)
                    {
                        sBase = sBase + sRel;
                    }
                } // absolute or relative
            }
            
            else
            {
                // could be local / resource..
                sBase = sRel;
            }
            // The resolved URL replaces the parameter, which is what the method returns.
            sRelIn = sBase;
        }
        
        return sRelIn;
    }

    
    /**
     * Letters, digits and - _ . ~ @ pass through UrlEncode unchanged; every other char except
     * space is percent-encoded.
     */
    public static boolean IsSafeChar(char ch)
    {
        return    (    ch >= 0x30 && ch <= 0x39 // 0-9
            || (ch >= 0x61 && ch <= 0x7a)     // a-z
            || (ch >= 0x41 && ch <= 0x5a)     // A-Z
            || (ch == 0x2d)                // -
            || (ch == 0x5f)                // _
            || (ch == 0x2e)                // .
            || (ch == 0x7e)                // ~
            || (ch == 0x40));              // @
    }
    
    public static String UrlEncode(String sIn)
    {
        // Capacity is the input length plus a fifth, so 10 chars reserve 12; the buffer still
        // grows if more is needed.
        int lenAlloc = sIn.length();
        
        // if size is 0 or less, just use 0 as length
        if (lenAlloc > 0)
        {
            // Probably safe to assume we will have on average less than 20% of
            //   the characters needing encoding.  
            lenAlloc += lenAlloc/5;
        }
        
        char ch;
        
        StringBuffer sb = new StringBuffer(lenAlloc);
        for (int i = 0; i < sIn.length(); ++i)
        {
            ch = sIn.charAt(i);
            // Space becomes '+', as in form encoding, not %20.
            if (ch == 32)
            {
                sb.append('+');
            }
            else if (!IsSafeChar(ch))
            {
                sb.append('%');
                // The two hex digits come from bits 4-7 and 0-3 of the char: '/' (0x2F) gives
                // "%2f" and ':' gives "%3a".
                sb.append(C_HexChars.charAt((ch >> 4) & 0x0F));
                sb.append(C_HexChars.charAt(ch & 0x0F));
            }
            else
            {
                sb.append(ch);
            }
        }
        
        return(sb.toString());
    }

    /**
     * Takes each char as one byte, keeping its low eight bits, and decodes the bytes as UTF-8,
     * which inverts Utf8Encode: chars 0xC3 0xA9 become "é". If decoding throws, the input is
     * returned unchanged.
     */
    public static String Utf8Decode(String sChars)
    {
        String sRet = sChars;
        int i;
        byte[] raw;
        int length = sChars.length();
        raw = new byte[length];
        for (i=0; i < length; ++i)
        {
            raw[i] = (byte) sChars.charAt(i);
        }
        
        try
        {   
            sRet = new String(raw, 0, length, C_UTF8);
        }
        catch (Exception e)
        {
            
        }
        return sRet;
    }
    
    /**
     * Writes the UTF-8 form of each char, one char per byte value. ASCII chars are copied;
     * 0x80-0x7FF take two chars and larger values take three. Example: 'é' (0xE9) gives 0xC0|3 =
     * 0xC3, then 0x80|0x29 = 0xA9.
     */
    public static String Utf8Encode(String aBuffer)
    {
        StringBuffer sbuf = new StringBuffer();
        int i,ch,cval;
        for (i = 0; i < aBuffer.length(); i++)
        {
            ch = aBuffer.charAt(i);
            if (65<=ch && ch <= 90)  // 'A'..'Z'
            {
                sbuf.append((char)ch);
            }
            else if (97<=ch && ch <= 122) // 'a'..'z'
            {
                sbuf.append((char)ch);
            }
            else if (48<=ch && ch <= 57) // '0'..'9'
            {
                sbuf.append((char)ch);
            }
            else if (ch == 32)  // ' '
            {
                sbuf.append(' ');
            }
            else if (ch == 45 || ch == 95 // '-' || '_'
              || ch == 46 || ch == 33 // '.' || '!'
              || ch == 126 || ch == 42 // '~' || '*'
              || ch == 39 || ch == 40  // '\'' || '('
              || ch == 41)            // ')'
            {
                sbuf.append((char)ch);
            }
            else if (ch <= 127)
            {
                cval = ch;
                sbuf.append((char)cval);
            }
            else if (ch <= 2047)
            {
                cval = 0xc0 | (ch >> 6);
                sbuf.append((char)cval);
                cval = 0x80 | (ch & 0x3f);
                sbuf.append((char)cval);
            }
            else
            {
                // Three-byte form: the top four bits, then two 6-bit groups, so '€' (0x20AC) gives
                // 0xE2 0x82 0xAC.
                cval = 0xe0 | (ch >> 12);
                sbuf.append((char)cval);
                
                cval = 0x80 | ((ch >> 6) & 0x3f);
                sbuf.append((char)cval);

                cval = 0x80 | (ch & 0x3f);
                sbuf.append((char)cval);
            }
        }
        return sbuf.toString();
    }

    /**
     * True when the host, taken as the text between "//" and the next slash before any query or
     * fragment mark, is one of the listed domains or a subdomain of one. A URL with no such slash
     * is always rejected.
     */
    public static boolean isBoopsieDomain(String aUrl)
    {
        boolean bBoopsieDomain = false;
        
        int ixDomain;
        int ixSlash;
        int ixDblWhack;
        
        ixDblWhack = aUrl.indexOf("//");
        if (ixDblWhack != -1)
        {
            ixSlash = aUrl.substring(ixDblWhack+2).replaceFirst("[?#].*", "").indexOf('/');
            if (ixSlash != -1)
            {
                ixSlash += ixDblWhack + 2;
                // indexOf finds the first occurrence anywhere in aUrl. In the example it is 10,
                // and 28 - 18 = 10, so the domain ends where the host ends, and the dot before it
                // makes it a subdomain match.
                ixDomain = aUrl.indexOf(C_BOOPSIE_DOT_COM);
                if (ixDomain != -1)
                {
                    // The domain must end exactly where the host ends, so
                    // "flavorhost.example.org/" does not match by position.
                    if (ixDomain == ixSlash - C_BOOPSIE_DOT_COM.length())
                    {
                        // A preceding dot means a subdomain; otherwise the domain must start right
                        // after "//", which rejects hosts such as "xflavorhost.example".
                        if (aUrl.charAt(ixDomain - 1) == '.')
                        {
                            bBoopsieDomain = true;
                        }
                        else if (ixDblWhack == ixDomain - 2)
                        {
                            bBoopsieDomain = true;
                        }
                    }
                    else
                    {
                        // Set to -1 so the next listed domain is tried. A domain that ends at the
                        // host end but fails the prefix test keeps its index, and then no other
                        // domain is tried.
                        ixDomain = -1;
                    }
                }
                
                if (ixDomain == -1)
                {
                    ixDomain = aUrl.indexOf(C_BOOPSIE_DOT_MOBI);
                    if (ixDomain != -1)
                    {
                        if (ixDomain == ixSlash - C_BOOPSIE_DOT_MOBI.length())
                        {
                            if (aUrl.charAt(ixDomain - 1) == '.')
                            {
                                bBoopsieDomain = true;
                            }
                            else if (ixDblWhack == ixDomain - 2)
                            {
                                bBoopsieDomain = true;
                            }
                        }
                        else
                        {
                            ixDomain = -1;
                        }
                    }
                    
                    if (ixDomain == -1)
                    {
                        ixDomain = aUrl.indexOf(C_BOOPSIE_DOT_BELRABEX_DOT_COM);
                        if (ixDomain != -1)
                        {
                            if (ixDomain == ixSlash - C_BOOPSIE_DOT_BELRABEX_DOT_COM.length())
                            {
                                if (aUrl.charAt(ixDomain - 1) == '.')
                                {
                                    bBoopsieDomain = true;
                                }
                                else if (ixDblWhack == ixDomain - 2)
                                {
                                    bBoopsieDomain = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return bBoopsieDomain;
    }

    
    public static boolean isAndroidMarketLink(String aUrl)
    {
        // The URL is lowercased, so the match ignores case; the prefix may appear anywhere, and
        // only the http form matches, so an https link gives false.
        return (aUrl.toLowerCase().indexOf("http://market.android.com/details?id=") != -1);
    }
    
    public static boolean isYouTubeWatch(String aUrl)
    {
        // Same rule: case-insensitive, anywhere in the URL, http only.
        return (aUrl.toLowerCase().indexOf("http://www.youtube.com/watch?v=") != -1);
    }
    
    public static boolean isBitLyUrl(String aUrl)
    {
        return (aUrl.toLowerCase().indexOf("http://bit.ly") != -1);
    }

}
