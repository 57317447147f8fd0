package ubisoft.mobile;

/**
 * The HTTP methods an HTTPRequest can send. MULTIPART_POST is a POST whose body is multipart/form-data.
 */
public enum HTTPMethod
{
	GET,
	POST,
	/**
	 * Adding a file gives a multipart POST even without calling setMethod.
	 */
	MULTIPART_POST,
	HEAD
}
