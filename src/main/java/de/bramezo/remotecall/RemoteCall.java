/*
 * Client side of a remote call over one TCP socket. Each call sends the method name, parameter
 * types and parameters as serialized objects, then reads back exactly one result object. The
 * exchanges on one socket run strictly in turn. Calls come by name through call or callWithTypes,
 * or through a dynamic proxy whose every method goes to callWithTypes, and dispose ends the
 * session.
 */
package de.bramezo.remotecall;

import de.bramezo.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class RemoteCall implements InvocationHandler
{
	protected Socket socket;
	protected ObjectInputStream in;
	protected ObjectOutputStream out;
	/**
	 * Converters keyed by class; a parameter whose class, or a superclass, is registered is
	 * replaced by its serializable form before sending.
	 */
	private Map<Class, ParameterConverter> converters = new HashMap<Class, ParameterConverter>();

	/**
	 * Creates a new Remote call via TCP Connection
	 * 
	 * @param server
	 *            The server
	 * @param port
	 *            The port
	 * @param clientHandlerID
	 *            The id of the handler. Must be the same as registered on the
	 *            RemoteServer.
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public RemoteCall(String server, int port, String clientHandlerID) throws UnknownHostException, IOException
	{
		socket = new Socket(server, port);
		// A reply that takes longer than the default timeout of 120000 ms makes the read in
		// callWithTypes fail.
		socket.setSoTimeout(Constants.defaultTimeout);
		out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		// The header is flushed before the ObjectInputStream is built, because that constructor
		// blocks until the peer's header arrives.
		out.flush();
		in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
		// The first message names the handler the server should route this connection to.
		out.writeUTF(clientHandlerID);
		out.flush();
	}

	public void registerConverter(Class clazz, ParameterConverter conv)
	{
		converters.put(clazz, conv);
	}

	/**
	 * Walks up the superclass chain until a converter is found, but stops at Throwable. For
	 * example, an IOException finds a converter registered for Exception, while a converter for
	 * Object never applies to throwables. Interfaces are not searched, and a null object gets no
	 * converter.
	 */
	private ParameterConverter getConverter(Object obj)
	{
		ParameterConverter conv = null;
		if (obj != null)
		{
			Class cl = obj.getClass();
			while (cl != null && conv == null)
			{
				conv = converters.get(cl);
				cl = cl != Throwable.class ? cl.getSuperclass() : null;
			}
		}
		return conv;
	}

	/**
	 * Do a remote call for the given method
	 * 
	 * @param method
	 *            The method name.
	 * @param params
	 *            The Parameters.
	 * @return
	 */
	public Object call(String method, Object... params) throws RemoteCallException
	{
		if (params == null)
		{
			params = new Object[0];
		}
		// Types are the runtime classes, so call("add", 1, 2) sends {Integer, Integer}, and every
		// parameter must be non-null.
		Class<?>[] types = new Class[params.length];
		for (int i = 0; i < params.length; i++)
		{
			types[i] = params[i].getClass();
		}
		return callWithTypes(method, types, params);
	}

	public Object callWithTypes(String method, Class<?>[] types, Object... params) throws RemoteCallException
	{
		Object result = null;
		try
		{
			if (params == null)
			{
				params = new Object[0];
			}
			if (types == null)
			{
				types = new Class[0];
			}
			if (types.length != params.length)
			{
				throw new RemoteCallException("Number of Parameters does not match number of types.");
			}
			if (params.length > 0)
			{
				for (int i = 0; i < params.length; i++)
				{
					ParameterConverter conv = getConverter(params[i]);
					if (conv != null)
					{
						// The caller's array is changed in place.
						params[i] = conv.toSerializeableObject(params[i]);
					}
				}
			}
			out.writeUTF(method);
			out.writeObject(types);
			out.writeObject(params);
			out.flush();
			try
			{
				result = in.readObject();
			}
			catch (SocketTimeoutException ex)
			{
				// the answer may still come and would then be read as the answer of the next call.
				socket.close();
				throw ex;
			}
			// A server-side exception arrives as the result object and is rethrown here rather
			// than returned.
			if (result instanceof Throwable)
			{
				if (result instanceof RemoteCallException)
				{
					throw (RemoteCallException) result;
				}
				throw new RemoteCallException("Exception on Serverside", (Throwable) result);
			}
			// The returned stream reads and writes this connection's object streams, so it is used
			// before any further call.
			if (Constants.INPUTSTREAM_MARKER.equals(result))
			{
				result = new RemoteInputStream(in, out);
			}
			else if (Constants.OUTPUTSTREAM_MARKER.equals(result))
			{
				result = new RemoteOutputStream(in, out);
			}
		}
		catch (RemoteCallException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// Any other failure, such as IO or a class that cannot be loaded, is wrapped with an
			// empty message.
			throw new RemoteCallException("", ex);
		}
		return result;
	}

	/**
	 * After finishing with this remote call, dispose it to disconnect all
	 * connections.
	 */
	public void dispose() throws IOException
	{
		try
		{
			// The close request is answered by the server with null. Local streams are closed even
			// if this fails.
			call(ClientHandler.CLOSE_METHOD_NAME);
		}
		catch (RemoteCallException e)
		{
			Log.getLogger(RemoteCall.class).warn("Could not close connection cleanly.", e);
		}
		out.close();
		in.close();
		socket.close();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// The declared parameter types are sent, so primitive types survive. When a method has no
		// arguments, args is null, and callWithTypes turns it into an empty array.
		return callWithTypes(method.getName(), method.getParameterTypes(), args);
	}

	@SuppressWarnings("unchecked")
	public <T> T createProxy(Class<T> service)
	{
		return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[]
		{ service }, this);
	}
	
	public static void dispose(Object proxy) throws IOException
	{
		// Works only for proxies made by createProxy; any other handler fails the cast.
		RemoteCall call = (RemoteCall) Proxy.getInvocationHandler(proxy);
		call.dispose();
	}

}
