/*
 * Contract for turning a partition on an ATA disk into a FileSystem.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

public interface IFileSystemParser
{
	public FileSystem Parse( ATADisk a_Disk, Partition a_Partition, BootRecord a_ParentBootRecord ) throws ATADeviceException;
}
