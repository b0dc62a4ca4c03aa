/*
 * FileSystem subtype that adds nothing; InvalidPartitionParser returns it.
 */
package FileSystems;

public class InvalidPartitionFileSystem extends FileSystem
{
	public InvalidPartitionFileSystem(long StartSector, long a_SectorCount, BootRecord a_ParentBootRecord)
	{
		super(StartSector, a_SectorCount, a_ParentBootRecord);
	}
}
