/*
 * Checks that two URLs built with the same SecureStreamHandler and the same text are equal and
 * hash alike, and that a different path makes them unequal.
 */
package com.altatra.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import org.junit.jupiter.api.Test;

class SecureStreamHandlerTest
{
	@Test
	void urlsAreEqualWhenTheirTextIs() throws Exception
	{
		SecureStreamHandler handler = new SecureStreamHandler();
		URL url = new URL( null, "secure:app.sec/a/B", handler );
		URL same = new URL( null, "secure:app.sec/a/B", handler );
		assertEquals( url, same );
		assertEquals( url.hashCode(), same.hashCode() );
		assertNotEquals( url, new URL( null, "secure:app.sec/a/C", handler ) );
	}
}
