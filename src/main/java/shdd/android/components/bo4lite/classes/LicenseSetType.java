/*
 * Simple XML binding: strict=false ignores unknown elements, and a missing licenses list keeps the
 * empty default.
 */
package shdd.android.components.bo4lite.classes;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** The licences of a customer, as the licence server sends them (XML). */
@Root(strict = false)
public class LicenseSetType
{
	@ElementList(name = "licenses", required = false)
	public List<LicenseType> licenses = new ArrayList<>();
}
