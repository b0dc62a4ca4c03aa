package FileSystems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import ATADevices.AHCI.AHCIDisk;

import Common.BlockOfSectors;

import FileSystems.ExFat.ExFat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskAnalyzerTest
{
	@TempDir
	Path __Dir;

	/**
	 * MBR: a primary partition at 10 and an extended one at 100. The EBR at 100 holds a logical
	 * partition at +5 and the next EBR at +200 of the extended partition, which holds one at +7.
	 */
	@Test
	void AnalyzeFollowsTheExtendedBootRecordChain() throws Exception
	{
		Path l_Image = __Dir.resolve("disk.img");
		AHCIDisk l_Disk = TestDisks.Create(l_Image, 1000);
		TestDisks.WriteEntry(l_Image, 0, 0, 0x83, 10, 20);
		TestDisks.WriteEntry(l_Image, 0, 1, 0x05, 100, 800);
		TestDisks.WriteEntry(l_Image, 100, 0, 0x83, 5, 10);
		TestDisks.WriteEntry(l_Image, 100, 1, 0x05, 200, 300);
		TestDisks.WriteEntry(l_Image, 300, 0, 0x83, 7, 10);

		List<Integer> l_Progress = new ArrayList<Integer>();
		FileSystemsWithBootRecords l_Result = DiskAnalyzer.Analyze(l_Disk, true, l_Progress::add);

		assertArrayEquals(new long[] { 10, 105, 307 }, Arrays.stream(l_Result.FileSystems()).mapToLong(FileSystem::StartSector).toArray());
		assertArrayEquals(new long[] { 0, 100, 300 }, Arrays.stream(l_Result.BootRecords()).mapToLong(BootRecord::LBA).toArray());
		assertEquals(List.of(10, 20, 30, 40, 50), l_Progress);
		assertArrayEquals(new long[] { 10, 105, 307 }, Arrays.stream(DiskAnalyzer.GetBlocks(l_Result)).mapToLong(BlockOfSectors::LBA).toArray());

		Partition[] l_Partitions = DiskAnalyzer.ReadBootRecord(l_Disk, null).Partitions();
		assertEquals(2, l_Partitions.length);
		assertEquals(DiskAnalyzer.DOS_EXTENDED_PARTITION_SYSTEM_ID, l_Partitions[1].SystemId());
		assertEquals(100, l_Partitions[1].StartingSector());
	}

	/**
	 * A logical exFAT partition at 100 + 50, and an entry past 2^31 on a disk too small to read it.
	 * Without parsing, the exFAT partition is a plain file system.
	 */
	@Test
	void StartSectorsAreAbsoluteAndUnsigned() throws Exception
	{
		Path l_Image = __Dir.resolve("disk.img");
		AHCIDisk l_Disk = TestDisks.Create(l_Image, 400);
		TestDisks.WriteEntry(l_Image, 0, 0, 0x05, 100, 200);
		TestDisks.WriteEntry(l_Image, 0, 1, 0x07, 0x80000000L, 1);
		TestDisks.WriteEntry(l_Image, 100, 0, 0x07, 50, 100);
		l_Disk.WriteSectors(Arrays.copyOf(new byte[] { (byte) 0xEB, 0x76, (byte) 0x90, 'E', 'X', 'F', 'A', 'T', ' ', ' ', ' ' }, 512), 150, 1, 10000);

		FileSystem[] l_FileSystems = DiskAnalyzer.Analyze(l_Disk, true).FileSystems();

		assertEquals(2, l_FileSystems.length);
		assertInstanceOf(ExFat.class, l_FileSystems[0]);
		assertEquals(150, l_FileSystems[0].StartSector());
		assertEquals(0x80000000L, l_FileSystems[1].StartSector());
		assertFalse(DiskAnalyzer.Analyze(l_Disk, false).FileSystems()[0] instanceof ExFat);
	}
}
