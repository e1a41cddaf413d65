package de.bramezo.configuration;

public class ConfigurationFactory
{
	/**
	 * @return the configuration of the application, read from the Java system
	 *         properties (-Dkey=value).
	 */
	public static Configuration getApplicationConfiguration()
	{
		return new Configuration(System.getProperties());
	}
}
