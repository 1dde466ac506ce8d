/*
 * Feeds raw HTTP reply text straight to BPSocket.readResponse and checks the status code and body
 * it parses. No network or Android runtime is involved.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ReplyParsingTest
{
	static BPResponse read(String reply) throws IOException
	{
		BPResponse resp = new BPResponse();
		BPSocket.readResponse(new ByteArrayInputStream(reply.getBytes("UTF-8")), resp);
		return resp;
	}

	@Test
	public void readsALengthAChunkedOrAClosedReply() throws IOException
	{
		// A Content-Length of 11 covers exactly "title", the tab and "Books", so the trailing
		// "EXTRA" must stay unread.
		BPResponse resp = read("HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\ntitle\tBooksEXTRA");
		assertEquals(200, resp.getResponseCode());
		assertEquals("title\tBooks", resp.Content);
		// Chunk sizes are hex. 6 covers "title" plus the tab. b (11) covers the 10 characters of
		// the second chunk, because é takes two bytes in UTF-8. The "; ext" extension after a size
		// must be skipped.
		resp = read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\ntitle\t\r\nb; ext\r\nCaf\u00e9 Hours\r\n0\r\n\r\n");
		assertEquals("title\tCaf\u00e9 Hours", resp.Content);
		// With neither header, the body runs to the end of the stream.
		assertEquals("row\tA", read("HTTP/1.0 200 OK\r\n\r\nrow\tA").Content);
	}

	@Test
	public void aTruncatedReplyThrows()
	{
		// Each reply stops early: inside a header, after 5 of 20 body bytes, and after 5 of a 0x10
		// (16) byte chunk. Each must raise exactly EOFException, not some other IOException.
		String[] truncated = { "HTTP/1.1 200 OK\r\nContent-Len", "HTTP/1.1 200 OK\r\nContent-Length: 20\r\n\r\ntitle",
				"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\ntitle" };
		for (String reply : truncated)
		{
			try
			{
				read(reply);
				fail(reply);
			} catch (IOException e)
			{
				assertEquals(EOFException.class, e.getClass());
			}
		}
	}
}
