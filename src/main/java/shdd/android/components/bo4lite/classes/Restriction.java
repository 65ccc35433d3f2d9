/*
 * Both elements are optional, so a missing Name or Value leaves that field null.
 */
package shdd.android.components.bo4lite.classes;

import org.simpleframework.xml.Element;

/** A named restriction of a licence, part of its signed data. */
public class Restriction
{
	@Element(name = "Name", required = false) public String name;
	@Element(name = "Value", required = false) public String value;
}
