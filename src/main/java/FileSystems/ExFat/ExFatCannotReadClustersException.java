/*
 * Message-only IOException of the exFAT package for cluster reads.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatCannotReadClustersException extends IOException
{
	public ExFatCannotReadClustersException(String a_Message)
	{
		super(a_Message);
	}
}
