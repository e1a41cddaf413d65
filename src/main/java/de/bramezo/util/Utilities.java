package de.bramezo.util;

import java.util.Objects;

public class Utilities
{
	/**
	 * @return true when both objects are null or equal.
	 */
	public static boolean equals(Object first, Object second)
	{
		return Objects.equals(first, second);
	}
}
