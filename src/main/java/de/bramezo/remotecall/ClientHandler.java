package de.bramezo.remotecall;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A ClientHandler is responsible for handling a client after the connection is
 * created.
 */
public interface ClientHandler
{
	public static final String CLOSE_METHOD_NAME = "___ClientHandlerClose";
	/**
	 * Handles the client
	 * 
	 * @param sock
	 *            The socket
	 * @param in
	 *            the ObjectInputStream
	 * @param out
	 *            The ObjectOutputStream
	 * @throws IOException
	 * @throws RemoteCallException
	 */
	void handleClient(Socket sock, ObjectInputStream in, ObjectOutputStream out) throws IOException, RemoteCallException;
}
