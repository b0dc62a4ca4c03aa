// Stand-in for de.waldheinz.fs, the variant of fat32-lib with exFAT write support that the code
// was written against; Maven Central serves only fat32-lib 0.6.5, which has no exFAT.
package de.waldheinz.fs.exfat;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An exFAT volume on a block device, with its root directory.
 */
public class ExFatFileSystem
{
	/**
	 * Opens the volume whose boot sector is at a_PartitionStartSector (512-byte sectors).
	 */
	public static ExFatFileSystem read(BlockDevice a_Device, long a_PartitionStartSector, boolean a_ReadOnly) throws IOException
	{
		ByteBuffer l_Sector = ByteBuffer.allocate(512);
		a_Device.read(a_PartitionStartSector * 512, l_Sector);

		return new ExFatFileSystem(a_Device, new ExFatSuperBlock(l_Sector, a_PartitionStartSector), a_ReadOnly);
	}

	private ExFatFileSystem(BlockDevice a_Device, ExFatSuperBlock a_BootSector, boolean a_ReadOnly) throws IOException
	{
		this.__Device = a_Device;
		this.__BootSector = a_BootSector;
		this.__ReadOnly = a_ReadOnly;
		this.__Root = new ExFatDirectory(this);
	}

	public FsDirectory getRoot()
	{
		return this.__Root;
	}

	public ExFatSuperBlock getBootSector()
	{
		return this.__BootSector;
	}

	/**
	 * The FAT entry of a_Cluster: the next cluster of its chain.
	 */
	long NextCluster(long a_Cluster) throws IOException
	{
		long l_Offset = this.__BootSector.FatEntryOffset(a_Cluster);
		ByteBuffer l_Sector = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);

		Transfer(l_Offset / 512 * 512, l_Sector, false);
		return Integer.toUnsignedLong(l_Sector.getInt((int) (l_Offset % 512)));
	}

	void Transfer(long a_DevOffset, ByteBuffer a_Buffer, boolean a_Write) throws IOException
	{
		if( a_Write && this.__ReadOnly )
			throw new ReadOnlyException();

		if( a_Write )
			this.__Device.write(a_DevOffset, a_Buffer);
		else
			this.__Device.read(a_DevOffset, a_Buffer);
	}

	private final BlockDevice __Device;
	private final ExFatSuperBlock __BootSector;
	private final boolean __ReadOnly;
	private final ExFatDirectory __Root;
}
