/*
 * Checked exception whose message is the given detail prefixed with "Internal ERROR: ".
 */
package cz.zenrario.sophia;

public class InternalErrException extends Exception
{
	private static final long serialVersionUID = -2355153233008022218L;

	public InternalErrException(String detailMessage)
	{
		super("Internal ERROR: " + detailMessage);
	}
}
