/*
 * Adds one untyped result value to the error code: getError and getCode return the same code, and
 * getResult and getValue return the same value.
 */
package shdd.android.components.licensing;

/**
 * Status of a licensing call: an {@link LslError} code and the call's result value. Created by the
 * licensing library (createLslStatus) and by the Java up-calls.
 */
public class LslResult extends LslError
{
	private final Object value;

	public LslResult(int code, Object value)
	{
		super(code);
		this.value = value;
	}

	public int getError()
	{
		return getCode();
	}

	public Object getResult()
	{
		return value;
	}

	public Object getValue()
	{
		return value;
	}

	/** NOT_LOADED is no failure: the call worked and the licence is not ready yet. */
	public boolean isFailed()
	{
		// e.g. code 4 gives false and code 7 gives true; any code other than 0 or 4 counts as
		// failed.
		return getCode() != SUCCESS && getCode() != NOT_LOADED;
	}
}
