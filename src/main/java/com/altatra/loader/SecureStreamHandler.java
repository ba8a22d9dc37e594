package com.altatra.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class SecureStreamHandler extends URLStreamHandler
{
	public static final String SECURE_PROTOCOL = "secure";

	public static boolean REGISTERED_HANDLER = false;

	public static void registeredHandler()
	{
		REGISTERED_HANDLER = true;
	}

	/** 
	 * Returns <code>true</code> is this <code>SecureStreamHandler</code> 
	 * has been registered as a URL protocol handler with <code>URL</code>
	 * @return true if the handler has been registered
	 */
	public static boolean isRegisteredHandler()
	{
		return REGISTERED_HANDLER;
	}

	protected int hashCode( URL url )
	{
		return url.toString().hashCode();
	}

	protected boolean equals( URL url1, URL url2 )
	{
		return url1.toString().equals( url2.toString() );
	}

	public URLConnection openConnection( URL url ) throws IOException 
	{
		return null;
	}
}
