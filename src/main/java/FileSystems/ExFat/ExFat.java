/*
 * Formats an ATA disk as one exFAT partition and opens existing exFAT partitions through the
 * de.waldheinz exFAT library. The static FormatDrive computes a layout from the disk size and
 * sectors per cluster. It then writes, in order, an MBR, the main and backup boot regions built
 * from a template file, the FAT chains, the allocation bitmap, the up-case table from a second
 * file and the root directory entries. An instance wraps a partition and a block device, and
 * ReadBootSector must run before BootSector, CreateFile or GetOrCreateFile, which all use the file
 * system object it loads.
 */
package FileSystems.ExFat;

import ATADevices.ATADisk;

import FileSystems.ATADiskBlockDevice;
import FileSystems.BootRecord;
import FileSystems.FileSystem;
import FileSystems.Partition;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.exfat.ExFatFileSystem;
import de.waldheinz.fs.exfat.ExFatSuperBlock;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExFat extends FileSystem
{
	/**
	 * Splits a long into 8 bytes, least significant first; for example 2048 (0x800) gives 0x00,
	 * 0x08, then six zeros.
	 */
	static private byte[] LongTo8ByteArray(long value)
	{
		byte[] arr = new byte[8];

		arr[0] = (byte) (value >>> 0);
		arr[1] = (byte) (value >>> 8);
		arr[2] = (byte) (value >>> 16);
		arr[3] = (byte) (value >>> 24);
		arr[4] = (byte) (value >>> 32);
		arr[5] = (byte) (value >>> 40);
		arr[6] = (byte) (value >>> 48);
		arr[7] = (byte) (value >>> 56);

		return arr;
	}

	/**
	 * Sums 11 sectors of 512 bytes, rotating the 32-bit sum right before adding each byte, as the
	 * exFAT boot checksum does.
	 */
	static public int ComputeChecksum(byte[] a_Data)
	{
		long l_Checksum = 0;
		// Only the first sector is taken from the data; the other sectors count as empty
		// sectors carrying the 0x55AA signature.
		for( int l_Index = 0; l_Index < 11; l_Index++ )
		{
			for( int i = 0; i < 512; i++ )
			{
				// FormatDrive zeroes these same offsets before summing, and here they are skipped
				// in every sector.
				if( i == 106 || i == 107 || i == 112 )
					continue;

				// Rotates the 32-bit sum right by one bit, with the mask keeping it within 32
				// bits of the long. For example, 1 becomes 0x80000000.
				long l_RotatedChecksum = ((l_Checksum << 31) | (l_Checksum >>> 1)) & 0xFFFFFFFFL;

				// Only sector 0 reads a_Data; if a_Data is shorter than 512, its missing tail
				// counts as zero, except 0x55 and 0xAA at 510 and 511.
				if( l_Index <= 0 && i < a_Data.length)
				{
					l_Checksum = ((l_RotatedChecksum + (a_Data[i] & 0xFF))) & 0xFFFFFFFFL;
				}
				else
				{
					byte l_AdditionalValue = 0;
					if( i == 510 )
						l_AdditionalValue = (byte) 0x55;
					else if( i == 511)
						l_AdditionalValue = (byte) 0xAA;

					l_Checksum = ((l_RotatedChecksum + (l_AdditionalValue & 0xFF))) & 0xFFFFFFFFL;
				}

			}
		}

		// The cast keeps all 32 bits, so a sum such as 0x80000000 comes back as Integer.MIN_VALUE.
		return (int) (l_Checksum & 0xFFFFFFFFL);
	}

	/**
	 * Reads by absolute index, ignoring the buffer position, and covers exactly 5632 bytes (11
	 * sectors); FormatDrive passes its 6144-byte boot buffer, so the 12th sector, which holds the
	 * checksum itself, is left out.
	 */
	static private int ComputeChecksum(ByteBuffer a_Data)
	{
		if( a_Data.capacity() < 5632 )
			throw new IllegalArgumentException("buffer");

		long l_Checksum = 0;
		for( int i = 0; i < 5632; i++ )
		{
			if( i == 106 || i == 107 || i == 112 )
				continue;

			long l_RotatedChecksum = ((l_Checksum << 31) | (l_Checksum >>> 1)) & 0xFFFFFFFFL;

			l_Checksum = ((l_RotatedChecksum + (a_Data.get(i) & 0xFF))) & 0xFFFFFFFFL;
		}

		return (int) (l_Checksum & 0xFFFFFFFFL);
	}

	/**
	 * Returns the index of the lowest set bit, which for a power of two is its log2; 128 gives 7,
	 * and 0 throws.
	 */
	static private byte GetBitNumber(long a_Value) throws IOException
	{
		for( int i = 0; i < 64; i++)
		{
			if( (a_Value & (1 << i)) > 0 )
				return (byte) i;
		}

		throw new IOException("GetBitNumber() fails");
	}

	/**
	 * a_SectorsPerCluster should be a power of two, because its shift is stored in the boot
	 * sector; every write passes a sector number times 512.
	 */
	static public void FormatDrive(ATADisk a_Disk, int a_SectorsPerCluster) throws IOException
	{
		if( a_Disk == null )
			throw new IllegalArgumentException("disk");

		// 2097152 sectors of 512 bytes is 1 GiB.
		if( a_Disk.SectorCount() < 2097152 )
			throw new ExFATDiskTooSmallException("Disk you use is too small for suite all the files.");

		ATADiskBlockDevice l_BlockDevice = new ATADiskBlockDevice(a_Disk);

		long l_DiskSectorsCount = a_Disk.SectorCount();
		long l_PartitionSectorsCount = l_DiskSectorsCount;

		// 2048 sectors are reserved before the partition and 2048 after it, so a 2097152-sector
		// disk leaves 2093056 sectors.
		long l_PartitionStartingSector = 2048;
		l_PartitionSectorsCount -= l_PartitionStartingSector;
		l_PartitionSectorsCount -= 2048;

		// The FAT offset is relative to the partition start, so the FAT begins at absolute sector
		// 4096.
		long l_FatStartOffset = l_PartitionStartingSector;
		// One FAT sector holds 128 four-byte entries; with 2093056 sectors and 128 per cluster,
		// 16352 / 128.0 = 127.75, rounded up to 128 sectors.
		long l_FatLength = ((long) Math.ceil((l_PartitionSectorsCount / a_SectorsPerCluster / 128.0)));

		// Relative to the partition start; in the example this is 2048 + 128 + 1 = 2177.
		long l_ClusterHeapStartOffset = l_FatStartOffset + l_FatLength + 1; // TODO Align!
		// Example: (2093056 - 2177) / 128 = 16334 with integer division, minus 1 gives 16333
		// clusters.
		long l_ClusterCount = ((l_PartitionSectorsCount - l_ClusterHeapStartOffset)/a_SectorsPerCluster) - 1;

		// Length in clusters of one bit per cluster; 16333 / 8 = 2041.6 bytes fits in one
		// 65536-byte cluster.
		long l_AllocationBitmapLength = ((long) Math.ceil((((double) l_ClusterCount / 8) / (a_SectorsPerCluster * 512))));
		// The 6144-byte up-case table is 12 sectors, which is one cluster at 128 sectors per
		// cluster.
		long l_UpCaseTableLength = ((long) Math.ceil(((double) 6144/512) / a_SectorsPerCluster));

		// Cluster numbers start at 2: the bitmap takes cluster 2, the up-case table cluster 3 and
		// the root directory cluster 4 in the example.
		long l_RootDirectoryFirstCluster = l_AllocationBitmapLength + l_UpCaseTableLength + 2;

		// Example: 2048 + 128 + 1 + 16333 * 128 = 2092801 sectors.
		long l_PartitionSize = l_FatStartOffset + l_FatLength + 1 + l_ClusterCount * a_SectorsPerCluster;

		byte[] l_PartitionOffsetBA = LongTo8ByteArray(l_PartitionStartingSector);
		byte[] l_PartitionLengthBA = LongTo8ByteArray(l_PartitionSize);

		// MBR partition entry: status byte, CHS start, type 0x07, CHS end, then little-endian
		// start LBA and sector count from the arrays above.
		byte[] l_PartitionEntry =
		{
			0x00,
			0x20, 0x21, 0x00,
			0x07,
			(byte) 0xFE, (byte) 0xFF, (byte) 0xFF,
			l_PartitionOffsetBA[0], l_PartitionOffsetBA[1], l_PartitionOffsetBA[3], l_PartitionOffsetBA[3],
			l_PartitionLengthBA[0], l_PartitionLengthBA[1], l_PartitionLengthBA[2], l_PartitionLengthBA[3],
		};

		byte[] l_MBRSignature =
		{
			0x55, (byte) 0xAA
		};

		// Create MBR with partition table.
		ByteBuffer l_MBRStructureBuffer = ByteBuffer.allocateDirect(512);

		byte[] l_BootstrapPart = {
				(byte) 0xC1,
				(byte) 0xC0,
				(byte) 0xD4,
				(byte) 0x5F
		};


		// MBR layout: four bytes at 440, the first partition entry at 446 and the boot signature
		// at 510; every other byte stays zero from allocateDirect.
		l_MBRStructureBuffer.position(440);
		l_MBRStructureBuffer.put( l_BootstrapPart );
		l_MBRStructureBuffer.position(446);
		l_MBRStructureBuffer.put(l_PartitionEntry);
		l_MBRStructureBuffer.position(510);
		l_MBRStructureBuffer.put(l_MBRSignature);

		// Save MBR with partition table on disk.
		l_MBRStructureBuffer.rewind();
		// Byte offset 0 is sector 0; the rewind before it lets the whole 512 bytes be written.
		l_BlockDevice.write(0, l_MBRStructureBuffer); // TODO Catch exceptions.

		// Read from the working directory; a single read call may return fewer than 5632 bytes, in
		// which case the rest of the buffer stays zero.
		FileInputStream l_InputStream = new FileInputStream("./BootSectorTemplate.bin");
		byte[] l_BootSectorTemplate = new byte[5632];
		l_InputStream.read(l_BootSectorTemplate);
		l_InputStream.close();

		// Eleven template sectors plus one checksum sector; the main region and its backup are
		// each this size.
		ByteBuffer l_BootSectorStructureBuffer = ByteBuffer.allocateDirect(6144); // 12 sectors
		l_BootSectorStructureBuffer.order(ByteOrder.LITTLE_ENDIAN);
		l_BootSectorStructureBuffer.put(l_BootSectorTemplate);

		// These puts use absolute indexes, overwriting template fields at the exFAT boot sector
		// offsets in little-endian order.
		l_BootSectorStructureBuffer.putLong(64,l_PartitionStartingSector);
		l_BootSectorStructureBuffer.putLong(72, l_PartitionSize);
		l_BootSectorStructureBuffer.putInt(80, (int) l_FatStartOffset);
		l_BootSectorStructureBuffer.putInt(84, (int) l_FatLength);
		l_BootSectorStructureBuffer.putInt(88, (int) l_ClusterHeapStartOffset);
		l_BootSectorStructureBuffer.putInt(92, (int) l_ClusterCount);
		l_BootSectorStructureBuffer.putInt(96, (int) l_RootDirectoryFirstCluster);
		l_BootSectorStructureBuffer.putInt(100, 0xE0CB79EC);
		l_BootSectorStructureBuffer.putShort(106, (short) 0);
		// Bytes-per-sector shift: 2^9 = 512.
		l_BootSectorStructureBuffer.put(108, (byte) 9);
		// For example, 128 sectors per cluster gives a shift of 7.
		byte l_SectorsPerClusterShift = GetBitNumber(a_SectorsPerCluster);
		l_BootSectorStructureBuffer.put(109, l_SectorsPerClusterShift);
		l_BootSectorStructureBuffer.put(112, (byte) 0);

		// Must follow every field write above, because the checksum covers those bytes.
		int l_Checksum = ComputeChecksum(l_BootSectorStructureBuffer);

		// The 12th sector is filled with the checksum.
		l_BootSectorStructureBuffer.position(5632);
		// 128 ints of 4 bytes fill exactly the 512 bytes from 5632 to the end of the buffer.
		for( int i = 0; i < 128; i++ )
		{
			l_BootSectorStructureBuffer.putInt(l_Checksum);
		}

		// Save main boot sector and it's copy.
		l_BootSectorStructureBuffer.rewind();
		// Main region at sector 2048 and the backup 12 sectors later at 2060; each write starts
		// after a rewind to position 0.
		l_BlockDevice.write(l_PartitionStartingSector * 512, l_BootSectorStructureBuffer);

		l_BootSectorStructureBuffer.rewind();
		l_BlockDevice.write((l_PartitionStartingSector + 12) * 512, l_BootSectorStructureBuffer);

		// Write FAT.
		long l_FatSectorOffset = l_PartitionStartingSector + l_FatStartOffset;

		// We have 128 FAT entries per sector. One FAT entry is 4 bytes (32 bits) long.
		// Each FAT entry can contain link to the next cluster if file is fragmented.
		ByteBuffer l_FatSectorStructureBuffer = ByteBuffer.allocateDirect(512);
		// FAT entries are little-endian, and the FAT starts at absolute sector partition start
		// plus FAT offset.
		l_FatSectorStructureBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Entries 0 and 1 are reserved, so the next entry written belongs to cluster 2, the first
		// bitmap cluster.
		l_FatSectorStructureBuffer.putInt(0xFFFFFFF8); // First FAT entry
		l_FatSectorStructureBuffer.putInt(0xFFFFFFFF); // Second FAT entry
		// Entry for cluster i + 2 points to cluster i + 3, and the last one ends the chain; with
		// one bitmap cluster, cluster 2 just gets 0xFFFFFFFF.
		for( int i = 0; i < l_AllocationBitmapLength; i++ )
		{
			// Write cluster address of the next cluster.
			if( i == l_AllocationBitmapLength - 1)
				l_FatSectorStructureBuffer.putInt(0xFFFFFFFF);
			else
				l_FatSectorStructureBuffer.putInt((i + 2) + 1);

			// After 128 entries the sector is written and the buffer is reused for the next FAT
			// sector.
			if(l_FatSectorStructureBuffer.position() == l_FatSectorStructureBuffer.capacity() )
			{
				l_FatSectorStructureBuffer.rewind();
				l_BlockDevice.write(l_FatSectorOffset * 512, l_FatSectorStructureBuffer);
				l_FatSectorStructureBuffer.rewind();

				l_FatSectorOffset++;
			}
		}

		// Continues the numbering after the bitmap; in the example, cluster 3 is a one-cluster
		// chain.
		for( int i = 0; i < l_UpCaseTableLength; i++ )
		{
			// Write cluster address of the next cluster.
			if( i == l_UpCaseTableLength - 1)
				l_FatSectorStructureBuffer.putInt(0xFFFFFFFF);
			else
				l_FatSectorStructureBuffer.putInt(((int) (l_AllocationBitmapLength + i) + 2) + 1);

			if(l_FatSectorStructureBuffer.position() == l_FatSectorStructureBuffer.capacity() )
			{
				l_FatSectorStructureBuffer.rewind();
				l_BlockDevice.write(l_FatSectorOffset * 512, l_FatSectorStructureBuffer);
				l_FatSectorStructureBuffer.rewind();

				l_FatSectorOffset++;
			}
		}

		// End-of-chain for the single root directory cluster, cluster 4 in the example.
		l_FatSectorStructureBuffer.putInt(0xFFFFFFFF);

		// Save FAT entries of the root directory and system files.
		l_FatSectorStructureBuffer.rewind();
		// Writes the partly filled last sector; FAT sectors beyond it are not written here.
		l_BlockDevice.write(l_FatSectorOffset * 512, l_FatSectorStructureBuffer);
		l_FatSectorStructureBuffer.rewind();

		// Write bitmap sectors. Start from the first clusterized sector.
		long l_ClusterSectorOffset = l_PartitionStartingSector + l_ClusterHeapStartOffset;

		// The bitmap sits at the first cluster-heap sector, absolute 2048 + 2177 in the example.
		ByteBuffer l_ClusterBitmapSectorStructureBuffer = ByteBuffer.allocateDirect(512);

		// Bits are packed least significant first: cluster i + 2 is bit i % 8 of byte i / 8.
		byte l_BitmapByteBuffer = 0;
		for( int i = 0; i < l_ClusterCount; i++ )
		{
			// A finished byte is stored at the start of each new group of 8, before the bit for i
			// is set.
			if( i != 0 && i % 8 == 0 )
			{
				l_ClusterBitmapSectorStructureBuffer.put(l_BitmapByteBuffer);
				l_BitmapByteBuffer = 0;
			}

			// For the last cluster, pads i to a byte boundary, stores the pending byte, writes the
			// current partial sector and leaves the loop.
			if( i == l_ClusterCount - 1 )
			{
				boolean l_SaveByteToSector = false;
				while( i % 8 != 0 )
				{
					l_BitmapByteBuffer |= 0 << i%8;

					i++;
					l_SaveByteToSector = true;
				}

				if( l_SaveByteToSector == true )
				{
					l_ClusterBitmapSectorStructureBuffer.put(l_BitmapByteBuffer);
					l_BitmapByteBuffer = 0;
				}

				l_ClusterBitmapSectorStructureBuffer.rewind();
				l_BlockDevice.write(l_ClusterSectorOffset * 512, l_ClusterBitmapSectorStructureBuffer);
				l_ClusterBitmapSectorStructureBuffer.rewind();
				l_ClusterSectorOffset++;

				break;
			}

			// A full 512-byte sector is written and the buffer restarts for the next sector.
			if( l_ClusterBitmapSectorStructureBuffer.position() == l_ClusterBitmapSectorStructureBuffer.capacity() )
			{
				l_ClusterBitmapSectorStructureBuffer.rewind();
				l_BlockDevice.write(l_ClusterSectorOffset * 512, l_ClusterBitmapSectorStructureBuffer);
				l_ClusterBitmapSectorStructureBuffer.rewind();

				l_ClusterSectorOffset++;
			}

			// Clusters up to and including the root directory are marked as used.
			if( i < l_RootDirectoryFirstCluster - 1 )
			{
				// With the root at cluster 4, i = 0, 1 and 2 are set, so the first byte becomes
				// 0x07.
				l_BitmapByteBuffer |= 1 << (i%8);
			}
			else
			{
				l_BitmapByteBuffer |= 0 << (i%8);
			}
		}

		// Load example $Upcase file and write it on our drive.
		ByteBuffer l_UpcaseFile = ByteBuffer.allocateDirect(6144);

		// Reads 12 chunks of 512 bytes from the working directory, 6144 bytes in all.
		FileInputStream l_UpcaseFileStream = new FileInputStream("./UpCase.bin");
		for( int i = 0; i < 12; i++ )
		{
			byte[] l_ReadedBytes = new byte[512];
			l_UpcaseFileStream.read(l_ReadedBytes);
			l_UpcaseFile.put( l_ReadedBytes );
		}

		l_UpcaseFileStream.close();
		l_UpcaseFile.rewind();
		// Goes to the first sector after the bitmap clusters: 2048 + 2177 + 1 * 128 = 4353 in the
		// example.
		l_BlockDevice.write((l_PartitionStartingSector + l_ClusterHeapStartOffset + l_AllocationBitmapLength * a_SectorsPerCluster) * 512, l_UpcaseFile);

		// Write root directory entries.
		byte[] l_BitmapTableDataLengthBA = LongTo8ByteArray((long) Math.ceil((((double) l_ClusterCount + 2) / 8)));
		// The up-case table starts right after the bitmap clusters, at cluster 3 in the example.
		byte[] l_UpcaseTableFirstClusterBA = LongTo8ByteArray(l_AllocationBitmapLength + 2);

		// Each root entry is 32 bytes and begins with its exFAT entry type: 0x83 volume label,
		// 0x81 allocation bitmap, 0x82 up-case table.
		byte[] l_VolumeLabelEntry = new byte[]
		{
			(byte) 0x83, 0x09,
			0x1D, 0x04, 0x3E, 0x04, 0x32, 0x04, 0x4B, 0x04, 0x39, 0x04, 0x20, 0x00, 0x42, 0x04, 0x3E, 0x04, 0x3C, 0x04,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00
		};

		// First cluster 2 at offset 20 and the 8-byte data length at offset 24.
		byte[] l_BitmapTableEntry = new byte[]
		{
			(byte) 0x81, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x02, 0x00, 0x00, 0x00,
			l_BitmapTableDataLengthBA[0],l_BitmapTableDataLengthBA[1],l_BitmapTableDataLengthBA[2],l_BitmapTableDataLengthBA[3],
			l_BitmapTableDataLengthBA[4],l_BitmapTableDataLengthBA[5],l_BitmapTableDataLengthBA[6],l_BitmapTableDataLengthBA[7]
		};

		// First cluster at offset 20 comes from the layout; the checksum and data length are fixed
		// constants, not computed from UpCase.bin.
		byte[] l_UpcaseTableEntry = new byte[]
		{
			(byte)0x82, 0x00, 0x00, 0x00,
			0x0D, (byte)0xD3, 0x19, (byte)0xE6,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			l_UpcaseTableFirstClusterBA[0],l_UpcaseTableFirstClusterBA[1],l_UpcaseTableFirstClusterBA[2],l_UpcaseTableFirstClusterBA[3],
			(byte) 0xCC, 0x16, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00
		};

		// One cluster; the zero bytes after the three entries read as exFAT end-of-directory
		// entries.
		ByteBuffer l_RootDirectoryClusterBuffer = ByteBuffer.allocateDirect(a_SectorsPerCluster * 512);
		l_RootDirectoryClusterBuffer.put(l_VolumeLabelEntry);
		l_RootDirectoryClusterBuffer.put(l_BitmapTableEntry);
		l_RootDirectoryClusterBuffer.put(l_UpcaseTableEntry);
		l_RootDirectoryClusterBuffer.rewind();
		// Cluster N starts at heap start + (N - 2) * sectors per cluster; in the example 2048 +
		// 2177 + 2 * 128 = 4481.
		l_BlockDevice.write((l_PartitionStartingSector + l_ClusterHeapStartOffset + (l_RootDirectoryFirstCluster - 2) * (a_SectorsPerCluster)) * 512, l_RootDirectoryClusterBuffer);
	}

	public void ReadBootSector(long a_PartitionStartingSector) throws IOException
	{
		// Loads the library file system from this instance's block device; ExFatParser calls it
		// right after construction.
		this.__FileSystem = ExFatFileSystem.read(__BlockDevice, a_PartitionStartingSector, false);
	}

	public Partition Partition()
	{
		return this.__Partition;
	}

	public ExFatSuperBlock BootSector()
	{
		return this.__FileSystem.getBootSector();
	}

	public FsDirectory Root() throws IOException
	{
		// Returns null until ReadBootSector has loaded the file system.
		if( this.__FileSystem == null )
			return null;

		return this.__FileSystem.getRoot();
	}

	public long StartingSector()
	{
		return this.__Partition.StartingSector();
	}

	private FsFile CreateFile(String a_FileName, long a_Size) throws IOException
	{
		if( a_FileName == null || a_FileName.length() == 0 )
			throw new IllegalArgumentException("name");

		if( this.__FileSystem == null )
			return null;

		// Always adds to the root directory; GetOrCreateFile checks hasEntry before calling this.
		FsDirectoryEntry l_NewFileEntry = this.__FileSystem.getRoot().addFile(a_FileName, a_Size);
		return l_NewFileEntry.getFile();
	}

	// TODO Rename. Create more functions for getting files.
	public FsFile GetOrCreateFile(String a_FileName, long a_Size) throws IOException
	{
		// Checks run in order: name, name length of at most 255, positive size, then cluster size.
		if( a_FileName == null || a_FileName.length() == 0 )
			throw new IllegalArgumentException("name");

		if( a_FileName.length() > 255 )
			throw new ExFATFileNameTooLongException("FileName can contain up to 255 symbols.");

		if( a_Size <= 0 )
			throw new IllegalArgumentException("size");


		ExFatSuperBlock l_ExFatSuperBlock = this.__FileSystem.getBootSector();
		// 64 KiB is, for example, 128 sectors of 512 bytes, as FormatDrive with 128 sectors per
		// cluster produces.
		if( l_ExFatSuperBlock.getBytesPerCluster() != 65536 )
		{
			// Only partitions with 64 KiB clusters are supported.
			throw new ExFATForeginFormatException("Wrong cluster size. Please format disk using 65536 cluster size.");
		}

		FsFile l_File = null;

		FsDirectory l_Root = this.__FileSystem.getRoot();
		// The whole name is looked up in the root only; it is not split into a path.
		if( !l_Root.hasEntry(a_FileName) )
		{
			l_File = this.CreateFile(a_FileName, a_Size);
		}
		else
		{
			FsDirectoryEntry l_DirEntry = l_Root.getEntry(a_FileName);
			l_File = l_DirEntry.getFile();

			try
			{
				// The chain is read before the length check, and a failure is rethrown without the
				// original exception.
				l_File.readAllocatedChain();
			}
			catch(IOException e)
			{
				throw new ExFatCannotReadClustersException("Something went wrong reading clusters for file: " + a_FileName);
			}

			// An existing file is returned only when its length equals a_Size exactly.
			if( l_File.getLength() != a_Size )
				throw new ExFATFileExistsOtherSizeException( "node already exists, but " + l_File.getLength() + " bytes long, instead of " + a_Size );
		}

		return l_File;
	}

	public ExFat(ATADisk a_Disk, Partition a_Partition, BootRecord a_ParentBootRecord)
	{
		super(a_Partition.StartingSector(), a_Partition.SectorCount(), a_ParentBootRecord);
		if( a_Partition == null )
			throw new IllegalArgumentException("partition");
		if( a_Disk == null )
			throw new IllegalArgumentException("disk");

		this.__Disk = a_Disk;
		// Builds its own block device over the disk; ReadBootSector must follow before file
		// access.
		this.__BlockDevice = new ATADiskBlockDevice(a_Disk);
		this.__Partition = a_Partition;
	}

	public ExFat(ATADiskBlockDevice a_BlockDevice, Partition a_Partition, BootRecord a_ParentBootRecord)
	{
		super(a_Partition.StartingSector(), a_Partition.SectorCount(), a_ParentBootRecord);
		if( a_Partition == null )
			throw new IllegalArgumentException("partition");
		this.__Disk = null;
		// Shares the caller's block device, so no disk is kept.
		this.__BlockDevice = a_BlockDevice;
		this.__Partition = a_Partition;
	}

	private final ATADisk __Disk;
	private final ATADiskBlockDevice __BlockDevice;
	private final Partition __Partition;
	/**
	 * Null until ReadBootSector runs, in which case Root and CreateFile return null.
	 */
	private ExFatFileSystem __FileSystem;
}
