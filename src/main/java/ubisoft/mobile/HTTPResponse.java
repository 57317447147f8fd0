package ubisoft.mobile;

import java.util.Hashtable;

/**
 * What the server answered: the status code and message, the body (null when empty) and the headers (null when none).
 */
public class HTTPResponse
{
	/**
	 * Set for error statuses too: a 404 still comes with result OK.
	 */
	public int							httpcode;
	public String						httpmsg;
	public byte[]						content;
	/**
	 * A header sent twice is joined with "; ", so values a and b read "a; b".
	 */
	public Hashtable<String, String>	header;
}
