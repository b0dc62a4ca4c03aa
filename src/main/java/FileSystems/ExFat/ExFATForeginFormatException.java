/*
 * IOException for a disk or volume layout the exFAT code refuses.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATForeginFormatException extends IOException
{
	public ExFATForeginFormatException(String a_Message)
	{
		super(a_Message);
	}
}
