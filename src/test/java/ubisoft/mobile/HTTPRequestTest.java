/*
 * Exercises HTTPRequest against an in-process HttpServer bound to a free loopback port, which is
 * created before each test and stopped after it. The handler stores what it received in volatile
 * fields, and each test reads them after joining the request's thread. The tests check the query
 * string and default User-Agent of a GET, form and raw POST bodies, a multipart upload, HEAD,
 * clearing after the callback, and which HTTPResult each kind of failure gives.
 */
package ubisoft.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies android.os.Build, which UbimobileToolkit reads to build the default
 * User-Agent.
 */
@RunWith (RobolectricTestRunner.class)
public class HTTPRequestTest
{
	@Rule
	public TemporaryFolder	folder = new TemporaryFolder ();

	// Not ASCII, so a response read as text rather than bytes comes back altered
	static final byte[]		HELLO = "h\u00e9llo".getBytes (StandardCharsets.UTF_8);

	HttpServer				server;
	// Holds the scheme, host and port with no trailing slash, so each test appends a path that
	// starts with "/".
	String					base;

	// What the server got last
	volatile String			method;
	// These are written on the server's dispatch thread and read on the test thread.
	volatile String			path;
	volatile String			query;
	volatile Headers		headers;
	volatile String			body;

	@Before
	public void startServer () throws Exception
	{
		// Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
		this.server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
		this.server.createContext ("/", this::handle);
		this.server.start ();
		this.base = "http://127.0.0.1:" + this.server.getAddress ().getPort ();
	}

	@After
	public void stopServer ()
	{
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		this.server.stop (0);
	}

	// Records the request, then answers "/missing" with a 404 and anything else with a 200 whose
	// X-Twice header is sent twice.
	private void handle (HttpExchange e) throws IOException
	{
		byte[]	content;
		int		code;

		this.method		= e.getRequestMethod ();
		this.path		= e.getRequestURI ().getRawPath ();
		this.query		= e.getRequestURI ().getRawQuery ();
		this.headers	= e.getRequestHeaders ();
		// ISO-8859-1 maps each byte to one char, so multipart bytes survive intact for the
		// contains and endsWith checks.
		this.body		= new String (e.getRequestBody ().readAllBytes (), StandardCharsets.ISO_8859_1);
		code			= this.path.equals ("/missing") ? 404 : 200;
		content			= code == 404 ? "gone".getBytes (StandardCharsets.ISO_8859_1) : HELLO;
		// Adding the name twice sends two header lines; the server normalises the name to
		// "X-twice".
		e.getResponseHeaders ().add ("X-Twice", "a");
		e.getResponseHeaders ().add ("X-Twice", "b");
		if (this.method.equals ("HEAD"))
		{
			// A length of -1 means no body, which is what a HEAD response must have.
			e.sendResponseHeaders (code, -1);
		}
		else
		{
			e.sendResponseHeaders (code, content.length);
			try (OutputStream os = e.getResponseBody ())
			{
				os.write (content);
			}
		}
		e.close ();
	}

	private static HTTPRequest run (HTTPRequest request) throws InterruptedException
	{
		// After join returns, the request's result and response are set and the handler has
		// recorded the request.
		request.start ().join ();
		return (request);
	}

	@Test
	public void getSendsEncodedQueryAndReadsResponse () throws Exception
	{
		HTTPRequest	request;

		request = new HTTPRequest (this.base + "/get");
		request.addParameter ("a", "1");
		request.addHeader ("X-Caller", "yes");
		run (request);

		assertEquals ("GET", this.method);
		assertEquals ("/get", this.path);
		assertEquals ("a=1", this.query);
		assertEquals ("yes", this.headers.getFirst ("X-Caller"));
		// No User-Agent was added here, so the request is expected to send the toolkit's default.
		assertEquals (UbimobileToolkit.ubisoftUserAgent (), this.headers.getFirst ("User-Agent"));
		assertEquals (HTTPResult.OK, request.result);
		assertEquals (200, request.response.httpcode);
		assertEquals ("OK", request.response.httpmsg);
		// Comparing bytes catches any decoding of HELLO's non-ASCII char as text.
		assertArrayEquals (HELLO, request.response.content);
		// Both values of the repeated header are expected joined as "a; b".
		assertEquals ("a; b", request.response.header.get ("X-twice"));
	}

	@Test
	public void postSendsFormFieldsAndKeepsCallerUserAgent () throws Exception
	{
		HTTPRequest	request;

		request = new HTTPRequest (this.base + "/post");
		request.setMethod (HTTPMethod.POST);
		request.addParameter ("a", "1");
		request.addParameter ("b", "2");
		request.addHeader ("User-Agent", "caller");
		run (request);

		assertEquals ("POST", this.method);
		// Parameter order is not fixed, so the fields are compared as sets.
		assertEquals (new HashSet<String> (Arrays.asList ("a=1", "b=2")), new HashSet<String> (Arrays.asList (this.body.split ("&"))));
		// A single-element list shows that the caller's value replaced the default rather than
		// being sent beside it.
		assertEquals (List.of ("caller"), this.headers.get ("User-Agent"));
		assertEquals (HTTPResult.OK, request.result);
	}

