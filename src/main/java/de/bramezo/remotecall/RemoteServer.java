/*
 * Accepts TCP connections on one background thread and passes each to a new worker thread. The
 * worker dispatches the connection to the ClientHandler registered under the id the client sends
 * first. stop clears the shared volatile run flag, and the accept loop rechecks that flag at least
 * once per accept timeout before the server socket is closed.
 */
package de.bramezo.remotecall;

import de.bramezo.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class RemoteServer
{
	private static final Log LOG = Log.getLogger(RemoteServer.class);
	private volatile boolean run = true;
	private ServerSocket socket;
	private int port;
	private Thread serverThread;
	private Map<String, ClientHandler> handlers = new HashMap<String, ClientHandler>();
	private int clientCounter;

	public RemoteServer(int port)
	{
		this.port = port;
	}

	public void start() throws IOException
	{
		socket = new ServerSocket(port);
		// The one-second accept timeout wakes the loop regularly so it notices run turning false.
		socket.setSoTimeout(1000);

		serverThread = new Thread("RemoteServer")
		{
			@Override
			public void run()
			{
				while (run)
				{
					try
					{
						Socket sock = socket.accept();
						if (sock != null)
						{
							sock.setSoTimeout(Constants.defaultTimeout);
							// The output stream is created and flushed before the input stream is
							// opened, because the ObjectInputStream constructor blocks until it
							// reads the peer's stream header; reversing the order on both ends
							// could deadlock.
							ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(sock.getOutputStream()));
							out.flush();
							final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(sock.getInputStream()));
							// The handler id is read on the accept thread, so a slow client delays
							// acceptance of further connections until it sends the id or the
							// socket timeout expires.
							final String handlerid = in.readUTF();
							Thread t = new Thread("RemoteServerWorker " + clientCounter++)
							{
								@Override
								public void run()
								{
									ClientHandler handler = handlers.get(handlerid);
									// try-with-resources closes the socket even when the handler
									// throws.
									try (sock)
									{
										handler.handleClient(sock, in, out);
										try
										{
											out.close();
										}
										catch (SocketException sex)
										{
											// socket exception can be ignored.
											// codewise they should not occur.
											sex.printStackTrace();
										}
										in.close();
										sock.close();
									}
									catch (Exception e)
									{
										LOG.error("unable to handle client", e);
									}
								}
							};
							t.start();
						}
					}
					catch (SocketTimeoutException sotex)
					{
						// Timeout is set to notice server shutdown.
						// No messages here.
					}
					catch (Exception ex)
					{
						LOG.warn("error while accepting connection", ex);
					}
				}
			}
		};
		serverThread.start();
	}

	public void registerClientHandler(String id, ClientHandler handler)
	{
		handlers.put(id, handler);
	}

	public void stop() throws IOException
	{
		run = false;
		// Polls every 100 ms for up to two seconds for the accept thread to exit, then closes the
		// server socket.
		long deadline = System.currentTimeMillis() + 2000;
		while (serverThread != null && serverThread.isAlive() && System.currentTimeMillis() < deadline)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				// nothing
			}
		}
		if (socket != null)
		{
			socket.close();
		}
	}
}
