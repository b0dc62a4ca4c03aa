/*
 * Checks the exFAT code through images from TestDisks: FormatDrive's layout and its minimum size,
 * the boot checksum, and GetOrCreateFile. The Analyze helper requires the analyzer to find exactly
 * one file system and casts it to ExFat. That cast fails when the disk holds anything else or when
 * parsing is off. GetOrCreateFile is exercised for creating, reopening, a size mismatch, an
 * overlong name, size zero and a volume formatted with other settings.
 */
package FileSystems.ExFat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ATADevices.AHCI.AHCIDisk;

import FileSystems.DiskAnalyzer;
import FileSystems.FileSystem;
import FileSystems.TestDisks;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExFatTest
{
	@TempDir
	Path __Dir;

	private ExFat Analyze(AHCIDisk a_Disk) throws Exception
	{
		// The true flag parses exFAT partitions into ExFat objects.
		FileSystem[] l_FileSystems = DiskAnalyzer.Analyze(a_Disk, true).FileSystems();
		assertEquals(1, l_FileSystems.length);
		return (ExFat) l_FileSystems[0];
	}

	@Test
	void FormatDriveMakesAnExFatPartition() throws Exception
	{
		AHCIDisk l_Disk = TestDisks.Formatted(__Dir.resolve("disk.img"), 128);
		ExFat l_ExFat = Analyze(l_Disk);

		assertEquals(2048, l_ExFat.StartingSector());
		// Without parsing, the same partition is a plain file system.
		assertFalse(DiskAnalyzer.Analyze(l_Disk, false).FileSystems()[0] instanceof ExFat);
		// FormatDrive's 128 gives 128 * 512 = 65536 bytes per cluster.
		assertEquals(65536, l_ExFat.BootSector().getBytesPerCluster());
		// A 2097151-sector disk is refused before anything is written to it.
		assertThrows(ExFATDiskTooSmallException.class, () -> ExFat.FormatDrive(TestDisks.Create(__Dir.resolve("small.img"), 2097151), 128));
	}

	@Test
	void ComputeChecksumAddsBytesUnsigned()
	{
		// The jump EB 76 90, then zeros with 55 AA ending each of the 11 sectors.
		assertEquals(0x36DB7E31, ExFat.ComputeChecksum(new byte[] { (byte) 0xEB, 0x76, (byte) 0x90 }));
	}

	@Test
	void GetOrCreateFileCreatesThenOpensAndRefusesWhatItCannotHold() throws Exception
	{
		ExFat l_ExFat = Analyze(TestDisks.Formatted(__Dir.resolve("disk.img"), 128));

		// The first call creates the file. The second, with the same size, opens it and reports
		// 300000 bytes.
		l_ExFat.GetOrCreateFile("source.img", 300000);
		assertEquals(300000, l_ExFat.GetOrCreateFile("source.img", 300000).getLength());

		// One byte more than the stored size is refused rather than resizing the file.
		assertThrows(ExFATFileExistsOtherSizeException.class, () -> l_ExFat.GetOrCreateFile("source.img", 300001));
		assertThrows(ExFATFileNameTooLongException.class, () -> l_ExFat.GetOrCreateFile("n".repeat(256), 1));
		// A zero size is rejected outright with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> l_ExFat.GetOrCreateFile("empty.img", 0));

		// Formatted with 64 instead of 128, the volume is parsed but refused by the file code.
		ExFat l_SmallClusters = Analyze(TestDisks.Formatted(__Dir.resolve("small-clusters.img"), 64));
		assertThrows(ExFATForeginFormatException.class, () -> l_SmallClusters.GetOrCreateFile("source.img", 1));
	}
}
