package com.belrabex.boopsie.unsw.view;

import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * The connection to the app's server. A thread that sends the queued requests one at a time as
 * HTTP/1.1 GETs (kept open in Socket mode, one connection each in Http mode) and hands each reply
 * to the screen on its UI thread.
 *
 * A reply's body is lines split at '\n', the fields of a line split at '\t'; the first field names
 * the line. A reply with a title line is a page and replaces the list; any other reply only
 * applies its directives.
 * <pre>
 * title      text                          the page's title
 * row        label action lat,lon ...      one row of the list, its columns
 * menu       context button alternate processing next text action extra1 extra2 extra3
 *                                          one menu entry (DynMenuList); the first Click entry is
 *                                          the page's click entry
 * hint       row #rrggbb                   the back colour of a row (0 is the first)
 * item, screen, navbar, separator, toolbar decor of the cells, the table, the title bar, the
 *                                          separator and the toolbar (parenthesised attributes)
 * misc       text                          miscellaneous settings for the list
 * refresh    ms                            refresh the page every ms
 * refreshmiles miles seconds               refresh the page on moving miles
 * nogps                                    the page does not use the position
 * center     lat,lon                       the search centre; centerlabel text, its label
 * status     text                          a status message to show
 * submit                                   search on Enter, not after each pause in typing
 * listmode   R | S                         refresh the page on resume (S: with the typed text)
 * bsid       id                            the id that links carry
 * skipempty, fixedfont, suppress column, cookie value, multibyte 1 | 0
 * </pre>
 */
public class BPSocket extends Thread
{
	/**
	 * Socket mode always uses port 80; Http mode takes the port from its URL.
	 */
	private static final int CN_PORT = 80;
	private static final int CN_CONNECT_TIMEOUT = 10000;
	private static final int CN_MIN_READ_TIMEOUT = 15000;
	private final MofiHandler _midlet;
	private final String mGuid;
	private final Vector<BPTask> mTasks = new Vector<BPTask>();
	/**
	 * volatile because stopThread sets it from another thread while run reads it.
	 */
	private volatile boolean bRunning = true;
	private Socket mSocket;
	private InputStream mIn;
	private OutputStream mOut;

	public BPSocket(MofiHandler midlet, String guid)
	{
		_midlet = midlet;
		mGuid = guid;
	}

	public void addHttpTask(int type, String path, String content)
	{
		synchronized (mTasks)
		{
			mTasks.addElement(new BPTask(BPTask.TASK_HTTPTASK, new BPHttpTask(type, path, content)));
			// Wakes the worker that waits in run.
			mTasks.notifyAll();
		}
	}

	public void stopThread()
	{
		bRunning = false;
		// Closing the socket ends a read in progress; the notify wakes a worker waiting for tasks.
		close();
		synchronized (mTasks)
		{
			mTasks.notifyAll();
		}
	}

