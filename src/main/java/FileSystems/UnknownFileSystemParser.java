/*
 * Reads nothing from the disk: it represents the partition as a plain FileSystem holding one block
 * that spans the partition's full sector count from its start sector.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

import Common.BlockOfSectors;

public class UnknownFileSystemParser implements IFileSystemParser
{
	public UnknownFileSystemParser()
	{
	}

	public FileSystem Parse( ATADisk a_Disk, Partition a_Partition, BootRecord a_ParentBootRecord ) throws ATADeviceException
	{
		if( a_Partition == null )
			throw new IllegalArgumentException("partition");
		if( a_Disk == null )
			throw new IllegalArgumentException("disk");

		FileSystem l_Result = new FileSystem( a_Partition.StartingSector(), a_Partition.SectorCount(), a_ParentBootRecord );
		// The single block covers the whole partition, so BlockList has exactly one entry.
		l_Result.AddBlock( new BlockOfSectors(a_Partition.StartingSector(), a_Partition.SectorCount()) );

		return l_Result;
	}
}