	@Test
	public void postSendsRawBodyInsteadOfParameters () throws Exception
	{
		HTTPRequest	request;

		request = new HTTPRequest (this.base + "/raw");
		request.setMethod (HTTPMethod.POST);
		request.addParameter ("a", "1");
		request.setBody ("{\"raw\":true}");
		run (request);

		assertEquals ("POST", this.method);
		// The raw body is sent alone, without "a=1".
		assertEquals ("{\"raw\":true}", this.body);
		assertEquals (HTTPResult.OK, request.result);
	}

	@Test
	public void fileMakesMultipartPost () throws Exception
	{
		HTTPRequest	request;
		File		f;

		f = this.folder.newFile ("data.bin");
		Files.write (f.toPath (), "file-bytes".getBytes (StandardCharsets.ISO_8859_1));
		request = new HTTPRequest (this.base + "/upload");
		request.addParameter ("name", "value");
		// setMethod is never called, yet the request is expected to arrive as a multipart POST
		// because it has a file.
		request.addFile ("upload", "sent.bin", f.getPath ());
		run (request);

		assertEquals ("POST", this.method);
		// The boundary is the fixed, quoted string AaB03x.
		assertTrue (this.headers.getFirst ("Content-type").startsWith ("multipart/form-data; boundary=\"AaB03x\""));
		assertTrue (this.body.contains ("--AaB03x\r\ncontent-disposition: form-data; name=\"name\"\r\n\r\nvalue\r\n"));
		assertTrue (this.body.contains ("content-disposition: form-data; name=\"upload\"; filename=\"sent.bin\"\r\n"));
		assertTrue (this.body.contains ("\r\n\r\nfile-bytes\r\n"));
		assertTrue (this.body.endsWith ("--AaB03x--\r\n"));
		assertEquals (HTTPResult.OK, request.result);
	}

	@Test
	public void headHasNoContent () throws Exception
	{
		HTTPRequest	request;

		request = new HTTPRequest (this.base + "/head");
		request.setMethod (HTTPMethod.HEAD);
		run (request);

		assertEquals ("HEAD", this.method);
		assertEquals (HTTPResult.OK, request.result);
		assertEquals (200, request.response.httpcode);
		assertNull (request.response.content);
	}

	@Test
	public void callbackGetsResponseThenRequestIsCleared () throws Exception
	{
		// One-element arrays let the anonymous callback store values that the test thread reads
		// afterwards.
		final HTTPResult[]	result = new HTTPResult[1];
		final byte[][]		content = new byte[1][];
		HTTPRequest			request;

		request = new HTTPRequest (this.base + "/cb", new HTTPCallback ()
		{
			public void callback (HTTPResult r, HTTPResponse response)
			{
				result[0]	= r;
				content[0]	= response.content;
			}
		});
		run (request);

		assertEquals (HTTPResult.OK, result[0]);
		assertArrayEquals (HELLO, content[0]);
		// Once the callback returns, the request is expected to have cleared both fields to null.
		assertNull (request.result);
		assertNull (request.response);
	}

	@Test
	public void failuresGiveTheirResults () throws Exception
	{
		HTTPRequest	request;
		int			port;

		// The .invalid top-level domain is reserved and never resolves.
		assertEquals (HTTPResult.HOST_NOT_FOUND, run (new HTTPRequest ("http://nothing.invalid/")).result);
		assertEquals (HTTPResult.UNKNOW_ERROR, run (new HTTPRequest ("not a url")).result);

		// Binding and then closing the socket yields a port with no listener, so the connection is
		// refused.
		try (ServerSocket s = new ServerSocket (0, 1, InetAddress.getByName ("127.0.0.1")))
		{
			port = s.getLocalPort ();
		}
		request = new HTTPRequest ("http://127.0.0.1:" + port + "/");
		request.setMethod (HTTPMethod.POST);
		request.addParameter ("a", "1");
		assertEquals (HTTPResult.NO_CONNECTION, run (request).result);

		request = run (new HTTPRequest (this.base + "/missing"));
		// A 404 still counts as OK, with its code and body kept.
		assertEquals (HTTPResult.OK, request.result);
		assertEquals (404, request.response.httpcode);
		assertEquals ("gone", new String (request.response.content, StandardCharsets.ISO_8859_1));

		// An error status with no body still gives its code
		request = new HTTPRequest (this.base + "/missing");
		request.setMethod (HTTPMethod.HEAD);
		assertEquals (HTTPResult.OK, run (request).result);
		assertEquals (404, request.response.httpcode);
		assertNull (request.response.content);

		request = new HTTPRequest (this.base + "/upload");
		// The file is never created in the temporary folder, so reading it fails.
		request.addFile ("upload", "absent.bin", new File (this.folder.getRoot (), "absent.bin").getPath ());
		assertEquals (HTTPResult.UNKNOW_ERROR, run (request).result);
	}
}
