/*
 * Exercises the remote call layer end to end against a real RemoteServer on a free local port.
 * Each test gets a fresh server with two handlers: the Service id, limited to the Service
 * interface, and "other", built from a Target alone. Clients are RemoteCall instances or proxies
 * over them. The tests check routing by id, exceptions reaching the caller, returned streams,
 * parameter converters, timeouts and clean disposal. Several tests make a further call after a
 * stream or failure, to show the connection is still in step.
 */
package de.bramezo.remotecall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class RemoteCallTest
{
	public interface Service
	{
		String greet(String word);

		String fail() throws RemoteCallException;

		InputStream read(int size);

		OutputStream write();

		String describe(Celsius temperature);

		String report(Exception ex);
	}

	/** Not serializable: it crosses the connection only through a converter. */
	public static class Celsius
	{
		/**
		 * The field is package-visible so the converter and Target can read it directly.
		 */
		final double degrees;

		public Celsius(double degrees)
		{
			this.degrees = degrees;
		}
	}

	public static class CelsiusConverter implements ParameterConverter
	{
		@Override
		public Object toSerializeableObject(Object obj)
		{
			// Autoboxes the double to a Double, which is what fromSerializeableObject casts back
			// on the other side.
			return ((Celsius) obj).degrees;
		}

		@Override
		public Object fromSerializeableObject(Object serialized)
		{
			return new Celsius((Double) serialized);
		}
	}

	/**
	 * Besides the Service methods it has add, slow and secret, which only a handler not limited to
	 * Service may call.
	 */
	public static class Target implements Service
	{
		final String name;
		/**
		 * Collects whatever the caller writes through the stream returned by write, for comparison
		 * after the stream is closed.
		 */
		final ByteArrayOutputStream written = new ByteArrayOutputStream();

		public Target(String name)
		{
			this.name = name;
		}

		public String greet(String word)
		{
			return name + ": " + word;
		}

		public int add(Integer a, int b)
		{
			return a + b;
		}

		public String slow(String word) throws InterruptedException
		{
			// 500 ms is longer than the 200 ms socket timeout set in the timeout test, so that
			// call is sure to time out.
			Thread.sleep(500);
			return greet(word);
		}

		public String fail()
		{
			throw new IllegalStateException("failed in " + name);
		}

		public InputStream read(int size)
		{
			return new ByteArrayInputStream(bytes(size));
		}

		public OutputStream write()
		{
			return written;
		}

		public String describe(Celsius temperature)
		{
			return temperature.degrees * 9 / 5 + 32 + " F";
		}

		public String report(Exception ex)
		{
			return "reported " + ex.getMessage();
		}

		public String secret()
		{
			return "secret of " + name;
		}
	}

	private RemoteServer server;
	private int port;
	private Target target = new Target("main");
	private DefaultClientHandler handler = new DefaultClientHandler();

	static byte[] bytes(int size)
	{
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
		{
			// Adding i/256 stops the pattern from repeating every 256 bytes: index 1 gives 31,
			// while index 257 gives (7967 + 1) mod 256 = 32.
			data[i] = (byte) (i * 31 + i / 256);
		}
		return data;
	}

	@BeforeEach
	void startServer() throws Exception
	{
		// Binding port 0 gets a free port from the system; the socket is closed so RemoteServer
		// can bind it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// Passing Service.class limits the main handler to that interface's methods, which is why
		// secret is rejected later.
		handler.setTarget(target, Service.class);
		server = new RemoteServer(port);
		server.registerClientHandler(Service.class.getName(), handler);
		server.registerClientHandler("other", new DefaultClientHandler(new Target("other")));
		server.start();
	}

	@AfterEach
	void stopServer() throws Exception
	{
		server.stop();
	}

	private Service proxy() throws Exception
	{
		return new RemoteCall("127.0.0.1", port, Service.class.getName()).createProxy(Service.class);
	}

	@Test
	void serverHandsEachConnectionToTheHandlerOfItsId() throws Exception
	{
		RemoteCall main = new RemoteCall("127.0.0.1", port, Service.class.getName());
		RemoteCall other = new RemoteCall("127.0.0.1", port, "other");
		assertEquals("main: hi", main.call("greet", "hi"));
		assertEquals("other: hi", other.call("greet", "hi"));
		assertEquals(5, other.callWithTypes("add", new Class<?>[] { Integer.class, int.class }, 2, 3));
		assertThrows(RemoteCallException.class, () -> other.callWithTypes("greet", new Class<?>[] { String.class, String.class }, "hi"));
		main.dispose();
		other.dispose();
		RemoteCall unknown = new RemoteCall("127.0.0.1", port, "unknown");
		// The unknown id is expected to fail with RemoteCallException within 10 seconds instead of
		// hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(RemoteCallException.class, () -> unknown.call("greet", "hi")));
	}

	@Test
	void callThatOutlastsTheTimeoutLeavesNoAnswerForTheNextCall() throws Exception
	{
		// The instance initializer runs after the RemoteCall constructor, so it sets a 200 ms read
		// timeout on the socket that constructor created.
		RemoteCall other = new RemoteCall("127.0.0.1", port, "other")
		{
			{
				socket.setSoTimeout(200);
			}
		};
		assertThrows(RemoteCallException.class, () -> other.call("slow", "late"));
		// Waiting 800 ms lets the late answer to slow arrive; the next call must still fail rather
		// than return that stale answer.
		Thread.sleep(800);
		assertThrows(RemoteCallException.class, () -> other.call("greet", "next"));
	}

	@Test
	void serviceUtilitiesProxyUsesConfiguredServerAndDisposesCleanly() throws Exception
	{
		List<LogRecord> warnings = new ArrayList<LogRecord>();
		// Records everything logged by RemoteCall's logger, so the test can assert that disposing
		// logs no warnings.
		Handler collector = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				warnings.add(record);
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		Logger.getLogger(RemoteCall.class.getName()).addHandler(collector);
		CountDownLatch handled = new CountDownLatch(1);
		// Replaces the Service handler with a wrapper that counts down only after handleClient
		// returns, so awaiting it shows the server side has finished the connection.
		server.registerClientHandler(Service.class.getName(), (sock, in, out) ->
		{
			handler.handleClient(sock, in, out);
			handled.countDown();
		});
		// ServiceUtilities is given the host and port through these properties, and the finally
		// block clears them so later tests are unaffected.
		System.setProperty(Constants.BACKEND_HOST_NAME_KEY, "127.0.0.1");
		System.setProperty(Constants.BACKEND_HOST_PORT_KEY, String.valueOf(port));
		try
		{
			Service service = ServiceUtilities.getRemoteInstance(Service.class);
			assertEquals("main: configured", service.greet("configured"));
			ServiceUtilities.dispose(service);
			assertTrue(handled.await(5, TimeUnit.SECONDS));
			assertEquals(List.of(), warnings);
		}
		finally
		{
			Logger.getLogger(RemoteCall.class.getName()).removeHandler(collector);
			System.clearProperty(Constants.BACKEND_HOST_NAME_KEY);
			System.clearProperty(Constants.BACKEND_HOST_PORT_KEY);
		}
	}

	@Test
	void targetExceptionReachesCallerAndInterfacesLimitTheMethods() throws Exception
	{
		Service service = proxy();
		RemoteCallException ex = assertThrows(RemoteCallException.class, () -> service.fail());
		IllegalStateException cause = assertInstanceOf(IllegalStateException.class, ex.getCause());
		assertEquals("failed in main", cause.getMessage());

		// The proxy's invocation handler is the RemoteCall itself, which allows a by-name call to
		// a method the interface lacks.
		RemoteCall main = (RemoteCall) java.lang.reflect.Proxy.getInvocationHandler(service);
		assertThrows(RemoteCallException.class, () -> main.call("secret"));
		RemoteCall other = new RemoteCall("127.0.0.1", port, "other");
		// The "other" handler was built without an interface, so the same method succeeds there.
		assertEquals("secret of other", other.call("secret"));
		// A rejected call must leave the main connection usable.
		assertEquals("main: still there", service.greet("still there"));
		main.dispose();
		other.dispose();
	}

	@Test
	void returnedInputStreamIsReadWholeThenTheNextCallAnswers() throws Exception
	{
		Service service = proxy();
		try (InputStream in = service.read(200000))
		{
			// 200000 bytes are read to the end before the next call shares the connection.
			assertArrayEquals(bytes(200000), in.readAllBytes());
		}
		assertEquals("main: next", service.greet("next"));
		ServiceUtilities.dispose(service);
	}

	@Test
	void returnedOutputStreamReceivesWhatTheCallerWrites() throws Exception
	{
		Service service = proxy();
		try (OutputStream out = service.write())
		{
			out.write(bytes(1000));
			// Writes 69990 bytes from offset 10, so 70990 bytes are sent in all across the two
			// writes.
			out.write(bytes(70000), 10, 69990);
		}
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(bytes(1000));
		expected.write(bytes(70000), 10, 69990);
		assertArrayEquals(expected.toByteArray(), target.written.toByteArray());
		assertEquals("main: next", service.greet("next"));
		ServiceUtilities.dispose(service);
	}

	@Test
	void convertedParameterReachesTheTargetAsTheCallerPassedIt() throws Exception
	{
		// The converter is registered on both sides: the client turns Celsius into a Double and
		// the handler rebuilds it, so 100 degrees gives 100*9/5+32 = 212.0 F.
		handler.registerConverter(Celsius.class, new CelsiusConverter());
		RemoteCall call = new RemoteCall("127.0.0.1", port, Service.class.getName());
		call.registerConverter(Celsius.class, new CelsiusConverter());
		assertEquals("212.0 F", call.createProxy(Service.class).describe(new Celsius(100)));
		call.dispose();
	}

	@Test
	void exceptionParameterIsPassedWithoutConverter() throws Exception
	{
		Service service = proxy();
		// Exceptions are Serializable, so this call needs no converter; the timeout bounds a hang
		// if the call does not return.
		assertEquals("reported bad input", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> service.report(new RuntimeException("bad input"))));
		ServiceUtilities.dispose(service);
	}

	@Test
	void closingAnInputStreamPartWayKeepsTheConnectionInStep() throws Exception
	{
		Service service = proxy();
		// One small and one large stream are each closed after 10 bytes, and the following call
		// must still get its own answer.
		for (int size : new int[] { 100, 200000 })
		{
			InputStream in = service.read(size);
			assertEquals(10, in.read(new byte[10], 0, 10));
			in.close();
			assertEquals("main: after " + size, service.greet("after " + size));
		}
		ServiceUtilities.dispose(service);
	}
}
