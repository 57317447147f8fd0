package ubisoft.mobile;

/**
 * The outcome of an HTTPRequest. PENDING until its thread ends; OK once a response arrived, whatever its status code.
 */
public enum HTTPResult
{
	PENDING,
	OK,
	/**
	 * Also given for a malformed URL or a missing upload file.
	 */
	UNKNOW_ERROR,
	TIMEOUT,
	HOST_NOT_FOUND,
	NO_CONNECTION,
	SECURITY_ERROR
}
