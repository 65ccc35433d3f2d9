/*
 * Immutable value that the library fills: a product code, its latest version, where to get the
 * update and a hint text, all in public final fields.
 */
package model;

/** Update offer for a product, created by the licensing library. */
public class ProductUpdateInfo
{
	public final String productCode;
	public final String latestVersion;
	public final String updateLink;
	public final String updateHint;

	public ProductUpdateInfo(String productCode, String latestVersion, String updateLink, String updateHint)
	{
		this.productCode = productCode;
		this.latestVersion = latestVersion;
		this.updateLink = updateLink;
		this.updateHint = updateHint;
	}
}
