/*
 * Checked exception carrying an LslError built from an integer code, with a toString that shows
 * the code in uppercase hex, so 255 prints as "Error: 0xFF (" plus the error's own text.
 */
package shdd.android.components.licensing;

public final class LslException extends Exception
{
	private final LslError error;

	public LslException(int code)
	{
		error = new LslError(code);
	}

	public LslException(int code, Exception cause)
	{
		super(cause);
		error = new LslError(code);
	}

	/**
	 * Only the code is kept; a new LslError is built from it.
	 */
	public LslException(LslError error)
	{
		this(error.getCode());
	}

	public int getCode()
	{
		return error.getCode();
	}

	@Override
	public String toString()
	{
		return
			"Error: 0x" +
			Integer.toHexString(error.getCode()).toUpperCase() + " (" +
			error + ")";
	}
}
