/*
 * Checked exception for ATA device failures, carrying a message or cause.
 */
package ATADevices;

public class ATADeviceException extends Exception
{
	public ATADeviceException(String a_Message)
	{
		super(a_Message);
	}

	public ATADeviceException(Throwable a_Cause)
	{
		super(a_Cause);
	}
}