	@Override
	public void run()
	{
		// Connects early, which also starts the first search. If this fails, mSocket stays null
		// and the next task tries again.
		connect();
		while (bRunning)
		{
			BPTask task;
			synchronized (mTasks)
			{
				// A loop, not an if: after a wake-up, the queue may still be empty.
				while (bRunning && mTasks.isEmpty())
				{
					try
					{
						mTasks.wait();
					} catch (InterruptedException e)
					{
						return;
					}
				}
				if (!bRunning)
				{
					break;
				}
				// Tasks run in the order they are queued, one at a time.
				task = mTasks.remove(0);
			}
			// A task taken when no connection can be made is dropped, not kept for later.
			if (mSocket == null && !connect())
			{
				continue;
			}
			// addHttpTask is the only thing that queues tasks, so oData is always a BPHttpTask.
			BPHttpTask http = (BPHttpTask) task.oData;
			_midlet.StartClientProgress();
			try
			{
				long tStart = System.currentTimeMillis();
				// The read timeout is at least 15 s, or ten times the average time given to
				// addDiff when that is longer: an average of 2000 ms gives 20000 ms.
				mSocket.setSoTimeout((int) Math.max(CN_MIN_READ_TIMEOUT, 10 * _midlet.getDiffAverage()));
				mOut.write(makeRequest(http).getBytes(BBUtils.C_UTF8));
				mOut.flush();
				BPResponse resp = new BPResponse();
				readResponse(mIn, resp);
				// Only replies read in full count towards the average.
				_midlet.addDiff(System.currentTimeMillis() - tStart);
				// Http mode uses one connection per request, so the next task reconnects.
				if (_midlet.UseHttp())
				{
					close();
				}
				// Checked after the read. A non-200 reply goes through the catch, so a kept-open
				// connection is closed too.
				if (resp.getResponseCode() != 200)
				{
					throw new IOException("HTTP " + resp.getResponseCode());
				}
				final String sBody = resp.Content;
				// showReply changes the screen, so it runs on the UI thread.
				_midlet.mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showReply(sBody);
					}
				});
			} catch (IOException ioe)
			{
				// The socket is dropped so that the next task reconnects.
				close();
				// Errors caused by stopThread closing the socket are not reported.
				if (bRunning)
				{
					_midlet.socketException(ioe);
				}
			} finally
			{
				// Every StartClientProgress gets its stop, even on failure.
				_midlet.StopClientProgress();
			}
		}
		close();
	}

	private boolean connect()
	{
		try
		{
			String sHost = _midlet.getSocketServerUrl();
			int iPort = CN_PORT;
			if (_midlet.UseHttp())
			{
				URL url = new URL(_midlet.getHttpServerUrl());
				sHost = url.getHost();
				iPort = url.getPort();
			}
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(sHost, iPort), CN_CONNECT_TIMEOUT);
			// bMultiByteRead is read only when connecting, so a change takes effect with the next
			// connection.
			mIn = _midlet.gVars.bMultiByteRead ? new BufferedInputStream(socket.getInputStream()) : socket.getInputStream();
			mOut = socket.getOutputStream();
			// Set last, so mSocket is non-null only once its streams are set.
			mSocket = socket;
		} catch (IOException e)
		{
			if (bRunning)
			{
				_midlet.NetworkUnavailable();
			}
			return false;
		}
		// Only the first successful connect starts the first search.
		if (!_midlet.g_bFirstSearchLaunched)
		{
			_midlet.g_bFirstSearchLaunched = true;
			_midlet.mHandler.sendMessage(_midlet.mHandler.obtainMessage(MofiHandler.MSG_FIRST_SEARCH));
		}
		return true;
	}

	private void close()
	{
		// Cleared before closing, so run sees no socket even if close throws.
		Socket socket = mSocket;
		mSocket = null;
		if (socket != null)
		{
			try
			{
				socket.close();
			} catch (IOException e)
			{
			}
		}
	}

	private String makeRequest(BPHttpTask http)
	{
		StringBuffer sb = new StringBuffer();
		// A non-empty body makes the request a POST; Header goes in as the request target.
		sb.append(http.Content.length() > 0 ? "POST " : "GET ");
		sb.append(http.Header);
		sb.append(" HTTP/1.1\r\n");
		_midlet.AppendHostHeader(sb);
		_midlet.AppendBPIN(sb);
		sb.append("User-Agent: ").append(_midlet.getProperty(BBUtils.C_UAOS)).append(BBUtils.C_CRLF);
		sb.append("UA-Pixels: ").append(_midlet.getProperty(BBUtils.C_UAPIXELS)).append(BBUtils.C_CRLF);
		sb.append("B-GPS: ").append(_midlet.getProperty(BBUtils.C_LATLON)).append(BBUtils.C_CRLF);
		sb.append("B-UID: ").append(mGuid).append(BBUtils.C_CRLF);
		if (_midlet._cookie != null)
		{
			sb.append("Cookie: ").append(_midlet._cookie).append(BBUtils.C_CRLF);
		}
		sb.append(_midlet.UseHttp() ? "Connection: close\r\n" : "Connection: keep-alive\r\n");
		if (http.Content.length() > 0)
		{
			// Counts bytes in the platform charset (UTF-8 on Android), not chars: "é" counts 2.
			sb.append("Content-Length: ").append(http.Content.getBytes().length).append(BBUtils.C_CRLF);
		}
		// The blank line ends the header.
		sb.append(BBUtils.C_CRLF);
		sb.append(http.Content);
		return sb.toString();
	}

	/**
	 * Reads one HTTP reply into resp: the header up to the blank line, then the body by its
	 * Content-Length, in chunks, or up to the end of the stream when it gives neither. A stream
	 * that ends before the reply does throws EOFException.
	 */
	static void readResponse(InputStream in, BPResponse resp) throws IOException
	{
		// iMatched counts how much of "\r\n\r\n" the last bytes match. A stray '\r' restarts the
		// count at 1, so "\r\r\n\r\n" still ends the header.
		int iMatched = 0;
		while (iMatched < 4)
		{
			int b = readByte(in);
			resp.AddToHeader((byte) b);
			iMatched = (b == (iMatched % 2 == 0 ? '\r' : '\n')) ? iMatched + 1 : (b == '\r' ? 1 : 0);
		}
		resp.FinalizeHeader();
		resp.bCheckingForHeader = false;
		if (resp.TransferEncodingChunked())
		{
			int iChunk;
			// Each chunk is a size line followed by that many bytes; a size of 0 ends the body.
			while ((iChunk = readChunkSize(in)) > 0)
			{
				for (int i = 0; i < iChunk; i++)
				{
					resp.AddToContent((byte) readByte(in));
				}
				// The line break that ends each chunk's data.
				readChunkSize(in);
			}
			// The empty line after the last chunk, so a kept-open stream starts the next reply
			// clean; trailer lines are not expected.
			readChunkSize(in);
		} else if (resp.Header.indexOf("Content-Length:") != -1)
		{
			// For example, "Content-Length: 42" reads exactly 42 bytes and leaves the stream at
			// the next reply.
			resp.iContentLength = resp.GetContentLength();
			for (int i = 0; i < resp.iContentLength; i++)
			{
				resp.AddToContent((byte) readByte(in));
			}
		} else
		{
			// With neither, the body runs until the server closes the connection.
			int b;
			while ((b = in.read()) != -1)
			{
				resp.AddToContent((byte) b);
			}
		}
		resp.FinalizeContent();
	}

	private static int readByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b == -1)
		{
			throw new EOFException("truncated reply");
		}
		return b;
	}

	/**
	 * Reads a line and gives the hex number it starts with (0 for an empty line).
	 */
	private static int readChunkSize(InputStream in) throws IOException
	{
		int iSize = 0;
		boolean bDigits = true;
		int b;
		// Stops at '\n'; the '\r' and any ";ext" after the digits are ignored, so "1a;x\r\n" gives
		// 26.
		while ((b = readByte(in)) != '\n')
		{
			int d = Character.digit(b, 16);
			if (bDigits && d != -1)
			{
				iSize = iSize * 16 + d;
			} else
			{
				bDigits = false;
			}
		}
		return iSize;
	}

	void showReply(String sBody)
	{
		String sTitle = null;
		StringBuilder sbContent = new StringBuilder();
		StringBuilder sbHints = new StringBuilder();
		Vector<DynMenuList> vMenu = new Vector<DynMenuList>();
		Vector<String[]> vHints = new Vector<String[]>();
		int iRows = 0;
		int ixClick = -1;
		String sItem = "", sScreen = "", sNavbar = "", sSeparator = "", sToolbar = "", sMisc = "";
		int iRefresh = 0;
		String[] arRefreshMiles = null;
		int iListMode = MofiHandler.ListModeNone;
		boolean bSubmit = false, bSkipEmpty = false, bFixedFont = false;
		int ixSuppress = -1;
		// A '\r' left from "\r\n" is removed line by line below.
		String[] arLines = split(sBody, '\n');
		for (int i = 0; i < arLines.length; i++)
		{
			String[] f = split(arLines[i].replace("\r", ""), '\t');
			String sKey = f[0];
			String sValue = f.length > 1 ? f[1] : "";
			if (sKey.equals("title"))
			{
				sTitle = sValue;
			} else if (sKey.equals("row"))
			{
				// Rows are joined by '\n' without their "row\t" prefix, so "row\tA\tB" adds
				// "A\tB".
				if (iRows++ > 0)
				{
					sbContent.append('\n');
				}
				sbContent.append(arLines[i].replace("\r", "").substring(4));
			} else if (sKey.equals("menu") && f.length >= 11)
			{
				// Only the first Click entry counts; ixClick is its index in dml.
				if (ixClick == -1 && f[2].equals("Click"))
				{
					ixClick = vMenu.size();
				}
				vMenu.addElement(new DynMenuList(f[1].charAt(0), f[2], f[3], charOf(f[4]), charOf(f[5]), f[6], f[7], f[8], f[9], f[10]));
			} else if (sKey.equals("hint") && f.length >= 3)
			{
				vHints.addElement(f);
				// Dropping "hint\t" leaves the hints, one per line, for incrementalSearch as text.
				sbHints.append(arLines[i].substring(5)).append('\n');
			} else if (sKey.equals("item"))
			{
				sItem = sValue;
			} else if (sKey.equals("screen"))
			{
				sScreen = sValue;
			} else if (sKey.equals("navbar"))
			{
				sNavbar = sValue;
			} else if (sKey.equals("separator"))
			{
				sSeparator = sValue;
			} else if (sKey.equals("toolbar"))
			{
				sToolbar = sValue;
			} else if (sKey.equals("misc"))
			{
				sMisc = sValue;
			} else if (sKey.equals("refresh"))
			{
				// No number gives 0, which means no timed refresh.
				iRefresh = parseInt(sValue);
			} else if (sKey.equals("refreshmiles") && f.length >= 3)
			{
				arRefreshMiles = f;
			} else if (sKey.equals("nogps"))
			{
				_midlet.NotifyClientDoNoteUseGPS();
			} else if (sKey.equals("center"))
			{
				_midlet._searchCenter = sValue;
			} else if (sKey.equals("centerlabel"))
			{
				_midlet._searchCenterLabel = sValue;
			} else if (sKey.equals("status"))
			{
				_midlet.setStatus(sValue);
			} else if (sKey.equals("submit"))
			{
				bSubmit = true;
			} else if (sKey.equals("listmode"))
			{
				iListMode = sValue.equals("S") ? MofiHandler.ListModeRefreshS : MofiHandler.ListModeRefreshR;
			} else if (sKey.equals("bsid"))
			{
				_midlet._BSID = sValue;
			} else if (sKey.equals("skipempty"))
			{
				bSkipEmpty = true;
			} else if (sKey.equals("fixedfont"))
			{
				bFixedFont = true;
			} else if (sKey.equals("suppress"))
			{
				ixSuppress = parseInt(sValue);
			} else if (sKey.equals("cookie"))
			{
				_midlet._cookie = sValue;
			} else if (sKey.equals("multibyte"))
			{
				_midlet.setMultiByteRead(sValue.equals("1"));
			}
		}
		// A reply without a title is directives only. nogps, center, centerlabel, status, bsid,
		// cookie and multibyte have already taken effect; the list, hints, menu, modes and refresh
		// stay as they were.
		if (sTitle == null)
		{
			return;
		}
		// Indexed by row, with 0 the first. Rows without a hint stay null, and a hint naming a row
		// past the last is dropped.
		RowHints[] arHints = new RowHints[iRows];
		for (int i = 0; i < vHints.size(); i++)
		{
			int ix = parseInt(vHints.elementAt(i)[1]);
			if (ix >= 0 && ix < iRows)
			{
				arHints[ix] = new RowHints(true, Color.parseColor(vHints.elementAt(i)[2]));
			}
		}
		_midlet.rowHints = arHints;
		_midlet._ListMode = iListMode;
		_midlet._bSubmit = bSubmit;
		_midlet._bSkipEmptyLinks = bSkipEmpty;
		_midlet._bFixedFont = bFixedFont;
		_midlet._ixSuppressAccessoryColumn = ixSuppress;
		// Before the screen is ready, the period is only kept. A timed refresh wins over a
		// distance one, and a page with neither cancels any running refresh.
		if (iRefresh > 0 && !_midlet.mReady)
		{
			_midlet._iRefreshSaved = iRefresh;
		} else if (iRefresh > 0)
		{
			_midlet.StartRefreshTimerL(iRefresh);
		} else if (arRefreshMiles != null)
		{
			// Miles is a decimal and seconds an integer, as in "refreshmiles\t0.5\t60".
			_midlet.StartRefreshGPSL(Double.parseDouble(arRefreshMiles[1]), parseInt(arRefreshMiles[2]));
		} else
		{
			_midlet.CancelRefresh();
		}
		DynMenuList[] dml = new DynMenuList[vMenu.size()];
		vMenu.copyInto(dml);
		_midlet.incrementalSearch(ixClick, dml, sbContent.toString(), sbHints.toString(), new CTitleHistory(sTitle), sItem,
				sScreen, sNavbar, sMisc, sSeparator, sToolbar);
	}

	private static char charOf(String s)
	{
		// An empty field gives char 0.
		return s.length() > 0 ? s.charAt(0) : 0;
	}

	/**
	 * Splits at each ch, keeping empty fields: "a&&b" gives "a", "", "b".
	 */
	public static String[] split(String s, char ch)
	{
		Vector<String> v = new Vector<String>();
		int ixStart = 0;
		int ix;
		while ((ix = s.indexOf(ch, ixStart)) != -1)
		{
			v.addElement(s.substring(ixStart, ix));
			ixStart = ix + 1;
		}
		// There is always at least one field, so f[0] exists even for an empty line.
		v.addElement(s.substring(ixStart));
		String[] ar = new String[v.size()];
		v.copyInto(ar);
		return ar;
	}

	/**
	 * Undoes UrlEncode: "+" gives a space and "%xx" the char of that byte, which Utf8Decode then
	 * reads as UTF-8. A "%" without two hex digits stays as it is.
	 */
	public static String URLdecode(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if (ch == '+')
			{
				sb.append(' ');
			} else if (ch == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1
					&& Character.digit(s.charAt(i + 2), 16) != -1)
			{
				// Each %xx becomes one char from 0 to 255, so "%C3%A9" gives two chars until
				// Utf8Decode joins them.
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * The number that s starts with (a sign allowed), or 0.
	 */
	public static int parseInt(String s)
	{
		int i = 0;
		int iValue = 0;
		// Only '-' counts as a sign: "+5" gives 0, "12px" gives 12 and "-" gives 0.
		boolean bNegative = s.startsWith("-");
		if (bNegative)
		{
			i = 1;
		}
		while (i < s.length() && Character.isDigit(s.charAt(i)))
		{
			iValue = iValue * 10 + (s.charAt(i) - '0');
			++i;
		}
		return bNegative ? -iValue : iValue;
	}
}
