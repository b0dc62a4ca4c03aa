/*
 * IOException for an existing file requested with a different size.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATFileExistsOtherSizeException extends IOException
{
	public ExFATFileExistsOtherSizeException(String a_Message)
	{
		super(a_Message);
	}
}
