/*
 * Sends one HTTP request on a background thread and reports the outcome through a result code, a
 * response object and an optional callback. Callers set the URL, method, timeout, headers,
 * parameters, a raw body or files, then call start, which marks the result PENDING and runs
 * _threadFn on a new thread. _threadFn chooses how the data goes out: a query string for GET and
 * HEAD, a form-style body for POST, or a multipart body staged in a temporary file when files are
 * attached. It then configures an HttpURLConnection step by step and stops at the first step that
 * fails. _native_start connects and copies the status, body and headers into response. Each
 * failure and the finished exchange end in _setResult, which stores the result and, when a
 * callback is set, invokes it and then clears the request's fields.
 */
package ubisoft.mobile;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class HTTPRequest
{
	// Local
    String					url;
	/**
	 * GET from every constructor; _threadFn switches it to MULTIPART_POST whenever at least one
	 * file was added.
	 */
	HTTPMethod				method;
	/**
	 * Created lazily by addHeader, so null means no caller headers; adding the same name twice
	 * keeps only the later value.
	 */
	Hashtable<String, String>	header;
	/**
	 * Sent as the query string for GET and HEAD, as the body for POST, or as form parts for
	 * multipart; duplicate names replace earlier values.
	 */
	Hashtable<String, String>	parameter;
	/**
	 * Maps a form field name to a two-element array: index 0 is the filename written into the part
	 * header, index 1 is the local path whose bytes are uploaded.
	 */
	Hashtable<String, String[]> file;
	/**
	 * When non-null, this is sent as the body in place of anything built from parameters.
	 */
	String					body;
	/**
	 * Milliseconds, applied to both the connect and the read timeout.
	 */
	int						timeout;
	HttpURLConnection		urlConnection;

	// Output
	public HTTPResponse	response;
	/**
	 * Written by the worker thread; it stays PENDING from start until a final value is set, so
	 * callers without a callback can poll it.
	 */
	public HTTPResult		result;
	HTTPCallback			callback;

	// Constructor
	public HTTPRequest()
	{
		// Every constructor first resets all optional fields to null, then applies the setters;
		// the defaults are GET and 30 seconds.
		this.url		= null;
		this.header		= null;
		this.parameter	= null;
		this.file		= null;
		this.body		= null;
		this.callback	= null;
		this.setMethod (HTTPMethod.GET);
		this.setTimeOut (30);
	}

	public HTTPRequest (String url)
	{
		this.url		= null;
		this.header		= null;
		this.parameter	= null;
		this.file		= null;
		this.body		= null;
		this.callback	= null;
		this.setURL (url);
		this.setMethod (HTTPMethod.GET);
		this.setTimeOut (30);
	}

	public HTTPRequest (String url, int seconds)
	{
		this.url		= null;
		this.header		= null;
		this.parameter	= null;
		this.file		= null;
		this.body		= null;
		this.callback	= null;
		this.setURL (url);
		this.setMethod (HTTPMethod.GET);
		this.setTimeOut (seconds);
	}

	public HTTPRequest (String url, int seconds, HTTPCallback callback)
	{
		this.url		= null;
		this.header		= null;
		this.parameter	= null;
		this.file		= null;
		this.body		= null;
		this.callback	= null;
		this.setURL (url);
		this.setMethod (HTTPMethod.GET);
		this.setTimeOut (seconds);
		this.setCallback (callback);
	}

	public HTTPRequest (String url, HTTPCallback callback)
	{
		this.url		= null;
		this.header		= null;
		this.parameter	= null;
		this.file		= null;
		this.body		= null;
		this.callback	= null;
		this.setURL (url);
		this.setMethod (HTTPMethod.GET);
		this.setTimeOut (30);
		this.setCallback (callback);
	}

	public HTTPRequest(HTTPCallback callback)
	{
		this.url		= null;
		this.header		= null;
		this.parameter	= null;
		this.file		= null;
		this.body		= null;
		this.callback	= null;
		this.setMethod (HTTPMethod.GET);
		this.setTimeOut (30);
		this.setCallback (callback);
	}

	// Destructor
	protected void finalize()
	{
		// _setResult also calls this directly right after the callback, so afterwards url, method
		// and every collection are null and the object must be reconfigured before another start.
		this.url		= null;
		this.method		= null;
		if (this.header != null)
		{
			this.header.clear();
		}
		this.header		= null;
		if (this.parameter != null)
		{
			this.parameter.clear();
		}
		this.parameter	= null;
		if (this.file != null)
		{
			this.file.clear();
		}
		this.file		= null;
		this.body		= null;
		this.callback	= null;
		this.urlConnection = null;
		this.result		= null;
		this.response	= null;

		try
		{
			// Any Throwable from the superclass finalizer is swallowed so clearing never
			// propagates an error.
			super.finalize();
		} catch (Throwable e) {}
	}
	
	// Init
	public void setCallback (HTTPCallback cb)
	{
		this.callback = cb;
	}

	public void setURL (String url)
	{
		this.url = url;
	}

	public void setMethod (HTTPMethod method)
	{
		this.method = method;
	}

	public void setTimeOut (int seconds)
	{
		// Seconds are stored as milliseconds, e.g. 30 becomes 30000.
		this.timeout = seconds * 1000;
	}

	public void addHeader (String name, String value)
	{
		if (this.header == null)
			this.header = new Hashtable<String, String>();
		this.header.put (name, value);
	}

	public void addParameter (String name, String value)
	{
		if (this.parameter == null)
			this.parameter = new Hashtable<String, String>();
		this.parameter.put (name, value);
	}

	public void setBody (String body)
	{
		this.body = body;
	}

	public void addFile (String name, String filename, String filepath)
	{
		String[] t;

		if (this.file == null)
			this.file = new Hashtable<String, String[]>();
		// Index 0 holds the filename for the part header and index 1 the path read at send time.
		t = new String[2];
		t[0] = filename;
		t[1] = filepath;
		this.file.put (name, t);
	}

	// Start
	public Thread start ()
	{
		Runnable r;
		Thread   t;

		// Set before the thread exists, so the caller sees PENDING as soon as start returns.
		this.result = HTTPResult.PENDING;
		r = new Runnable()
		{
			public void run()
			{
				_threadFn();
			}
		};
		// The returned thread lets the caller join on completion instead of using a callback.
		t = new Thread (r);
		t.start ();
		return (t);
	}	

	/* Support
	****************************************************************************/
	private void _setResult (HTTPResult result)
	{
		this.result = result;
		if (this.callback != null)
		{
			// On failure the response passed here is null unless the exchange itself completed.
			this.callback.callback (this.result, this.response);
			this.finalize ();
		}
	}

	private void _threadFn()
	{
		HttpURLConnection	c;
		Enumeration<String>	headerListIt;
		Enumeration<String>	fileListIt;
		Enumeration<String>	paramListIt;
		HTTPResult			r;
		long				bodysize;
		FileOutputStream	fos;
		FileInputStream		fis;
		String				bodyfile;
		String[]			t;
		int pos;
		String param;
		String key;
		String value;

		// Requests carrying files are always sent as multipart POST
		if (this.file != null)
		{
			// Files can only travel in a multipart body, so any GET, HEAD or POST setting is
			// overridden.
			if (this.method != HTTPMethod.MULTIPART_POST)
				this.method = HTTPMethod.MULTIPART_POST;
		}

		pos = 0;
		if ((this.method == HTTPMethod.GET) || (this.method == HTTPMethod.HEAD))
		{
			if (this.parameter != null)
			{
				try
				{
					// Construct the parameter
					StringBuilder	sb;
					String			p;

					sb = new StringBuilder();
					paramListIt = this.parameter.keys();
					while (paramListIt.hasMoreElements())
					{
						// The first pair is always preceded by "?", so the URL is expected to
						// carry no query string yet.
						if (pos == 0)
						{
							sb.append("?");
						}
						else
						{
							sb.append("&");
						}
						pos++;
						p = paramListIt.nextElement();
						// Names and values are encoded as ISO-8859-1, with spaces becoming '+',
						// e.g. "a b"="x&y" becomes "a+b=x%26y".
						sb.append(URLEncoder.encode(p,"ISO-8859-1"));
						sb.append("=");
						sb.append(URLEncoder.encode(this.parameter.get(p),"ISO-8859-1"));
					}
					// Each name and value is URL-encoded, and the query is appended to the URL.
					// For example, a=1 appends "?a=1".
					this.url += sb.toString();
				}
				catch (Exception ex)
				{
					// The encoding failed, so no connection is opened.
					this._setResult (HTTPResult.UNKNOW_ERROR);
					return;
				}
			}
		}

		// Init
		c = this._native_init();
		// Null when the URL cannot be parsed or the connection cannot be opened.
		if (c == null)
		{
			this._setResult (HTTPResult.UNKNOW_ERROR);
			return;
		}

		// Set the default TimeOut
		r = this._native_setTimeOut(c, this.timeout) ? HTTPResult.OK : HTTPResult.UNKNOW_ERROR;
		if (r != HTTPResult.OK)
		{
			this._setResult (r);
			return;
		}

		// Set the default headers
		// This records whether the caller supplied a User-Agent, so the default below is added
		// only when they did not.
		boolean hasUserAgent = false;
		// Header names are compared case-sensitively, so "user-agent" does not suppress the
		// default.
		if (this.header != null)
		{
			headerListIt = this.header.keys();
			while (headerListIt.hasMoreElements())
			{
				param	= headerListIt.nextElement();
				if (param.equals("User-Agent"))
					hasUserAgent = true;
				r		= this._native_setHeader(c, param, this.header.get(param)) ? HTTPResult.OK : HTTPResult.UNKNOW_ERROR;
				if (r != HTTPResult.OK)
				{
					this._setResult (r);
					return;
				}
			}
		}

		// Set the User-Agent unless the caller supplied one
		if (hasUserAgent == false)
		{
			// The default agent string comes from the toolkit.
			r = this._native_setHeader (c, "User-Agent", UbimobileToolkit.ubisoftUserAgent()) ? HTTPResult.OK : HTTPResult.UNKNOW_ERROR;
			if (r != HTTPResult.OK)
			{
				this._setResult (r);
				return;
			}
		}

		// Init the method
		r = HTTPResult.OK;
		// Any other value, including a null method, ends the request with UNKNOW_ERROR before a
		// body is built.
		if (this.method == HTTPMethod.GET)
			r = this._native_setMethod (c, "GET") ? HTTPResult.OK : HTTPResult.UNKNOW_ERROR;
		else if ((this.method == HTTPMethod.POST) || (this.method == HTTPMethod.MULTIPART_POST))
			r = this._native_setMethod (c, "POST") ? HTTPResult.OK : HTTPResult.UNKNOW_ERROR;
		else if (this.method == HTTPMethod.HEAD)
			r = this._native_setMethod (c, "HEAD") ? HTTPResult.OK : HTTPResult.UNKNOW_ERROR;
		else
			r = HTTPResult.UNKNOW_ERROR;
		if (r != HTTPResult.OK)
		{
			this._setResult (r);
			return;
		}

		// Construct the parameter
		param		= null;
		t			= null;
		fos			= null;
		fis			= null;
		bodyfile	= null;
		bodysize	= 0;
		// Pairs are joined with '&' without URL encoding, in Hashtable enumeration order, e.g. a=1
		// and b=2 give "a=1&b=2" or "b=2&a=1"; bodysize is the character count.
		if (this.method == HTTPMethod.POST)
		{
			if (this.parameter != null)
			{
				StringBuilder sb;
				String p;

				// Construct the post body
				sb = new StringBuilder();
				pos = 0;
				paramListIt = this.parameter.keys();
				while (paramListIt.hasMoreElements())
				{
					// Separator
					if (pos > 0)
						sb.append("&");
					pos++;

					// Process the current key
					p = paramListIt.nextElement();
					sb.append(p);
					sb.append("=");
					sb.append(this.parameter.get(p));
				}
				param		= sb.toString();
				bodysize	= param.length();
				sb			= null;
			}
		}
		else if (this.method == HTTPMethod.MULTIPART_POST)
		{
			try
			{
				// Record all
				bodyfile	= UbimobileToolkit.getTempDirectory() + "/" + Math.random();
				fos			= new FileOutputStream(bodyfile);

				// Every part below opens with "--AaB03x\r\n", and the body closes with
				// "--AaB03x--", matching this boundary.
				r = this._native_setHeader (c, "Content-type", "multipart/form-data; boundary=\"AaB03x\"") ? HTTPResult.OK : HTTPResult.UNKNOW_ERROR;
				if (r != HTTPResult.OK)
				{
					this._setResult (r);
					return;
				}

				// Post the parameter
				if (this.parameter != null)
				{
					paramListIt = this.parameter.keys();
					while (paramListIt.hasMoreElements())
					{
						// Process the current key
						key		= paramListIt.nextElement();
						value	= this.parameter.get (key);
						// A parameter k=v produces: --AaB03x, then content-disposition: form-data;
						// name="k", a blank line, v, each line ending in CRLF.
						fos.write ("--AaB03x\r\n".getBytes());
						fos.write ("content-disposition: form-data; name=\"".getBytes());
						fos.write (key.getBytes());
						fos.write ("\"\r\n\r\n".getBytes());
						fos.write (value.getBytes());
						fos.write ("\r\n".getBytes());
					}
				}

				// Post the file
				if (this.file != null)
				{
					fileListIt = this.file.keys();
					while (fileListIt.hasMoreElements())
					{
						// Process the current key
						key = fileListIt.nextElement();
						t	= this.file.get(key);
						fos.write ("--AaB03x\r\n".getBytes());
						fos.write ("content-disposition: form-data; name=\"".getBytes());
						fos.write (key.getBytes());
						fos.write ("\"; filename=\"".getBytes());
						fos.write (t[0].getBytes());
						fos.write ("\"\r\n".getBytes());
						fos.write ("Content-Type: application/octet-stream\r\n".getBytes());
						fos.write ("Content-Transfer-Encoding: binary\r\n\r\n".getBytes());

						// The file is copied one byte at a time for as long as available() reports
						// pending bytes.
						fis = new FileInputStream(t[1]);
						while (fis.available() > 0)
						{
							fos.write (fis.read());
						}
						fis.close(); fis = null;
						fos.write ("\r\n".getBytes());
					}
				}
				fos.write ("--AaB03x--\r\n".getBytes());
				fos.close(); fos = null;
				// The length is taken from the finished file on disk, so it counts every boundary
				// and header byte.
				bodysize = new File(bodyfile).length();
			}
			catch (Exception ex)
			{
				// The partial temporary file is removed before reporting the error.
				if (bodyfile != null)
					new File (bodyfile).delete ();
				this._setResult (HTTPResult.UNKNOW_ERROR);
				return;
			}
		}

		// A raw body takes priority over the parameter body and over the staged multipart file.
		if (this.body != null)
		{
			bodysize	= this.body.length();
			param		= this.body;
		}

		if (param != null)
		{
			// writeBytes emits one byte per char, dropping the high bits, so the byte count equals
			// the length() used for bodysize.
			r			= this._native_setBody (c, param, bodysize);
			param		= null;
			if (r != HTTPResult.OK)
			{
				// The connection was already set up for output, so it is released before
				// reporting.
				c.disconnect ();
				this._setResult (r);
				return;
			}
		}
		else if (bodyfile != null)
		{
			// The header is set explicitly from the staged file size, e.g. a 2048-byte file gives
			// "2048".
			r = this._native_setHeader (c, "Content-Length", String.valueOf(bodysize)) ? HTTPResult.OK : HTTPResult.UNKNOW_ERROR;
			if (r != HTTPResult.OK)
			{
				this._setResult (r);
				return;
			}

			r			= this._native_setBodyFromFile (c, bodyfile, bodysize);
			// The temporary file is deleted whether or not the upload succeeded.
			new File (bodyfile).delete ();
			bodyfile	= null;
			if (r != HTTPResult.OK)
			{
				c.disconnect ();
				this._setResult (r);
				return;
			}
		}

		// And go!
		this._native_start (c);
	}

	/* Native
	****************************************************************************/
	private HttpURLConnection _native_init ()
	{
		HttpURLConnection	c;

		try
		{
			// Get the URLConnection; keep-alive is disabled on older systems
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			{
				// This system property is process-wide and is only set on releases older than
				// FROYO.
				System.setProperty ("http.keepAlive", "false");
			}
			c = (HttpURLConnection)new URL(this.url).openConnection();
			c.setDoInput (true);
			c.setUseCaches (false);
			// This setting is static, so it applies to every HttpURLConnection in the process, not
			// just this one.
			HttpURLConnection.setFollowRedirects (true);
			return (c);
		}
		catch (Exception e)
		{
			c = null;
		}
		return (c);
	}

	private boolean _native_setTimeOut (URLConnection c, int millis)
	{
		try
		{
			c.setConnectTimeout (millis);
			c.setReadTimeout (millis);
		}
		catch (Exception e)
		{
			return (false);
		}
		return (true);
	}

	private boolean _native_setHeader (URLConnection c, String name, String value)
	{
		try
		{
			c.setRequestProperty (name, value);
		}
		catch (Exception e)
		{
			return (false);
		}
		return (true);
	}

	private boolean _native_setMethod (HttpURLConnection c, String method)
	{
		try
		{
			c.setRequestMethod (method);
		}
		catch (Exception e)
		{
			return (false);
		}
		return (true);
	}

	private HTTPResult _native_setBody (HttpURLConnection c, String body, long bodysize)
	{
		OutputStream		os;
		DataOutputStream	dos;
		HTTPResult			r;

		r = HTTPResult.UNKNOW_ERROR;
		try
		{
			c.setDoOutput (true);
			// The streaming length is cast to int, so it must fit in an int.
			c.setFixedLengthStreamingMode ((int)bodysize);
			os	= c.getOutputStream();
			dos	= new DataOutputStream(os);
			dos.writeBytes (body);
			dos.flush();
			dos.close();
			dos = null;
			os	= null;
			r	= HTTPResult.OK;
		}
		catch (SocketTimeoutException e)
		{
			r = HTTPResult.TIMEOUT;
		}
		catch (UnknownHostException e)
		{
			r = HTTPResult.HOST_NOT_FOUND;
		}
		catch (ConnectException e)
		{
			r = HTTPResult.NO_CONNECTION;
		}
		catch (Exception e)
		{

		}
		return (r);
	}

	private HTTPResult _native_setBodyFromFile (HttpURLConnection c, String file, long bodysize)
	{
		OutputStream		os;
		DataOutputStream	dos;
		FileInputStream		fis;
		HTTPResult			r;

		r = HTTPResult.UNKNOW_ERROR;
		try
		{
			c.setDoOutput (true);
			c.setFixedLengthStreamingMode ((int)bodysize);

			// Write the data into the stream
			os	= c.getOutputStream();
			dos	= new DataOutputStream(os);
			fis = new FileInputStream (file);
			// Exactly bodysize bytes are copied, matching the fixed-length mode set above.
			while (bodysize-- > 0)
			{
				dos.write (fis.read());
			}
			fis.close();
			fis = null;
			dos.flush();
			dos.close();
			dos = null;
			os	= null;
			r	= HTTPResult.OK;
		}
		catch (SocketTimeoutException e)
		{
			r = HTTPResult.TIMEOUT;
		}
		catch (UnknownHostException e)
		{
			r = HTTPResult.HOST_NOT_FOUND;
		}
		catch (ConnectException e)
		{
			r = HTTPResult.NO_CONNECTION;
		}
		catch (Exception e)
		{

		}
		return (r);
	}

	private void _native_start (HttpURLConnection c)
	{
		String								param;
		InputStream							bin;
		ByteArrayOutputStream				baos;
		int									b;
		Set<Entry<String, List<String>>>	headers;
		Iterator<Entry<String, List<String>>> headersIt;
		Entry<String, List<String>>			headersE;
		List<String>						headersEL;

		// Created before connecting and set back to null on any failure, which is how the final
		// branch tells success from error.
		this.response = new HTTPResponse();
		try
		{
			// Connect!
			c.connect();
			this.response.httpcode = c.getResponseCode();
			this.response.httpmsg  = c.getResponseMessage();

			// Get the result
			// An error status with no body has no error stream, and so no content.
			if (this.response.httpcode >= HttpURLConnection.HTTP_BAD_REQUEST)
				bin = c.getErrorStream();
			else
				bin = c.getInputStream();
			baos = new ByteArrayOutputStream();
			b	 = 0;
			while ((bin != null) && ((b = bin.read()) >= 0))
			{
				baos.write (b);
			}
			// An empty body is stored as null rather than a zero-length array.
			if (baos.size() > 0)
				this.response.content = baos.toByteArray();
			else
				this.response.content = null;

			// Get the result header
			headers		= c.getHeaderFields().entrySet();
			headersIt	= headers.iterator();
			while (headersIt.hasNext())
			{
				headersE   = headersIt.next();
				param	  = headersE.getKey();
				// The entry with a null key holds the status line, not a header.
				if (param == null)
					continue;
				baos   = new ByteArrayOutputStream();
				headersEL = headersE.getValue();
				// Repeated values are joined with "; ", e.g. two Set-Cookie values "a=1" and "b=2"
				// become "a=1; b=2".
				for (int i=0; i < headersEL.size(); ++i)
				{
					if (i > 0)
						baos.write ("; ".getBytes());
					baos.write (headersEL.get(i).getBytes());
				}
				if (this.response.header == null)
					this.response.header = new Hashtable<String, String>();
				this.response.header.put (param, new String(baos.toByteArray()));
			}

		}
		catch (SecurityException e)
		{
			this.response = null;
			this._setResult (HTTPResult.SECURITY_ERROR);
			return;
		}
		catch (UnknownHostException e)
		{
			this.response = null;
			this._setResult (HTTPResult.HOST_NOT_FOUND);
			return;
		}
		catch (SocketTimeoutException e)
		{
			this.response = null;
			this._setResult (HTTPResult.TIMEOUT);
			return;
		}
		catch (ConnectException e)
		{
			this.response = null;
			this._setResult (HTTPResult.NO_CONNECTION);
			return;
		}
		catch (Exception e)
		{
			// Other exceptions are only logged; the null response makes the code below report
			// UNKNOW_ERROR.
			e.printStackTrace();
			this.response = null;
		}
		finally
		{
			// In the mapped catch blocks _setResult runs first, so the callback fires before this
			// disconnect; on success or the generic error it fires after.
			c.disconnect();
		}
		if (this.response == null)
			this._setResult (HTTPResult.UNKNOW_ERROR);
		else
			this._setResult (HTTPResult.OK);
	}
}
