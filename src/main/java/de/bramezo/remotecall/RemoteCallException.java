package de.bramezo.remotecall;

/**
 * Thrown when a remote call fails. It is sent from the server to the client
 * inside the stream, so it stays serializable.
 */
public class RemoteCallException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RemoteCallException(String message)
	{
		super(message);
	}

	public RemoteCallException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
