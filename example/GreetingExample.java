/*
 * Runs a server and a client in one process. It reads the port from the system properties,
 * defaulting to 2507, and registers a handler that serves a Greeting under the Greeter interface's
 * class name. Then it starts the server, prints one remote greeting per argument, disposes the
 * proxy and stops the server.
 */
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.remotecall.Constants;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.remotecall.RemoteServer;
import de.bramezo.remotecall.ServiceUtilities;

/**
 * Starts a RemoteServer on the configured port, calls its Greeter through a
 * proxy once for each word given, and stops the server.
 */
public class GreetingExample
{
	public interface Greeter
	{
		String greet(String word);
	}

	public static class Greeting implements Greeter
	{
		public String greet(String word)
		{
			return "Hello, " + word + "!";
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = ConfigurationFactory.getApplicationConfiguration().getInt(Constants.BACKEND_HOST_PORT_KEY, 2507);
		RemoteServer server = new RemoteServer(port);
		DefaultClientHandler handler = new DefaultClientHandler();
		handler.setTarget(new Greeting(), Greeter.class);
		// The key is the interface's class name, the same id the test's ServiceUtilities proxy
		// reaches its handler by.
		server.registerClientHandler(Greeter.class.getName(), handler);
		server.start();

		Greeter greeter = ServiceUtilities.getRemoteInstance(Greeter.class);
		for (String word : args)
		{
			System.out.println(greeter.greet(word));
		}
		ServiceUtilities.dispose(greeter);
		server.stop();
	}
}
