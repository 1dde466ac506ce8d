/*
 * Collects an HTTP response byte by byte into growing header and content arrays, turns each into a
 * UTF-8 string, and reads the status code, Content-Length and chunked Transfer-Encoding from the
 * header text. FinalizeHeader must run before any header query, since the queries read only the
 * Header string; FinalizeContent fills Content. Reset clears the lengths, the strings and the
 * chunked cache but keeps the arrays, so one instance can be reused across responses. Only Reset
 * sets the public counters and flags here; the caller updates them while reading.
 */
package com.belrabex.boopsie.unsw.view;

public class BPResponse 
{
    private final static int CN_HEADER_ALLOC  = 1024;
    private final static int CN_CONTENT_ALLOC = 4096;
    
    // The following are actually getting set to the current allocation
    //   and not necessarily an absolute max.
    int _iHeaderAlloc = CN_HEADER_ALLOC;
    int _iContentAlloc = CN_CONTENT_ALLOC;

    // Used to keep track of max size header/content received.
    int _iHeaderMax = 0;
    /**
     * Largest lengths seen across all responses, kept through Reset.
     */
    int _iContentMax = 0;

    byte headerB[] = new byte[_iHeaderAlloc];
    byte contentB[] = new byte[_iContentAlloc];
    
    String Header;
    
    String Content;
    
    public  int  iContentLength;
    int  _iHeaderLen;
    int  _iContentLen;
    public  boolean bCheckingForHeader;
    
    public  boolean bCheckedChunked;
    public  boolean bIsChunked;
    
    public  int  iCharCount;
    
    // Response constants
    private final static String C_CONTENT_LENGTH_COLON = "Content-Length:";
    private final static String C_TRANSFER_ENCODING = "Transfer-Encoding:";
    private final static String C_CHUNKED = "chunked";

    
    public BPResponse()
    {
        Reset();
    }

    
    public void Reset()
    {
        bIsChunked = false;
        bCheckedChunked = false;
        iCharCount = 0;
        
        iContentLength = 0;
        _iHeaderLen = 0;
        _iContentLen = 0;
        bCheckingForHeader = true;
        
        Header = BBUtils.C_EMPTY_STRING;
        Content = BBUtils.C_EMPTY_STRING;

    }
    
    
    public void AddToHeader(byte b)
    {
        if (_iHeaderLen < _iHeaderAlloc)
        {
            headerB[_iHeaderLen] = b;
        }
        else
        {
            // When the array is full it grows by 1024 bytes and the existing bytes are copied, so
            // the 1025th byte moves the data into a 2048-byte array.
            byte[] tmp = new byte[_iHeaderAlloc + CN_HEADER_ALLOC];
            _iHeaderAlloc += CN_HEADER_ALLOC;
            for (int i=0; i<_iHeaderLen; ++i)
            {
                tmp[i] = headerB[i];
            }
            tmp[_iHeaderLen] = b;
            headerB = tmp;
        }
        ++_iHeaderLen;
        if (_iHeaderLen > _iHeaderMax)
        {
            _iHeaderMax = _iHeaderLen;
        }
    }
    
    public void AddToContent(byte b)
    {
        if (_iContentLen < _iContentAlloc)
        {
            contentB[_iContentLen] = b;
        }
        else
        {
            // Grows in 4096-byte steps, in the same way as the header.
            byte[] tmp = new byte[_iContentAlloc + CN_CONTENT_ALLOC];
            _iContentAlloc += CN_CONTENT_ALLOC;
            for (int i=0; i<_iContentLen; ++i)
            {
                tmp[i] = contentB[i];
            }
            tmp[_iContentLen] = b;
            contentB = tmp;
        }
        ++_iContentLen;
        if (_iContentLen > _iContentMax)
        {
            _iContentMax = _iContentLen;
        }
    }

    public void FinalizeHeader()
    {
        try
        {   
            // Decodes only the bytes added since Reset; on failure Header becomes empty, so later
            // queries find no headers.
            Header = new String(headerB, 0, _iHeaderLen, BBUtils.C_UTF8);
        }
        catch (Exception e)
        {
            Header = BBUtils.C_EMPTY_STRING;
        }

    }
    public void FinalizeContent()
    {
        try
        {
            if (_iContentLen > 0)
            {
                Content = new String(contentB, 0, _iContentLen, BBUtils.C_UTF8);
            }
            else
            {
                Content = BBUtils.C_EMPTY_STRING;
            }
        }
        catch (Exception e)
        {
            Content = BBUtils.C_EMPTY_STRING;
        }
    }
    

    // Parse header string to get response code.  If it is invalid, return
    //   0.
    public int getResponseCode()
    {
        int iret = 0;
        int ix;
        
        int len = Header.length();
        if (    Header.startsWith(BBUtils.C_HTTP_1_DOT_1)
            || Header.startsWith(BBUtils.C_HTTP_1_DOT_0))
        {
            // Index 9 is the first char after "HTTP/1.x ": "HTTP/1.1 404 Not Found" gives 404, and
            // a non-digit there gives 0.
            ix = 9;
            while (ix < len
                && (Header.charAt(ix) >= '0' && Header.charAt(ix) <= '9'))
            {
                iret *= 10;
                iret += Header.charAt(ix) - '0';
                ++ix;
            }
        }
        return iret;
    }
        
    /**
     * Finds the first occurrence of the name (case-sensitive), skips spaces, then reads decimal
     * digits: "Content-Length: 512\r\n" gives 512. A missing name or no digits gives 0.
     */
    private int getHeaderLongValue(String sHeaderName)
    {
        int iValue = 0;
        int ixStart = Header.indexOf(sHeaderName);
        
        if (ixStart >= 0)
        {
            ixStart += sHeaderName.length();
            while (ixStart < Header.length() && Header.charAt(ixStart) == ' ')
            {
                ++ixStart;
            }
            
            if (ixStart < Header.length())
            {
                char c = Header.charAt(ixStart);
                while (ixStart < Header.length()
                       && Character.isDigit(c))
                {
                    iValue *= 10;
                    iValue += Character.digit(c,10);
                    ++ixStart;
                    if (ixStart < Header.length())
                    {
                        c = Header.charAt(ixStart);
                    }
                }
            }
        }
        
        return iValue;
    }
    
    /**
     * Returns the text after the name and any spaces, up to the end of that line, or an empty
     * string when the name is missing.
     */
    private String getHeaderStringValue(String sHeaderName)
    {
        StringBuilder sb = new StringBuilder();
        char c;
        int ixStart = Header.indexOf(sHeaderName);
        
        if (ixStart >= 0)
        {
            ixStart += sHeaderName.length();
            while (ixStart < Header.length() && Header.charAt(ixStart) == ' ')
            {
                ++ixStart;
            }
            
            if (ixStart < Header.length())
            {
                while (ixStart < Header.length())
                {
                    c = Header.charAt(ixStart);
                    if (c == '\r' || c == '\n')
                    {
                        break;
                    }
                    sb.append(c);
                    ++ixStart;
                }
            }
        }
        
        return sb.toString();
    }
    
    public int GetContentLength()
    {
        return getHeaderLongValue(C_CONTENT_LENGTH_COLON);
    }
    
    public boolean TransferEncodingChunked()
    {    
        if (!bCheckedChunked)
        {
            // Computed once and cached until Reset; the value must be exactly "chunked", so
            // "Chunked" or "gzip, chunked" give false.
            bIsChunked =
                getHeaderStringValue(C_TRANSFER_ENCODING).equals(C_CHUNKED);
                
            bCheckedChunked = true;
        }
        
        return bIsChunked;
    }
}
