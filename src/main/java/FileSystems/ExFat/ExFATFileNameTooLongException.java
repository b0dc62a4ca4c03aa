/*
 * IOException for a file name too long; the tests use 256 characters.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFATFileNameTooLongException extends IOException
{
	public ExFATFileNameTooLongException(String a_Message)
	{
		super(a_Message);
	}
}
