/*
 * Wraps a java.util.logging Logger named after the given class, mapping error to SEVERE, warn to
 * WARNING and debug to FINE.
 */
package de.bramezo.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logger of the bramezo classes. It hands on to java.util.logging.
 */
public class Log
{
	private final Logger logger;

	private Log(Logger logger)
	{
		this.logger = logger;
	}

	public static Log getLogger(Class<?> clazz)
	{
		return new Log(Logger.getLogger(clazz.getName()));
	}

	public void error(String message, Throwable throwable)
	{
		logger.log(Level.SEVERE, message, throwable);
	}

	public void warn(String message, Throwable throwable)
	{
		logger.log(Level.WARNING, message, throwable);
	}

	public void debug(String message)
	{
		// FINE is below the default INFO threshold, so these messages appear only once a level is
		// lowered.
		logger.fine(message);
	}
}
