package ubisoft.mobile;

/**
 * Called on the request's thread once it ends. The request clears its fields when this returns.
 */
public interface HTTPCallback
{
	/**
	 * Example checks for a null response before reading it, so callers should too.
	 */
	void callback (HTTPResult result, HTTPResponse response);
}
