/*
 * Rebuilds a byte stream from serialized byte-array chunks read off an object stream. The stream
 * ends when a chunk equal to the end marker arrives. Only bulk reads are supported.
 */
package de.bramezo.remotecall;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RemoteInputStream extends InputStream
{
	private ObjectInputStream in;
	private OutputStream out;
	private byte[] buf = new byte[0];
	/**
	 * Index of the next unread byte in buf. When it equals buf.length, the next chunk is fetched,
	 * so the initially empty buffer forces a fetch on the first read.
	 */
	private int pos = 0;
	private boolean endReached = false;

	public RemoteInputStream(ObjectInputStream in, ObjectOutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	@Override
	public int read() throws IOException
	{
		throw new IOException("This method is not supported");
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (endReached)
		{
			return -1;
		}
		if (pos == buf.length)
		{
			try
			{
				buf = (byte[]) in.readObject();
				if (buf.length == Constants.INPUTSTREAM_END_MARKER.length && Arrays.equals(buf, Constants.INPUTSTREAM_END_MARKER))
				{
					buf = null;
					endReached = true;
					return -1;
				}
			}
			catch (ClassNotFoundException e)
			{
				// will never happen
			}
			pos = 0;
		}
		// A single read never spans two chunks. For example, len 100 with 30 bytes left in the
		// chunk copies and returns 30.
		int count = Math.min(len, buf.length - pos);
		System.arraycopy(buf, pos, b, off, count);
		pos += count;
		return count;
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		if (!endReached)
		{
			// read the remaining chunks up to the end marker, so that the next call gets its own result.
			transferTo(OutputStream.nullOutputStream());
		}
	}
}
