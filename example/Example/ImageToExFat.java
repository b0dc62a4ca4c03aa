/*
 * Copies a source disk image sector by sector into a file on a freshly formatted exFAT target
 * image, then checks the copy. Both paths are opened as AHCI disks over an ATAChannel, using the
 * channel's IDENTIFY data for the sector count. The target is formatted, analysed and printed,
 * then given a file sized to the source. Sectors move in runs of at most SECTORS_PER_COMMAND
 * through the image file's ReadSectors and WriteSectors. Verification reads both sides again and
 * compares each 512-byte sector. Sectors are taken as 512 bytes everywhere, and each run passes a
 * 10000 timeout.
 */
package Example;

import ATADevices.AHCI.AHCIDisk;
import ATADevices.ATAChannel;
import ATADevices.Enums.IOMode;

import FileSystems.BootRecord;
import FileSystems.DiskAnalyzer;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFatImageFile;
import FileSystems.FileSystem;
import FileSystems.FileSystemsWithBootRecords;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Images a disk into a file on an exFAT-formatted disk, both disks being image files: formats the
 * target, creates a file named after the source on it, copies every sector of the source into the
 * file, reads them back and counts the sectors that match.
 */
public class ImageToExFat
{
	/**
	 * Largest run of sectors moved per read or write call: 128 sectors, or 64 KiB of buffer.
	 */
	private static final int SECTORS_PER_COMMAND = 128;

	/**
	 * Builds the disk from the channel's own IDENTIFY data, so the sector count comes from what
	 * the channel reports for the image.
	 */
	private static AHCIDisk Open(Path a_Image) throws Exception
	{
		ATAChannel l_Channel = new ATAChannel(a_Image.toString());
		return new AHCIDisk(l_Channel, l_Channel.Identify());
	}

	public static void main(String[] a_Args) throws Exception
	{
		// Both image paths are needed; any other count prints the usage line and ends without
		// touching a file.
		if( a_Args.length != 2 )
		{
			System.err.println("Usage: ImageToExFat SOURCE_IMAGE TARGET_IMAGE");
			return;
		}

		Path l_SourcePath = Path.of(a_Args[0]);
		Path l_TargetPath = Path.of(a_Args[1]);
		// A missing target becomes a sparse 1.1 GiB disk.
		if( !Files.exists(l_TargetPath) )
		{
			try( RandomAccessFile l_File = new RandomAccessFile(l_TargetPath.toFile(), "rw") )
			{
				// 2306867 sectors of 512 bytes come to 1181115904 bytes. That is above the 2097151
				// sectors that FormatDrive rejects as too small in ExFatTest.
				l_File.setLength(2306867L * 512);
			}
		}

		AHCIDisk l_Source = Open(l_SourcePath);
		AHCIDisk l_Target = Open(l_TargetPath);

		// Formats the target on every run, whatever it held. The tests show that 128 gives
		// 65536-byte clusters and a partition starting at sector 2048.
		ExFat.FormatDrive(l_Target, 128);
		// The true flag makes exFAT partitions come back as ExFat objects rather than plain file
		// systems. Progress values are printed as they arrive.
		FileSystemsWithBootRecords l_Analysis = DiskAnalyzer.Analyze(l_Target, true, a_Progress -> System.out.println("Analysis: " + a_Progress + "%"));
		for( FileSystem l_FileSystem : l_Analysis.FileSystems() )
			System.out.println("File system: " + l_FileSystem.getClass().getSimpleName() + " at sector " + l_FileSystem.StartSector() + ", " + l_FileSystem.SectorCount() + " sectors");
		for( BootRecord l_BootRecord : l_Analysis.BootRecords() )
			System.out.println("Boot record at sector " + l_BootRecord.LBA() + ": " + Arrays.toString(l_BootRecord.Partitions()));

		// Throws ExFATForeginFormatException unless the target holds exactly one exFAT partition.
		// The file is named after the source file, and a file already there is opened rather than
		// made anew.
		ExFatImageFile l_Image = ExFatImageFile.CreateExFatImageFile(l_Target, l_SourcePath.getFileName().toString());
		long l_Sectors = l_Source.SectorCount();
		// File size in bytes: for example, a 1000-sector source gives a 512000-byte file.
		l_Image.CreateFileOfSize(l_Sectors * 512);

		for( long l_LBA = 0; l_LBA < l_Sectors; l_LBA += SECTORS_PER_COMMAND )
		{
			// The last run is shorter. A 300-sector source gives runs of 128, 128 and 44. The cast
			// is safe because the value never exceeds 128.
			int l_Count = (int) Math.min(SECTORS_PER_COMMAND, l_Sectors - l_LBA);
			// The source's CopyBuffer goes straight to the file at the same LBA, so sector n of
			// the source lands at byte n*512 of the file.
			l_Image.WriteSectors(l_Source.ReadSectors(l_LBA, l_Count, IOMode.DMA, 10000), l_LBA, l_Count, 10000);
		}

		long l_Matching = 0;
		// A second pass reads both sides again, so the check sees what is stored rather than what
		// was sent.
		for( long l_LBA = 0; l_LBA < l_Sectors; l_LBA += SECTORS_PER_COMMAND )
		{
			int l_Count = (int) Math.min(SECTORS_PER_COMMAND, l_Sectors - l_LBA);
			ByteBuffer l_Original = l_Source.ReadSectors(l_LBA, l_Count, IOMode.DMA, 10000).ByteBuffer();
			ByteBuffer l_Copy = l_Image.ReadSectors(l_LBA, l_Count, IOMode.DMA, 10000).ByteBuffer();
			for( int i = 0; i < l_Count; i++ )
			{
				// slice(index, length) makes a 512-byte view at that absolute offset without
				// moving either buffer's position. ByteBuffer.equals then compares exactly those
				// bytes.
				if( l_Original.slice(i * 512, 512).equals(l_Copy.slice(i * 512, 512)) )
					l_Matching++;
			}
		}

		// Prints "all N" when every sector matched, otherwise "M of N".
		System.out.println("Copied " + l_Sectors + " sectors into " + l_Image.FileName() + ": " + (l_Matching == l_Sectors ? "all " + l_Sectors : l_Matching + " of " + l_Sectors) + " sectors match");
	}
}
