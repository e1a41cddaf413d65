package de.bramezo.remotecall;

public interface Constants
{
    public static final String PLUGIN_ID = Constants.class.getName();
    
    public static final int defaultTimeout = 120000;
    
    public static final String INPUTSTREAM_MARKER = "xx__inputStreamMarker";
    public static final String OUTPUTSTREAM_MARKER = "xx__outputStreamMarker";
    
    public static final byte[] INPUTSTREAM_END_MARKER = { 00, 02, 05, 00, 07 };
    public static final byte[] OUTPUTSTREAM_END_MARKER = { 01, 02, 05, 00, 07 };
    
    public static final String BACKEND_HOST_NAME_KEY = "backend.host.name";
    public static final String BACKEND_HOST_PORT_KEY = "backend.host.port";
    
}
