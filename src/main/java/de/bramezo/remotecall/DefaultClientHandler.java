package de.bramezo.remotecall;

import de.bramezo.log.Log;
import de.bramezo.util.Utilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * DefaultClientHandler is the "standart" implementation of the ClientHandler.
 * If it is constructed without an argument the ClientHandler may only offer
 * methods on itself. This is not the expected case, so you should alwaysuse a
 * class which implements the methods you want to offer via Remote Calls.<br/>
 * <br>
 * If you instantiate The DefaultClientHandler with an target the
 * Remote-DefaultClientHandler will call Methods on this target.
 */
public class DefaultClientHandler implements ClientHandler
{
	private static final Log LOG = Log.getLogger(DefaultClientHandler.class);

	/**
	 * The target object where the methods will be called.
	 */
	private Object target = this;

	private String resetAfterMethod = null;
	private Map<Class, ParameterConverter> converters = new HashMap<Class, ParameterConverter>();
	/** If this is not null than only methods declared in these interfaces can be called. */
	private Class<?>[] callableInterfaces;
	
	
	public DefaultClientHandler()
	{
		
	}
	
	/**
	 * Creates a DefaultClientHandler with an active target. Only targets with
	 * object types which are serializable are working here.
	 * 
	 * @param target The target where the methods are called.
	 */
	public DefaultClientHandler(Object target)
	{
		setTarget(target);
	}

	public void registerConverter(Class clazz, ParameterConverter conv)
	{
		converters.put(clazz, conv);
	}

	private ParameterConverter getConverter(Class cl)
	{
		ParameterConverter conv = null;
		while (cl != null && conv == null)
		{
			conv = converters.get(cl);
			cl = cl != Throwable.class ? cl.getSuperclass() : null;
		}
		return conv;
	}

	@Override
	public void handleClient(Socket sock, ObjectInputStream in, ObjectOutputStream out) throws IOException, RemoteCallException
	{
		boolean closed = false;
		while (!closed && !sock.isClosed() && !sock.isInputShutdown() && !sock.isOutputShutdown())
		{
			Object ret = null;
			String smethod = null;
			try
			{
				smethod = in.readUTF();
				Class<?>[] types = (Class<?>[]) in.readObject();
				Object[] params = (Object[]) in.readObject();
				if (CLOSE_METHOD_NAME.equals(smethod))
				{
					// this connection has closed, no more calls will be send
					// No more requests will come. closed = true indicates that this
					// will be the last Message be sent.
					out.writeObject(null);
					out.flush();
					closed = true;
					continue;
				}
				checkMethodAllowed(smethod, types);
				Method method = target.getClass().getMethod(smethod, types);
				for (int i = 0; i < params.length; i++)
				{
					ParameterConverter conv = getConverter(types[i]);
					if (conv != null)
					{
						params[i] = conv.fromSerializeableObject(params[i]);
					}
				}
				ret = method.invoke(target, params);
			}
			catch (EOFException ex)
			{
				// Connection has been closed, a new EOFException will be thrown
				// later.
				break;
			}
			catch (InvocationTargetException ex)
			{
				ret = ex.getTargetException();
				LOG.warn("", ex);
			}
			catch (Exception ex)
			{
				LOG.warn("", ex);
				ret = new RemoteCallException("Exception while calling remote method. For details see server log: " + ex.getLocalizedMessage());
			}
			if (ret instanceof InputStream)
			{
				handleStream(in, out, (InputStream) ret);
			}
			else if (ret instanceof OutputStream)
			{
				handleStream(in, out, (OutputStream) ret);
			}
			else
			{
				out.writeObject(ret);
			}
			try
			{
				out.flush();
				out.reset();
			}
			catch (SocketException sex)
			{
				// We ignore socket exceptions. All goes well.
			}
			if (Utilities.equals(resetAfterMethod, smethod))
			{
				out.reset();
			}
		}
		LOG.debug("Client Handled: " + sock);
	}

	private void handleStream(ObjectInputStream in, ObjectOutputStream out, InputStream returnedStream) throws IOException
	{
		out.writeObject(Constants.INPUTSTREAM_MARKER);
		byte[] buf = new byte[65536];
		int count = returnedStream.read(buf);
		while (count >= 0)
		{
			if (count > 0)
			{
				if (count < buf.length)
				{
					byte[] b = new byte[count];
					System.arraycopy(buf, 0, b, 0, count);
					out.writeObject(b);
				}
				else
				{
					out.writeObject(buf);
				}
				out.flush();
				out.reset();

				if (in.available() > 0)
				{
					// The Client has send something, probably he closed
					// the stream.
					break;
				}
			}
			count = returnedStream.read(buf);
		}
		returnedStream.close();
		if (in.available() == 0)
		{
			out.writeObject(Constants.INPUTSTREAM_END_MARKER);
			out.flush();
		}
		else
		{
			in.readByte(); // Reads the byte the client sent on closing.
		}
	}

	private void handleStream(ObjectInputStream in, ObjectOutputStream out, OutputStream returnedStream) throws IOException
	{
		out.writeObject(Constants.OUTPUTSTREAM_MARKER);
		out.flush();

		byte[] buf = null;
		try
		{
			buf = (byte[]) in.readObject();
			while (buf.length != Constants.OUTPUTSTREAM_END_MARKER.length || !Arrays.equals(buf, Constants.OUTPUTSTREAM_END_MARKER))
			{

				returnedStream.write(buf);
				buf = (byte[]) in.readObject();
			}
			out.writeObject(Constants.OUTPUTSTREAM_END_MARKER);
			out.flush();
			returnedStream.flush();
			returnedStream.close();
		}
		catch (ClassNotFoundException e)
		{
			LOG.error("", e);
		}
	}

	private void checkMethodAllowed(String smethod, Class<?>[] types) throws NoSuchMethodException, SecurityException
	{
		if (callableInterfaces != null)
		{
			boolean callable = false;
			for (Class<?> clazz : callableInterfaces)
			{
				Method m = null;
				try
				{
					m = clazz.getDeclaredMethod(smethod, types);
				}
				catch (NoSuchMethodException ex)
				{
					// not declared in this interface, try the next one
				}
				if (m != null)
				{
					callable = true;
					break;
				}
			}
			if (!callable)
			{
				throw new IllegalArgumentException(
						"The method '" + smethod + "' cannot be called in this Object, because nonof the defined interfaces has such an method.");
			}
		}
	}
	
	public void setTarget(Object target)
	{
		this.target = target;
	}

	public void setTarget(Object target, Class<?>... callableInterfaces)
	{
		this.target = target;
		this.callableInterfaces = callableInterfaces;
	}

	public String getResetAfterMethod()
	{
		return resetAfterMethod;
	}

	/**
	 * Sets the name of a method after whose call the output stream is reset.
	 * 
	 * @param resetAfterMethod The method name.
	 */
	public void setResetAfterMethod(String resetAfterMethod)
	{
		this.resetAfterMethod = resetAfterMethod;
	}
}
