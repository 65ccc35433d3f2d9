/*
 * Immutable customer record: public final fields set once by the constructor, with no null checks.
 */
package model;

/** Customer data created by the licensing library. */
public class CustomerInfo
{
	public final String id;
	public final String name;
	public final String email;

	public CustomerInfo(String id, String name, String email)
	{
		this.id = id;
		this.name = name;
		this.email = email;
	}
}
