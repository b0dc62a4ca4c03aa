// Stand-in for de.waldheinz.fs, the variant of fat32-lib with exFAT write support that the code
// was written against; Maven Central serves only fat32-lib 0.6.5, which has no exFAT.
package de.waldheinz.fs.exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The boot sector of an exFAT volume, and where its FAT entries and clusters lie on the device.
 */
public class ExFatSuperBlock
{
	ExFatSuperBlock(ByteBuffer a_Sector, long a_StartSector) throws IOException
	{
		if( !"EXFAT   ".equals(new String(a_Sector.array(), 3, 8, StandardCharsets.US_ASCII)) )
			throw new IOException("No exFAT boot sector at sector " + a_StartSector);

		a_Sector.order(ByteOrder.LITTLE_ENDIAN);
		this.__VolumeOffset = a_StartSector * 512;
		this.__FatOffset = Integer.toUnsignedLong(a_Sector.getInt(80));
		this.__ClusterHeapOffset = Integer.toUnsignedLong(a_Sector.getInt(88));
		this.__ClusterCount = Integer.toUnsignedLong(a_Sector.getInt(92));
		this.__RootCluster = Integer.toUnsignedLong(a_Sector.getInt(96));
		this.__BytesPerSectorShift = a_Sector.get(108);
		this.__SectorsPerClusterShift = a_Sector.get(109);
	}

	public int getBytesPerCluster()
	{
		return 1 << (this.__BytesPerSectorShift + this.__SectorsPerClusterShift);
	}

	long ClusterCount()
	{
		return this.__ClusterCount;
	}

	long RootCluster()
	{
		return this.__RootCluster;
	}

	/**
	 * Device offset of the FAT entry of a_Cluster.
	 */
	long FatEntryOffset(long a_Cluster)
	{
		return this.__VolumeOffset + (this.__FatOffset << this.__BytesPerSectorShift) + a_Cluster * 4;
	}

	/**
	 * Device offset of a_Cluster; the heap starts with cluster 2.
	 */
	long ClusterOffset(long a_Cluster)
	{
		return this.__VolumeOffset + (this.__ClusterHeapOffset << this.__BytesPerSectorShift) + (a_Cluster - 2) * getBytesPerCluster();
	}

	private final long __VolumeOffset;
	private final long __FatOffset;
	private final long __ClusterHeapOffset;
	private final long __ClusterCount;
	private final long __RootCluster;
	private final int __BytesPerSectorShift;
	private final int __SectorsPerClusterShift;
}
