/*
 * Runs one HTTPRequest built from the system properties url, method, params, body and file, waits
 * for its thread to end, and prints what the callback gets. The callback prints the result, then
 * the status line, each header and the body when a response is present.
 */
package ubisoft.mobile;

import java.io.File;
import java.util.Map.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs one HTTPRequest from the command line and prints what it got back. Left out of the default
 * test run; started by name, for example:
 * mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/ -Dmethod=POST -Dparams=a=1,b=2
 */
@RunWith (RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run () throws Exception
	{
		HTTPRequest	request;
		String		params;
		String		file;
		int			pos;

		request = new HTTPRequest (System.getProperty ("url"), new HTTPCallback ()
		{
			public void callback (HTTPResult result, HTTPResponse response)
			{
				System.out.println ("result: " + result);
				// A response may be missing, so in that case only the result line is printed.
				if (response == null)
					return;
				System.out.println ("httpcode: " + response.httpcode + " " + response.httpmsg);
				if (response.header != null)
				{
					for (Entry<String, String> e : response.header.entrySet ())
						System.out.println ("header: " + e.getKey () + ": " + e.getValue ());
				}
				if (response.content != null)
					System.out.println (new String (response.content));
				else
					System.out.println ("(no content)");
			}
		});
		// The method name must match an HTTPMethod constant exactly, such as MULTIPART_POST;
		// valueOf throws on any other name.
		request.setMethod (HTTPMethod.valueOf (System.getProperty ("method", "GET")));
		params = System.getProperty ("params");
		if (params != null)
		{
			for (String pair : params.split (","))
			{
				// Each pair is split at its first '=', so "a=b=c" sends a with value "b=c"; a pair
				// without '=' gives -1 here and the substring call throws.
				pos = pair.indexOf ('=');
				request.addParameter (pair.substring (0, pos), pair.substring (pos + 1));
			}
		}
		if (System.getProperty ("body") != null)
			request.setBody (System.getProperty ("body"));
		file = System.getProperty ("file");
		if (file != null)
			request.addFile ("file", new File (file).getName (), file);
		// The callback runs on the request's thread, so join returns only after everything has
		// been printed.
		request.start ().join ();
	}
}
