import com.altatra.loader.SecureClassLoader;

/**
 * Example caller: loads a class from a secure file and runs it
 * Usage: Main SECURE_FILE CLASS_NAME
 */
public class Main
{
	public static void main( String[] args ) throws Exception
	{
		Class<?> cl = SecureClassLoader.getInstance( args[0] ).getClass( args[1] );
		if ( cl == null )
		{
			System.out.println( args[0] + " holds no class " + args[1] );
			System.exit( 1 );
		}
		((Runnable)cl.getDeclaredConstructor().newInstance()).run();
	}
}
