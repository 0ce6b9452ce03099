/*
 * Runs one HTTP request on a background thread that the caller drives by polling. The caller sets
 * the request, calls getContentSize until it returns something other than State_Doing, then calls
 * download and polls getReceiveSize and getContent until the body arrives; close stops the thread.
 * Jobs pass to the worker through type (1 size, 2 body, 3 close) with wait and notify on this
 * object. Results come back through the volatile contentSize, receiveSize and content fields. The
 * nested Downloader does the blocking work: it builds the URL or POST body, connects, checks the
 * status and length, and then reads exactly that many bytes.
 */
package adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public final class AdaDownloader implements Runnable
{
	/**
	 * Negative sentinels, so any value of 0 or more is a real byte count.
	 */
	public static final int State_Unknown = -3;
	public static final int State_Error = -1;
	public static final int State_Doing = -2;
	
	private Downloader downloader;
	private Thread thread;
	private boolean running;

	/**
	 * Null until a download completes, and null again after a failed one.
	 */
	private volatile byte[] content;
	
	private volatile int contentSize  = State_Unknown;
	private volatile int receiveSize = State_Unknown;
	/**
	 * Job code shared with the worker: 0 idle, 1 fetch the size, 2 download; any other value stops
	 * the thread.
	 */
	private int type;

	public static Proxy detectProxy ()
	{
		Proxy proxy = null;
		// Uses the context held by AdaResource. A proxy is used only on an available mobile
		// connection when http.proxyHost is set.
		ConnectivityManager cm = (ConnectivityManager)AdaResource.context.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo ();
		if (ni != null && ni.isAvailable () && ni.getType () == ConnectivityManager.TYPE_MOBILE)
		{
			String proxyHost = System.getProperty ("http.proxyHost");
			if (proxyHost != null && proxyHost.length () > 0)
			{
				// Expects http.proxyPort to be set alongside http.proxyHost; parseInt throws on a
				// missing value.
				int port = Integer.parseInt (System.getProperty ("http.proxyPort"));
				proxy = new Proxy (Proxy.Type.HTTP, new InetSocketAddress (proxyHost, port));
			}
		}
		return proxy;
	}

	public static void httpNotify (String httpURL)
	{
		HttpURLConnection.setFollowRedirects (true);
		// Sends the request on the calling thread and discards the reply, blocking for up to the
		// connect and read timeouts.
		Downloader notifier = new Downloader (httpURL);
		notifier.getContentSize ();
		notifier.cancel ();
	}

	public AdaDownloader (String httpURL)
	{
		System.out.println ("Create connect httpURL=" + httpURL);
		
		running = true;
		
		HttpURLConnection.setFollowRedirects (true);
		downloader = new Downloader (httpURL);
		// The worker starts with type 0, so it waits until getContentSize or download sets a job.
		thread = new Thread (this);
		thread.start ();
	}

	public void setRequest (String args, boolean post)
	{
		System.out.println ("args=" + args + " post=" + post);
		downloader.setRequest (args, post);
	}

	public void setRequest (String args, byte[] data)
	{
		downloader.setRequest (args, data);
	}

	public void close ()
	{
		// Code 3 reaches the default branch in run, which cancels the connection and ends the
		// loop. interrupt wakes a waiting worker, and join blocks until the thread exits.
		type = 3;
		running = false;
		
		try
		{
			thread.interrupt ();
			thread.join ();
		}
		catch (Exception ex)
		{
		}
	}

	public int getContentSize ()
	{
		// Starts the size request only once. Later calls return State_Doing until the worker
		// stores the length or State_Error.
		if (contentSize == State_Unknown)
		{
			type = 1;
			contentSize = State_Doing;
			
			synchronized (this)
			{
				notify ();
			}
		}
		return contentSize;
	}

	public void download ()
	{
		// Ignored while a body is already being fetched. Downloader.download reads from the
		// connection that getContentSize opened.
		if (receiveSize != State_Doing)
		{
			type = 2;
			content = null;
			receiveSize = State_Doing;
			
			synchronized (this)
			{
				notify ();
			}
		}
	}

	public int getReceiveSize ()
	{
		// Replaces the State_Doing mark with the live count, so after this call download is no
		// longer blocked by its guard.
		receiveSize = downloader.getReceiveSize ();
		return receiveSize;
	}

	public byte[] getContent ()
	{
		return content;
	}

	public void run ()
	{
		while (running)
		{
            synchronized (this)
            {
                try
                {
                    // A job asked for before this thread got here (the size asked in the tick
                    // that opened the download) runs at once: its notify came before any wait.
                    if (type == 0)
                    {
                        wait ();
                    }
                }
                catch (Exception ex)
                {
                }
            }

			// type is reset before the blocking call, so the next loop pass waits for a new job.
			switch (type)
			{
    			case 1:
    				type = 0;
    				contentSize = downloader.getContentSize ();
    				break;
    				
    			case 2:
    				type = 0;
    				content = downloader.download ();
    				break;
    				
    			default:
    				downloader.cancel ();
    				running = false;
    				break;
			}
		}
	}

	private static class Downloader
	{
		private String httpURL;
		private boolean post;
		private String args;
		private byte[] data;

		private Proxy proxy;
		private HttpURLConnection connection;
		private InputStream is;

		private volatile int contentSize, receiveSize;
		
		public Downloader (String httpURL)
		{
			this.httpURL = httpURL;
			proxy = detectProxy ();
		}
		
		public void setRequest (String args, boolean post)
		{
			this.args = args;
			this.post = post;
		}

		public void setRequest (String args, byte[] data)
		{
			this.args = args;
			this.data = data;
			post = true;
		}

		public int getContentSize ()
		{
			// Plain-argument POST sends args in the body; otherwise they go into the query string.
			if ((!post || data != null) && args != null)
			{
				if (httpURL.lastIndexOf ("?") == -1)
				{
					httpURL += "?" + args;
				}
				else
				{
					httpURL += "&" + args;
				}
			}
			
			try
			{
				if (proxy != null)
				{
					connection = (HttpURLConnection)new URL (httpURL).openConnection (proxy);
				}
				else
				{
					connection = (HttpURLConnection)new URL (httpURL).openConnection ();
				}
				connection.setRequestProperty ("ContentType", "multipart/form-data");
				connection.setRequestProperty ("Accept-Encoding", "identity");
				connection.setConnectTimeout (10000);
				connection.setReadTimeout (10000);
				connection.setUseCaches (false);
				connection.setDoInput (true);
				if (post && (args != null || data != null))
				{
					// Args are sent as UTF-8 unless a byte body was given through the data
					// overload; in that case the args went into the query string above.
					data = (data == null) ? args.getBytes ("utf-8") : data;
					connection.setRequestMethod ("POST");
					connection.setDoOutput (true);
					connection.setRequestProperty ("Content-Length", String.valueOf (data.length));					
					connection.connect ();
					OutputStream os = connection.getOutputStream ();
					os.write (data);
					os.close ();
				}
				else
				{
					connection.setRequestMethod ("GET");
					connection.connect ();
				}

                int responseCode = connection.getResponseCode ();
                System.out.println ("responseCode=" + responseCode);
                
				// A status other than 200, or a missing Content-Length (-1), becomes an exception,
				// so the catch disconnects and State_Error is returned.
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					throw new RuntimeException ();
				}
				
				contentSize = connection.getContentLength ();
				System.out.println ("contentSize=" + contentSize);
				
				if (contentSize == -1)
				{
					throw new RuntimeException ();					
				}				
				
				return contentSize;
			}
			catch (Exception ex)
			{
				if (connection != null)
				{
					connection.disconnect ();
				}
			}

			return State_Error;
		}
		
		public byte[] download ()
		{
			try
			{
				is = connection.getInputStream ();
				
				receiveSize = 0;
				byte[] buffer = new byte[8192];
				// The initial capacity is at most 8192, whatever contentSize is.
				ByteArrayOutputStream content = new ByteArrayOutputStream (Math.min (contentSize, buffer.length));
				
				while (receiveSize < contentSize)
				{
					// Never reads past contentSize. An early end of stream throws, so download returns
					// null.
					int read = is.read (buffer, 0, Math.min (buffer.length, contentSize - receiveSize));
					if (read >= 0)
					{
						content.write (buffer, 0, read);
						receiveSize += read;
					}
					else
					{
						throw new RuntimeException ();
					}
				}
				return content.toByteArray ();
			}
			catch (Exception ex)
			{
				if (connection != null)
				{
					connection.disconnect ();
				}
			}
			finally
			{
				// Runs on both the success and the failure path, so the stream is closed and
				// cleared either way.
				if (is != null)
				{
					try
					{
						is.close ();
					}
					catch (Exception ex)
					{
					}
					is = null;
				}
			}
			
			return null;
		}
		
		public int getReceiveSize ()
		{
			return receiveSize;
		}
			
		/**
		 * Disconnects and closes any open stream; httpNotify and the worker's stop branch call it.
		 */
		public void cancel ()
		{
			if (connection != null)
			{
				connection.disconnect ();
			}
			if (is != null)
			{
				try
				{
					is.close ();
				}
				catch (Exception ex)
				{
				}
				is = null;
			}
		}
	}
}
