package de.bramezo.remotecall;

public interface Constants
{
	public static final String PLUGIN_ID = Constants.class.getName();
	public static final int defaultTimeout = 120000;
	public static final String INPUTSTREAM_MARKER = "xx__inputStreamMarker";
	public static final String OUTPUTSTREAM_MARKER = "xx__outputStreamMarker";
	public static final byte[] INPUTSTREAM_END_MARKER = { 0, 2, 5, 0, 7 };
	public static final byte[] OUTPUTSTREAM_END_MARKER = { 1, 2, 5, 0, 7 };

	// configuration keys
	/**
	 * The name of the backend host. Used by the clients to connect to the
	 * backend.<br/>
	 * Value: String
	 */
	public static final String BACKEND_HOST_NAME_KEY = "backend.host.name";
	/**
	 * The port of the backend host. Used by the clients to connect to the
	 * backend.<br/>
	 * Value: int
	 */
	public static final String BACKEND_HOST_PORT_KEY = "backend.host.port";
}
