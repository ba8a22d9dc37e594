/*
 * Holds the helpers shared with SecureClassLoaderTest and tests SecureConnection itself. prepare
 * points altatra.home at a temporary folder, clears the cached loader instance and sets the
 * challenge key from CHALLENGE. zip and write build the plain archive and place its encrypted form
 * where a connection reads it. The tests check the encrypt and decrypt round trip, that
 * getDataStream returns the original zip, and that it returns null for a missing file, a five-byte
 * file, or a different challenge key. They also check that validateSecurityInformation accepts
 * only the full, unchanged key.
 */
package com.altatra.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureConnectionTest
{
	@TempDir
	Path m_home;

	/** the challenge bytes 0x00 to 0x17 that SecureConnection starts with */
	static final byte[] CHALLENGE = new byte[24];
	static
	{
		for ( int i = 0; i < CHALLENGE.length; i++ )
			CHALLENGE[i] = (byte)i;
	}

	/**
	 * Points altatra.home at the temporary folder, sets up SecureClassLoader
	 * (whose class loads tlsecloader) anew and restores the challenge
	 */
	@BeforeEach
	void setUp()
	{
		prepare( m_home );
	}

	static void prepare( Path home )
	{
		System.setProperty( "altatra.home", home.toString() );
		// Clearing the instance makes the next getInstance build a new loader for the current
		// home.
		SecureClassLoader.INSTANCE = null;
		restoreChallenge();
	}

	static void restoreChallenge()
	{
		// The key is passed in encrypted form, and a connection with no file name is enough to set
		// it. Later connections see the key, as the wrong-key case below shows.
		new SecureConnection( null ).setChallengeKey( SecureConnection.encrypt( CHALLENGE ) );
	}

	/**
	 * Zips one entry and pads the archive with zero bytes to a multiple of 8
	 */
	static byte[] zip( String entry, byte[] data ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try ( ZipOutputStream zip = new ZipOutputStream( out ) )
		{
			zip.putNextEntry( new ZipEntry( entry ) );
			zip.write( data );
		}
		// Rounds the length up to a multiple of 8 by adding zero bytes: 133 bytes become (133 + 7)
		// / 8 * 8 = 136.
		return Arrays.copyOf( out.toByteArray(), (out.size() + 7) / 8 * 8 );
	}

	/**
	 * Writes bytes as the named file in the programs folder of altatra.home
	 */
	static void write( String fileName, byte[] bytes ) throws Exception
	{
		// createDirectories does not fail if the folder already exists.
		Path programs = Files.createDirectories( Path.of( System.getProperty( "altatra.home" ), "programs" ) );
		Files.write( programs.resolve( fileName ), bytes );
	}

	@Test
	void getDataStreamGivesThePackedZip() throws Exception
	{
		byte[] zip = zip( "a/B.class", new byte[] { 1, 2, 3 } );
		write( "stream.sec", SecureConnection.encrypt( zip ) );
		assertArrayEquals( zip, new SecureConnection( "stream.sec" ).getDataStream() );
	}

	@Test
	void getDataStreamGivesNullOnErrors() throws Exception
	{
		assertNull( new SecureConnection( "missing.sec" ).getDataStream() );

		restoreChallenge();
		write( "odd.sec", new byte[] { 1, 2, 3, 4, 5 } );
		assertNull( new SecureConnection( "odd.sec" ).getDataStream() );

		// A correctly encrypted zip still gives null once the challenge key is changed, so the
		// result depends on that key.
		new SecureConnection( null ).setChallengeKey( SecureConnection.encrypt( SecureConnection.m_challengeKeyReversedBytes ) );
		write( "good.sec", SecureConnection.encrypt( zip( "a/B.class", new byte[] { 1 } ) ) );
		assertNull( new SecureConnection( "good.sec" ).getDataStream() );
	}

	@Test
	void decryptUndoesEncrypt()
	{
		byte[] plain = "abcdefgh12345678".getBytes();
		assertArrayEquals( plain, SecureConnection.decrypt( SecureConnection.encrypt( plain ) ) );
	}

	@Test
	void validateSecurityInformationRefusesWrongKeys()
	{
		// The clone keeps key[5]++ from changing the shared static array.
		byte[] key = SecureConnection.m_challengeKeyReversedBytes.clone();
		assertTrue( SecureConnection.validateSecurityInformation( key ) );
		// A key cut to 16 bytes is refused, and so is one with a single changed byte.
		assertFalse( SecureConnection.validateSecurityInformation( Arrays.copyOf( key, 16 ) ) );
		key[5]++;
		assertFalse( SecureConnection.validateSecurityInformation( key ) );
	}
}
