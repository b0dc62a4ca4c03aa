/*
 * Builds disks for tests on image files. Create sizes a file to whole 512-byte sectors and wraps
 * it in an AHCIDisk over a file-backed ATAChannel. Formatted does this at FORMATTABLE_SECTORS,
 * then formats exFAT. WriteEntry patches one partition-table entry straight into the image.
 */
package FileSystems;

import ATADevices.AHCI.AHCIDisk;
import ATADevices.ATAChannel;

import FileSystems.ExFat.ExFat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Disks on sparse image files, for the tests.
 */
public final class TestDisks
{
	// 1.1 GiB: FormatDrive needs at least 1 GiB.
	public static final long FORMATTABLE_SECTORS = 2306867;

	public static AHCIDisk Create(Path a_Image, long a_Sectors) throws IOException
	{
		try( RandomAccessFile l_File = new RandomAccessFile(a_Image.toFile(), "rw") )
		{
			// The file must be sized before the channel exists, since Identify takes the sector
			// count from the file size; 2306867 sectors make 1181115904 bytes.
			l_File.setLength(a_Sectors * 512);
		}

		ATAChannel l_Channel = new ATAChannel(a_Image.toString());
		return new AHCIDisk(l_Channel, l_Channel.Identify());
	}

	public static AHCIDisk Formatted(Path a_Image, int a_SectorsPerCluster) throws IOException
	{
		AHCIDisk l_Disk = Create(a_Image, FORMATTABLE_SECTORS);
		ExFat.FormatDrive(l_Disk, a_SectorsPerCluster);
		return l_Disk;
	}

	/**
	 * Writes entry a_Number of the partition table in the boot record at a_LBA.
	 */
	public static void WriteEntry(Path a_Image, long a_LBA, int a_Number, int a_SystemId, long a_Start, long a_Count) throws IOException
	{
		ByteBuffer l_Entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// Byte 4 holds the system id, 8 the start LBA and 12 the sector count; the other bytes
		// stay zero.
		l_Entry.put(4, (byte) a_SystemId).putInt(8, (int) a_Start).putInt(12, (int) a_Count);

		try( FileChannel l_File = FileChannel.open(a_Image, StandardOpenOption.WRITE) )
		{
			// The table starts at byte 446 of the record, so entry 1 at LBA 0 lands at byte 462.
			l_File.write(l_Entry, a_LBA * 512 + 446 + a_Number * 16);
		}
	}
}
