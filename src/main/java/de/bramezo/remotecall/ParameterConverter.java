/*
 * Converts values to a serializable form and back again.
 */
package de.bramezo.remotecall;

public interface ParameterConverter
{
	public Object toSerializeableObject(Object obj);

	public Object fromSerializeableObject(Object serialized);
}
