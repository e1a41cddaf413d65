/*
 * Sends bytes written on the client to an OutputStream returned by a remote call, as serialized
 * byte arrays on the call's shared object streams. Closing sends an end marker and waits for the
 * server to echo it.
 */
package de.bramezo.remotecall;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RemoteOutputStream extends OutputStream
{
	private ObjectInputStream in;
	private ObjectOutputStream out;

	public RemoteOutputStream(ObjectInputStream in, ObjectOutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException
	{
		throw new IOException("This method is not supported");
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// The slice is copied, so only len bytes travel. Nothing is flushed here, so data may stay
		// buffered until close.
		byte[] buf = new byte[len];
		System.arraycopy(b, off, buf, 0, len);
		out.writeObject(buf);
		out.reset();
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		out.writeObject(Constants.OUTPUTSTREAM_END_MARKER);
		out.flush();
		try
		{
			// The connection is only ready for the next call once the echoed marker has been read.
			byte[] buf = (byte[]) in.readObject();
			if (buf.length != Constants.OUTPUTSTREAM_END_MARKER.length
					|| !Arrays.equals(buf, Constants.OUTPUTSTREAM_END_MARKER))
			{
				throw new IOException("Network Stream not closed correctly."); 
			}
		}
		catch (ClassNotFoundException e)
		{
			// will never happen
		}
	}
}
