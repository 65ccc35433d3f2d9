/*
 * Holds a license record read from XML by the Simple XML framework. Once reading finishes, it
 * derives values from its raw text fields: a canonical check string, a hash string with its
 * encrypted key part, and typed numbers and dates. The @Commit hook builds the strings first,
 * while the raw texts still exist, and only then parses those texts and nulls them out. After
 * deserialization, the parsed fields are the only place these values live.
 * getCorrectExpirationTime then combines the parsed expiration and activation dates into one
 * effective end date.
 */
package shdd.android.components.bo4lite.classes;

import android.text.TextUtils;

import license.DateTransform;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

public class LicenseType
{
	/**
	 * Used only for its length of 23 characters: treatDate cuts date strings to it, which keeps
	 * seconds plus three fraction digits.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.fff";
	@Element(name = "ActivationId") public String activationId;
	@Element(name = "ActivationKey") public String activationKey;
	@Element(name = "Id") public String id;
	@Element(name = "Name") public String name;
	@Element(name = "CreationTime") public Date createTime;
	@Element(name = "LicenseType") public String type;
	@Element(name = "IsStandalone") public boolean standalone;
	@Element(name = "ModificationTime") public Date updateTime;
	/**
	 * Kept as raw strings so initCheckString and initLicenseHashes see exactly the text the XML
	 * held; processProtectedFields parses and then clears them.
	 */
	@Element(name = "ValidityPeriod") private String validityPeriodStr;
	@Element(name = "ExpirationTime", required = false) private String expirationTimeStr;
	@Element(name = "Matter") private String matterStr;
	@Element(name = "Revision") public String revision;
	@ElementList(name = "Restrictions", required = false) public List<Restriction> restrictions;
	@Element(name = "InstancesCount") private String instanceCountStr;
	// Optional fields
	@Element(name = "Pcid", required = false) public String pcId;
	@Element(name = "Weight", required = false) public int weight;
	@Element(name = "ExpiringPeriod", required = false) public int expiringPeriod;
	@Element(name = "SerialNumber", required = false) public String serialNumber;
	@Element(name = "ActivationTime", required = false) private String activationTimeStr;
	// Unprotected fields
	@Element(name = "Signature") public String signature;
	// Parsed fields
	public int validityPeriod = -1;
	public int instanceCount;
	public long matter;
	public Date expirationTime;
	public Date activationTime;
	/**
	 * checkString holds the canonical protected fields. hashString and encryptedPartStr are null
	 * when there is no activationId, and empty when the activation key without dashes is not 30
	 * characters long.
	 */
	public String checkString;
	public String hashString;
	public String encryptedPartStr;

	/**
	 * Appends name=value; and reports whether it did so. Null or empty values are skipped, so
	 * absent fields leave no trace in the check string.
	 */
	private static boolean addProtectedField(StringBuilder fieldsStringBuilder, String fieldValue, String fieldName)
	{
		final boolean wasAdded = !TextUtils.isEmpty(fieldValue);

		if (wasAdded)
		{
			fieldsStringBuilder.append(fieldName);
			fieldsStringBuilder.append('=');
			fieldsStringBuilder.append(fieldValue);
			fieldsStringBuilder.append(';');
		}

		return wasAdded;
	}

	private void initCheckString()
	{
		StringBuilder fieldsStringBuilder = new StringBuilder();

		// activationId takes precedence; id is written under the same name only when activationId
		// is empty.
		if (!addProtectedField(fieldsStringBuilder, activationId, "id"))
			addProtectedField(fieldsStringBuilder, id, "id");

		// A Full license is written as type=0; other types go in as given.
		addProtectedField(fieldsStringBuilder, TextUtils.equals(type, "Full") ? "0" : type, "type");
		addProtectedField(fieldsStringBuilder, matterStr, "matter");
		addProtectedField(fieldsStringBuilder, instanceCountStr, "instances_count");
		addProtectedField(fieldsStringBuilder, validityPeriodStr, "validity_period");
		addProtectedField(fieldsStringBuilder, pcId, "pcid");
		addProtectedField(fieldsStringBuilder, treatDate(expirationTimeStr), "expiration_date");
		addProtectedField(fieldsStringBuilder, revision, "revision");

		// Restrictions are appended in list order under their own names. Null entries, unnamed
		// ones and ones with empty values are dropped.
		if (restrictions != null)
			for (Restriction restriction : restrictions)
				if (restriction != null && !TextUtils.isEmpty(restriction.name))
					addProtectedField(fieldsStringBuilder, restriction.value, restriction.name);

		final int resultLength = fieldsStringBuilder.length();

		// Strips the final separator. Example: activationId abc, type Full, matter 5 and nothing
		// else give id=abc;type=0;matter=5.
		if (resultLength > 0 && fieldsStringBuilder.charAt(resultLength - 1) == ';')
			fieldsStringBuilder.setLength(resultLength - 1);

		// Lowercases the whole remaining text, names and values alike. max equals the length after
		// the strip, so every character is covered.
		for (int i = 0, max = resultLength - 1; i < max; ++i)
			fieldsStringBuilder.setCharAt(i, Character.toLowerCase(fieldsStringBuilder.charAt(i)));

		checkString = fieldsStringBuilder.toString();
	}

