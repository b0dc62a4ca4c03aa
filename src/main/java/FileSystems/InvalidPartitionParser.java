/*
 * Reads nothing from the disk: it wraps the partition's start and size in an
 * InvalidPartitionFileSystem with an empty block list.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

public class InvalidPartitionParser implements IFileSystemParser
{
	public FileSystem Parse(ATADisk a_Disk, Partition a_Partition, BootRecord a_ParentBootRecord) throws ATADeviceException
	{
		return new InvalidPartitionFileSystem
		(
			a_Partition.StartingSector(),
			a_Partition.SectorCount(),
			a_ParentBootRecord
		);
	}
}
