/*
 * Checks that SecureClassLoader defines a class it reads from an encrypted, zipped file in the
 * programs folder. Each test starts from a fresh temporary home through prepare. load then zips
 * the compiled bytes of Packed, encrypts them and writes the file, and obtains the loader while
 * the context class loader is the platform loader. The test checks that the class and its instance
 * report the secure loader, that the stored bytes come back unchanged, and how missing names are
 * handled.
 */
package com.altatra.loader;

import static org.junit.jupiter.api.Assertions.*;

import static com.altatra.loader.SecureConnectionTest.*;

import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureClassLoaderTest
{
	@TempDir
	Path m_home;

	/** The class packed into the secure file */
	public static class Packed implements Supplier<ClassLoader>
	{
		public ClassLoader get()
		{
			return getClass().getClassLoader();
		}
	}

	/**
	 * The binary name keeps the '$' of the nested class, so swapping dots for slashes gives the
	 * zip entry com/altatra/loader/SecureClassLoaderTest$Packed.class.
	 */
	static final String NAME = Packed.class.getName();

	/**
	 * Packs the class Packed and gets the loader for it, with the platform class
	 * loader as parent so that the test's class path does not hold Packed
	 */
	static SecureClassLoader load( byte[] bytes ) throws Exception
	{
		write( "packed.sec", SecureConnection.encrypt( zip( NAME.replace( '.', '/' ) + ".class", bytes ) ) );
		Thread thread = Thread.currentThread();
		ClassLoader context = thread.getContextClassLoader();
		thread.setContextClassLoader( ClassLoader.getPlatformClassLoader() );
		try
		{
			return SecureClassLoader.getInstance( "packed.sec" );
		}
		finally
		{
			// Runs even if getInstance throws, so later tests never run with the platform loader
			// as context.
			thread.setContextClassLoader( context );
		}
	}

	@BeforeEach
	void setUp()
	{
		prepare( m_home );
	}

	@Test
	void loadsClassFromSecureFile() throws Exception
	{
		// The resource name is resolved relative to Packed's package, so it finds the compiled
		// class on the test class path.
		byte[] bytes = Packed.class.getResourceAsStream( "SecureClassLoaderTest$Packed.class" ).readAllBytes();
		SecureClassLoader loader = load( bytes );
		Class<?> cl = loader.getClass( NAME );
		// Both checks prove the class was defined by the secure loader and not delegated to a
		// parent.
		assertSame( loader, cl.getClassLoader() );
		assertSame( loader, ((Supplier<?>)cl.getDeclaredConstructor().newInstance()).get() );
		assertArrayEquals( bytes, loader.getByteStream( NAME ) );
		// An unknown name gives null from getClass and getByteStream, but findClass throws.
		assertNull( loader.getClass( "a.Missing" ) );
		assertNull( loader.getByteStream( "a.Missing" ) );
		assertThrows( ClassNotFoundException.class, () -> loader.findClass( "a.Missing" ) );
	}
}