	/**
	 * Builds activationId, then the first six key characters, then pcId, then the activation time
	 * if a validity period is set. The other 24 key characters become encryptedPartStr.
	 */
	private void initLicenseHashes()
	{
		if (!TextUtils.isEmpty(activationId))
		{
			final String fixedActivationKey = !TextUtils.isEmpty(activationKey) ? activationKey.replace("-", "") : "";

			if (fixedActivationKey.length() == 30)
			{
				StringBuilder hashStringBuilder = new StringBuilder(pcId != null ? pcId : "");

				if (isValidityPeriodSet())
				{
					final String activationTimeString = activationTimeStr != null ? activationTimeStr : "";

					hashStringBuilder.append(activationTimeString);

					// The .0000000 fraction is added whenever the text lacks it, including when
					// the activation time is absent and the text is empty.
					if (!activationTimeString.contains(".0000000"))
						hashStringBuilder.append(".0000000");
				}

				// Prefixes are inserted at index 0 in reverse order, so activationId ends up
				// before the six key characters.
				hashStringBuilder.insert(0, fixedActivationKey, 0, 6);
				hashStringBuilder.insert(0, activationId);
				hashString = hashStringBuilder.toString();
				encryptedPartStr = fixedActivationKey.substring(6);
				return;
			}

			encryptedPartStr = "";
			hashString = "";

			return;
		}

		encryptedPartStr = null;
		hashString = null;
	}

	/**
	 * Empty, 0 and -1 all mean no validity period.
	 */
	private boolean isValidityPeriodSet()
	{
		return !TextUtils.isEmpty(validityPeriodStr) && !validityPeriodStr.equals("0") && !validityPeriodStr.equals("-1");
	}

	/**
	 * Returns the earlier of expirationTime and activationTime plus validityPeriod days, using
	 * whichever exists, or Date(0) when neither does. Example: validityPeriod 30 adds
	 * 2,592,000,000 ms; the long constant keeps the product from overflowing int.
	 */
	public Date getCorrectExpirationTime()
	{
		Date fixedExpirationTime = new Date(0);
		final Date expirationTimeCopy = expirationTime;
		Date validityTime = null;

		// validity period is given in days
		if (activationTime != null && validityPeriod >= 0)
			validityTime = new Date(activationTime.getTime() + validityPeriod * 86400000L);

		if (expirationTimeCopy != null && validityTime != null)
			fixedExpirationTime = expirationTimeCopy.before(validityTime) ? expirationTimeCopy : validityTime;
		else if (expirationTimeCopy != null)
			fixedExpirationTime = expirationTimeCopy;
		else if (validityTime != null)
			fixedExpirationTime = validityTime;

		return fixedExpirationTime;
	}

	/**
	 * Simple XML calls this after all elements are set. The two init steps must come first because
	 * the clearing at the end nulls the raw strings they read.
	 */
	@Commit
	private void processProtectedFields()
	{
		initCheckString();
		initLicenseHashes();

		try
		{
			// Each parse is guarded separately, so one bad value leaves only its own field at its
			// default (0, -1 or null).
			if (!TextUtils.isEmpty(matterStr))
				matter = Long.valueOf(matterStr);
		}
		catch (NumberFormatException ignored) {}

		try
		{
			if (!TextUtils.isEmpty(validityPeriodStr))
				validityPeriod = Integer.valueOf(validityPeriodStr);
		}
		catch (NumberFormatException ignored) {}

		try
		{
			if (!TextUtils.isEmpty(expirationTimeStr))
				expirationTime = DateTransform.parseDate(expirationTimeStr);
		}
		catch (Exception ignored) {}

		try
		{
			if (!TextUtils.isEmpty(instanceCountStr))
				instanceCount = Integer.valueOf(instanceCountStr);
		}
		catch (NumberFormatException ignored) {}

		try
		{
			if (!TextUtils.isEmpty(activationTimeStr))
				activationTime = DateTransform.parseDate(activationTimeStr);
		}
		catch (Exception ignored) {}
		
		matterStr = null;
		validityPeriodStr = null;
		expirationTimeStr = null;
		instanceCountStr = null;
		activationTimeStr = null;
	}

	/**
	 * Turns letters, such as a T separator or a trailing Z, into spaces and cuts the text to
	 * DATE_PATTERN length, so seven fraction digits shrink to three. Null or empty input comes
	 * back unchanged, and addProtectedField then skips it.
	 */
	private static String treatDate(String dateStr)
	{
		if (TextUtils.isEmpty(dateStr))
			return dateStr;

		final StringBuilder builder = new StringBuilder(dateStr);
		final int length = builder.length();

		for (int i = 0; i < length; ++i)
			if (Character.isLetter(builder.charAt(i)))
				builder.setCharAt(i, ' ');

		if (length > DATE_PATTERN.length())
			builder.setLength(DATE_PATTERN.length());

		return builder.toString();
	}
}
