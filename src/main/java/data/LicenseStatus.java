/*
 * Plain data with public fields; nothing checks the date format.
 */
package data;

/** State of one product (sku) within a licence, as the licensing library reports it. */
public class LicenseStatus
{
	public String sku;
	/** Last day of the licence, yyyy-MM-dd. */
	public String expiryDate;
}
