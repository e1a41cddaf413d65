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

public class DefaultClientHandler implements ClientHandler
{
    private static final Log LOG = Log.getLogger(DefaultClientHandler.class);
    private Object target = this;
    private String resetAfterMethod = null;
    
    private Map<Class, ParameterConverter> converters = new HashMap<Class, ParameterConverter>();
    
    private Class<?>[] callableInterfaces;
    
    public DefaultClientHandler()
    {
        
    }
    
    public DefaultClientHandler(Object target)
    {
        setTarget(target);
    }
    
    public void registerConverter(Class clazz, ParameterConverter conv)
    {
        converters.put(clazz, conv);
    }

    private ParameterConverter getConverter(Object obj)
    {
        Class cl = obj.getClass();
        ParameterConverter conv = null;
        while(cl != null && conv == null)
        {
            conv = converters.get(cl);
            if(cl != Throwable.class)
            {
                cl = cl.getSuperclass();
            }
        }
        return conv;
    }

    @Override
    public void handleClient(Socket sock, ObjectInputStream in, ObjectOutputStream out) throws IOException, RemoteCallException 
    {
        boolean closed = false;
        while(closed == false && sock.isClosed() == false && sock.isInputShutdown() == false && sock.isOutputShutdown() == false)
        {
            Object ret = null;
            String smethod = null;
            try
            {
                smethod = in.readUTF();
                Class<?>[] types = (Class<?>[]) in.readObject();
                Object[] params = (Object[]) in.readObject();
                if("___ClientHandlerClose".equals(smethod))
                {
                    out.writeObject(null);
                    out.flush();
                    closed = true;
                    continue;
                }
                checkMethodAllowed(smethod, types);
                Method method = target.getClass().getMethod(smethod, types);
                for(int i = 0; i < params.length; i++)
                {
                    ParameterConverter conv = getConverter(types[i]);
                    if(conv != null)
                    {
                        params[i] = conv.fromSerializeableObject(params[i]);
                    }
                }
                ret = method.invoke(target, params);
            }
            catch (EOFException ex)
            {
                break;
            }
            catch(InvocationTargetException ex)
            {
                ret = ex.getTargetException(); 
                LOG.warn("", ex);
            }
            catch (Exception ex)
            {
                LOG.warn("", ex);
                ret = new RemoteCallException("Exception while calling remote method. For details see server log: " + ex.getLocalizedMessage()); 
            }
            
            if(ret instanceof InputStream)
            {
                handleStream(in, out, (InputStream) ret);
            }
            else if(ret instanceof OutputStream)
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
            catch(SocketException ex)
            {
                // Ignore, socketIsClosed
            }
            if(Utilities.equals(resetAfterMethod, smethod))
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
        while(count >= 0)
        {
            if(count > 0)
            {
                if(count < buf.length)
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
                if(in.available() > 0)
                {
                    break;
                }
            }
            count = returnedStream.read(buf);
        }
        returnedStream.close();
        if(in.available() == 0)
        {
            out.writeObject(Constants.INPUTSTREAM_END_MARKER);
            out.flush();
        }
        else
        {
            in.readByte();
        }
    }

    private void handleStream(ObjectInputStream in, ObjectOutputStream out, OutputStream returnedStream) throws IOException
    {
        out.writeObject(Constants.OUTPUTSTREAM_MARKER);
        out.flush();
        byte[] buf = null;
        try
        {
            while(true)
            {
                buf = (byte[]) in.readObject();
                if(buf.length == Constants.OUTPUTSTREAM_END_MARKER.length)
                {
                    if(Arrays.equals(buf, Constants.OUTPUTSTREAM_END_MARKER))
                    {
                        buf = null;
                        out.writeObject(Constants.OUTPUTSTREAM_END_MARKER);
                        out.flush();
                        break;
                    }
                }
                returnedStream.write(buf);
            }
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
        if(callableInterfaces != null)
        {
            boolean callable = false;
            for(Class<?> clazz : callableInterfaces)
            {
                Method m = null;
                try
                {
                    m = clazz.getDeclaredMethod(smethod, types);
                }
                catch(NoSuchMethodException ex)
                {
                    // Not in this interface, try the next one
                }
                if(m != null)
                {
                    callable = true;
                    break;
                }
            }
            if(callable == false)
            {
                throw new IllegalArgumentException("The method '" + smethod + "' cannot be called in this Object, because non"
                        + "of the defined interfaces has such an method.");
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

    public void setResetAfterMethod(String resetAfterMethod)
    {
        this.resetAfterMethod = resetAfterMethod;
    }
}
