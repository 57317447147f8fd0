package ubisoft.mobile;

import android.os.Build;

/**
 * Device facts that HTTPRequest needs: its default User-Agent and where it stages a multipart body.
 */
public class UbimobileToolkit
{
	public static String ubisoftUserAgent ()
	{
		// HTTPRequest sends this unless the caller set its own User-Agent header.
		return ("UbimobileToolkit (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
	}

	public static String getTempDirectory ()
	{
		// Android points java.io.tmpdir at the app's cache directory.
		return (System.getProperty ("java.io.tmpdir"));
	}
}
