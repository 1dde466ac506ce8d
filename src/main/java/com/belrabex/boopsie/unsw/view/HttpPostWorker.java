/*
 * Uploads one photo through HttpWorker's thread. A go overload stores the file or descriptor and
 * the form fields, then the base go wakes the thread. makeRequest reads the whole photo into
 * memory, builds the multipart body, posts its total length, and wraps it so that bytes are
 * counted while it is written. execute sends the request, and the wrapped writeTo reports the
 * percent sent.
 */
package com.belrabex.boopsie.unsw.view;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Posts one photo on its own thread as multipart form data (uid, pin, kind and the photo, sent
 * with its Content-Length). Reports the size to send and the percent sent, then the reply body,
 * or the exception, on the main thread.
 */
public class HttpPostWorker extends HttpWorker
{
	/**
	 * Used both for reading the photo and for slicing writes, so progress is checked at least
	 * every 4096 bytes.
	 */
	private static final int CN_CHUNK = 4096;
	private File mFile;
	private FileDescriptor mFd;
	private String mUid;
	private String mPin;
	private String mKind;

	public HttpPostWorker(ProgressCallback callback)
	{
		super(callback);
	}

	public synchronized void go(String url, File file, String uid, String pin, String kind)
	{
		// Only one source is expected per worker; when both are set, makeRequest uses mFile.
		mFile = file;
		go(url, uid, pin, kind);
	}

	public synchronized void go(String url, FileDescriptor fd, String uid, String pin, String kind)
	{
		mFd = fd;
		go(url, uid, pin, kind);
	}

	private void go(String url, String uid, String pin, String kind)
	{
		mUid = uid;
		mPin = pin;
		mKind = kind;
		go(url);
	}

	@Override
	HttpRequestBase makeRequest(String sUrl) throws IOException
	{
		HttpPost request = new HttpPost(sUrl);
		InputStream in = mFile != null ? new FileInputStream(mFile) : new FileInputStream(mFd);
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		byte[] buf = new byte[CN_CHUNK];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			photo.write(buf, 0, n);
		}
		in.close();
		MultipartEntityBuilder mb = MultipartEntityBuilder.create();
		mb.addTextBody("uid", mUid);
		mb.addTextBody("pin", mPin);
		mb.addTextBody("kind", mKind);
		// The whole photo is held in memory so that the entity's content length is known up front;
		// that length covers the full multipart body, boundaries and text fields included.
		mb.addBinaryBody("photo", photo.toByteArray(), ContentType.create("image/jpeg"), "photo.jpg");
		final HttpEntity entity = mb.build();
		final long lTotal = entity.getContentLength();
		// Posted through the same handler before any percent report, so the callback receives it
		// first.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				mCallback.setMaxVirtualProgress(lTotal);
			}
		});
		request.setEntity(new HttpEntityWrapper(entity)
		{
			@Override
			public void writeTo(OutputStream out) throws IOException
			{
				entity.writeTo(new FilterOutputStream(out)
				{
					private long lSent;
					private int iPercent;

					@Override
					public void write(byte[] b, int off, int len) throws IOException
					{
						// A large single write is split up to give several reports. For example,
						// with lTotal 200000, the first 4096 bytes give 409600/200000 = 2, so
						// report(2) is sent; a report goes out only when the whole percent rises.
						for (int i = 0; i < len; i += CN_CHUNK)
						{
							int nChunk = Math.min(CN_CHUNK, len - i);
							out.write(b, off + i, nChunk);
							lSent += nChunk;
							if ((int) (lSent * 100 / lTotal) > iPercent)
							{
								iPercent = (int) (lSent * 100 / lTotal);
								report(iPercent);
							}
						}
					}
				});
			}
		});
		return request;
	}

	/**
	 * Sends the photo, its progress reported in percent as it goes, and gives the reply's body.
	 */
	@Override
	String execute(HttpRequestBase request) throws IOException
	{
		// Unlike the base execute, this reports no steps 1 to 3; progress comes from writeTo while
		// the request is sent, and the reply is read as UTF-8.
		HttpResponse response = new DefaultHttpClient().execute(request);
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
