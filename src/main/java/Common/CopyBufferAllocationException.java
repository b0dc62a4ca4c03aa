/*
 * Checked exception whose cause is the failed allocation, such as OutOfMemoryError.
 */
package Common;

public class CopyBufferAllocationException extends Exception
{
	public CopyBufferAllocationException(Throwable a_Cause)
	{
		super(a_Cause);
	}
}
