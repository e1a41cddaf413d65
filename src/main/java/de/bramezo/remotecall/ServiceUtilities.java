/*
 * Creates client proxies for remote services using the backend host and port from the application
 * configuration, and releases them through RemoteCall.
 */
package de.bramezo.remotecall;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;

import java.io.IOException;
import java.net.UnknownHostException;

public class ServiceUtilities
{
	public static final <T> T getRemoteInstance(Class<T> clazz) throws UnknownHostException, IOException
	{
		Configuration config = ConfigurationFactory.getApplicationConfiguration();
		String host = config.getString(Constants.BACKEND_HOST_NAME_KEY, "localhost");
		int port = config.getInt(Constants.BACKEND_HOST_PORT_KEY, 2507);
		// The class's fully qualified name is passed along; host and port default to localhost and
		// 2507 when the configuration lacks them.
		RemoteCall call = new RemoteCall(host, port, clazz.getName());
		return call.createProxy(clazz);
	}
	
	public static final void dispose(Object proxy) throws IOException
	{
		RemoteCall.dispose(proxy);
	}
}
