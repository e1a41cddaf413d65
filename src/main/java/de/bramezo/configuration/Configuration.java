/*
 * Wraps a Properties object and reads values by key, falling back to the given default when the
 * key is absent.
 */
package de.bramezo.configuration;

import java.util.Properties;

/**
 * A set of configuration values, read by key.
 */
public class Configuration
{
	private final Properties properties;

	public Configuration(Properties properties)
	{
		this.properties = properties;
	}

	public String getString(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}

	public int getInt(String key, int defaultValue)
	{
		String value = properties.getProperty(key);
		// Spaces are trimmed first, so " 8080 " gives 8080; a non-numeric value throws
		// NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
