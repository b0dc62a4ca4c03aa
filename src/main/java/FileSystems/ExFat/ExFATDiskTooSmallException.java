/*
 * IOException from FormatDrive for a disk too small to format.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATDiskTooSmallException extends IOException
{
	public ExFATDiskTooSmallException(String a_Message)
	{
		super(a_Message);
	}
}
