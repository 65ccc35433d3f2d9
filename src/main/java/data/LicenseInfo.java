/*
 * Plain data holder that the licensing library fills.
 */
package data;

/** A licence the licensing library holds for a product (sku), with the states of its products. */
public class LicenseInfo
{
	public String sku;
	/**
	 * Starts as an empty array, so code iterating it sees no entries rather than null.
	 */
	public LicenseStatus[] statuses = new LicenseStatus[0];

	/** The library answers with an array of licences. */
	public static LicenseInfo[] fromArray(Object[] array)
	{
		LicenseInfo[] licenses = new LicenseInfo[array.length];
		// Each element must be a LicenseInfo or the cast throws ClassCastException; null elements
		// are kept as null.
		for (int i = 0; i < array.length; i++)
			licenses[i] = (LicenseInfo) array[i];
		return licenses;
	}
}
