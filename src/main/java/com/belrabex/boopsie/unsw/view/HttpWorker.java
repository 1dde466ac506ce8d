package com.belrabex.boopsie.unsw.view;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Fetches one URL on its own thread. Reports step 1 (request sent), 2 (reply received) and
 * 3 (body read), then the body, or the exception, on the main thread.
 */
public class HttpWorker extends Thread
{
	/**
	 * Package-visible so that subclasses can report through it.
	 */
	final ProgressCallback mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mUrl;
	private HttpRequestBase mRequest;
	/**
	 * Volatile, because posted runnables read it on the main thread while cancel sets it under the
	 * lock.
	 */
	private volatile boolean mCancelled;

	public HttpWorker(ProgressCallback callback)
	{
		mCallback = callback;
	}

	/**
	 * A worker runs one URL: run reads mUrl once and then ends, so a later go is ignored. Calling
	 * go before or after start both work.
	 */
	public synchronized void go(String url)
	{
		mUrl = url;
		notifyAll();
	}

	public synchronized void cancel()
	{
		mCancelled = true;
		if (mRequest != null)
		{
			mRequest.abort();
		}
		notifyAll();
	}

	@Override
	public void run()
	{
		try
		{
			String sUrl;
			synchronized (this)
			{
				// When cancelled before any go, sUrl is null, and whatever fails next is dropped
				// by post as cancelled.
				while (mUrl == null && !mCancelled)
				{
					wait();
				}
				sUrl = mUrl;
			}
			// Built outside the lock, so cancel is not held up while a post reads its file.
			HttpRequestBase request = makeRequest(sUrl);
			synchronized (this)
			{
				// A cancel made while building is caught here. Once mRequest is set, cancel aborts
				// the running request instead.
				if (mCancelled)
				{
					return;
				}
				mRequest = request;
			}
			final String body = execute(request);
			post(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback.setReturnValue(body);
				}
			});
		} catch (final Exception e)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback.networkException(e);
				}
			});
		}
	}

	/**
	 * The GET of the URL, with the B-PIN header when MofiHandler asks, and its Host header when the
	 * URL is the app server's.
	 */
	HttpRequestBase makeRequest(String sUrl) throws IOException
	{
		HttpGet request = new HttpGet(sUrl);
		if (mCallback instanceof MofiHandler)
		{
			((MofiHandler) mCallback).AppendBPIN(request);
			// The host must equal the server URL exactly.
			if (((MofiHandler) mCallback).getSocketServerUrl().equals(request.getURI().getHost()))
			{
				((MofiHandler) mCallback).AppendHostHeader(request);
			}
		}
		return request;
	}

	/**
	 * Sends the request and gives the reply's body, reporting the steps.
	 */
	String execute(HttpRequestBase request) throws IOException
	{
		report(1);
		HttpResponse response = new DefaultHttpClient().execute(request);
		report(2);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		report(3);
		return body;
	}

	void report(final int istate)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				mCallback.setProgressState(istate);
			}
		});
	}

	/**
	 * Runs r on the main thread, unless the worker is cancelled by then.
	 */
	void post(final Runnable r)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Checked when the runnable runs, so results already queued before cancel are
				// dropped too.
				if (!mCancelled)
				{
					r.run();
				}
			}
		});
	}
}
