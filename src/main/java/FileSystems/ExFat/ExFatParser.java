/*
 * Turns a partition into an ExFat whose boot sector is read at once, so the returned object
 * already has its file system loaded; read failures come back wrapped in ATADeviceException.
 */
package FileSystems.ExFat;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

import FileSystems.BootRecord;
import FileSystems.FileSystem;
import FileSystems.IFileSystemParser;
import FileSystems.Partition;

import java.io.IOException;

public class ExFatParser implements IFileSystemParser
{
	public ExFatParser()
	{
	}

	public FileSystem Parse( ATADisk a_Disk, Partition a_Partition, BootRecord a_ParentBootRecord ) throws ATADeviceException
	{
		if( a_Partition == null )
			throw new IllegalArgumentException("partition");
		if( a_Disk == null )
			throw new IllegalArgumentException("disk");

		ExFat l_Result = null;
		try
		{
			l_Result = new ExFat( a_Disk, a_Partition, a_ParentBootRecord);
			l_Result.ReadBootSector(a_Partition.StartingSector());
		}
		catch (IOException e)
		{
			throw new ATADeviceException(e);
		}

		return l_Result;
	}
}
