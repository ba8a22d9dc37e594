package com.altatra.loader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Secure class loader to load all encrypted class files from the secure data stream
 * 
 */
public class SecureClassLoader extends ClassLoader
{	
	/** Map containing ClassResources loaded by the SecureClassLoader*/
	private HashMap m_map = new HashMap();

	/** Secure connection handler to verify the integrity of the encrypted stream*/
	final SecureConnection m_secConnection;
	
	/** static instance of SecureClassLoader */
	static SecureClassLoader INSTANCE = null;	
	private static final String SEC_LOADER_LIBRARY_NAME = "tlsecloader";
    
    static {
      try {
          System.loadLibrary(SEC_LOADER_LIBRARY_NAME);
      }
      catch (Exception | UnsatisfiedLinkError e) {
    	  System.out.println("Failed to load tlsecloader library");
          e.printStackTrace();
      }
    }
  

	/** 
	 * SecureClassLoader constructor taking argument file name to initialize SecureClassLoader
	 * 
	 */
	private SecureClassLoader( final String secFileName ) throws Exception
	{
		// Use the class loader of the running thread as the parent class loader
		super ( Thread.currentThread().getContextClassLoader() );

		// Check if the client has permissions before continuing
	    SecurityManager securityManager = System.getSecurityManager();
	    if ( securityManager != null )
	    	securityManager.checkCreateClassLoader();
	    
		m_secConnection = new SecureConnection(secFileName);
		init();
	}
	
	/**
	 * Reads the secure data stream as a zip archive and stores the bytes of
	 * each file entry in the ClassResource map, keyed by class name
	 * @throws IOException if the archive can't be read to its end
	 */
	private void init() throws IOException
	{
		try 
		{
			byte bytes[] = m_secConnection.getDataStream();
			if ( bytes != null )
			{
				ZipInputStream stream = new ZipInputStream( new ByteArrayInputStream( bytes ) );
				ZipEntry entry = null;
				while ( (entry = stream.getNextEntry()) != null )
				{
					if ( entry.isDirectory() )
						continue;

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					String name = entry.getName();
					byte[] bytesIn = new byte[1024];
					int read = 0;
					while ( ( read = stream.read( bytesIn, 0, bytesIn.length ) ) != -1 )
						out.write( bytesIn, 0, read );

					String className = name.substring( 0, name.lastIndexOf( '.' ) ).replace( '/' ,'.' );
					m_map.put( className, new ClassResource( out.toByteArray() ) );
				}
				stream.close();
			}
		} 
		catch ( IOException e ) 
		{
			e.printStackTrace();
			throw e;
		}
	}
		  
	/**
	 * Returns the shared instance of SecureClassLoader class.
	 * If no instance has been created yet then it creates a new instance
	 * 
	 * @return classLoader  instance of SecureClassLoader, or null if creation failed
	 */
	public static SecureClassLoader getInstance(String secFileName) 
	{
		if (INSTANCE == null) {
			try {
				INSTANCE = new SecureClassLoader(secFileName);
			} catch (Exception e) {
				System.out.println("Failed to SecureClassLoader instance");
			}
		}
		return INSTANCE;
	}

	/**
	 * Returns a Class instance for the provided <code>className</code>
	 * 
	 */
	public Class<?> getClass(String className)
	{
		Class cl = null;
		
		try 
		{
			cl = this.loadClass(className);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if ( cl == null )
			System.out.println("Failed to load "+ className);

		return cl;		
	}
	
	/**
	 * Loads the class through the base class loading mechanism.
	 * @param name fully qualified class name
	 * @return Class loaded class
	 * @throws ClassNotFoundException 
	 */
	public Class loadClass( String name ) throws ClassNotFoundException
	{
		try
		{
			return super.loadClass( name );
		}
		catch ( ClassNotFoundException ex)
		{
         throw ex;
		}		
	}

	/**
	 * This method overides the method in the base class of SecureClassLoader
	 * @param name fully qualified class name
	 * @return Class a newly loaded class if the entry is defined in the ClassResource map
	 * @throws ClassNotFoundException
	 */
	protected Class<?> findClass( String name ) throws ClassNotFoundException
	{		
		if ( m_map.get( name ) != null ) 
		{
			try {
				return defineClass( name );
			} catch ( IOException e ) {
				throw new ClassNotFoundException( name, e );
			}
		}
		throw new ClassNotFoundException( name );
	}

	/**
	 * Reads the extracted class bytes and defines Class
	 * @param name fully qualified class name 
	 * @return Class defined class 
	 * @throws IOException
	 */
	private Class defineClass( String name ) throws IOException 
	{
		byte[] classBytes = getByteStream( name );
		return defineClass( name, classBytes, 0, classBytes.length );
	}

	/**
	 * Return the stored bytes for class entry in ClassResource map
	 * @param name Fully qualified name of the class file.
	 * @return byte[] stored bytes for that class file
	 */
	public byte[] getByteStream( String name )
	{
	   ClassResource resource = (ClassResource)m_map.get( name );
	   if ( resource != null )
	   {
		   return resource.getByte();
	   }
	   return null;
	}


	/** 
	 * Class ClassResource to store the class entry bytes in the Map
	 *
	 */
	private class ClassResource	
	{
		byte[] m_data;

		ClassResource ( byte[] data  )
		{
			m_data = data ;
		}
	
		byte[] getByte()
		{
			return m_data;
		}
	}	
}
