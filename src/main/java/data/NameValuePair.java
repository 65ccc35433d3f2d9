/*
 * Immutable pair: both fields are final and set only by the constructor, and either may be null.
 */
package data;

/** A name and a value, e.g. one HTTP header, exchanged with the licensing library. */
public class NameValuePair
{
	private final String name;
	private final String value;

	public NameValuePair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
