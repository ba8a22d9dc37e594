/**
 * Example class that is packed into a secure file; it names the class loader that defined it
 */
public class Hello implements Runnable
{
	public void run()
	{
		System.out.println( "Hello, defined by " + getClass().getClassLoader().getClass().getName() );
	}
}
