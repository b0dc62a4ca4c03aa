/*
 * Tests ExFatImageFile on a disk formatted with 128. Sectors written through the image file must
 * appear at offset LBA*512 of the named file, read through ExFat directly. A second
 * CreateExFatImageFile must open the same file and report its size. Another test copies a
 * 16-sector disk into the file with the CopyBuffer from the source's ReadSectors. It then checks
 * the bytes both through ExFat and through the image file's ReadSectors, whose result must be
 * scsiOk. A disk whose partitions hold no exFAT is refused before any file is made.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ATADevices.AHCI.AHCIDisk;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;

import FileSystems.ExFat.ExFATForeginFormatException;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExFatImageFileTest
{
	@TempDir
	Path __Dir;

	@Test
	void WritesSectorsIntoTheFileOnTheVolume() throws Exception
	{
		AHCIDisk l_Disk = TestDisks.Formatted(__Dir.resolve("disk.img"), 128);
		ExFatImageFile l_Image = ExFatImageFile.CreateExFatImageFile(l_Disk, "source.img");
		// No file of that name exists yet on the freshly formatted volume.
		assertTrue(l_Image.IsNewFile());

		// 200 sectors: a 102400-byte file.
		l_Image.CreateFileOfSize(200 * 512);
		byte[] l_Data = new byte[2 * 512];
		Arrays.fill(l_Data, (byte) 0x5A);
		// Two sectors of 0x5A at file sector 150, byte 76800.
		assertEquals(SCSIResult.scsiOk, l_Image.WriteSectors(l_Data, 150, 2, 10000).SCSIResult());

		ByteBuffer l_File = ByteBuffer.allocate(2 * 512);
		// Passing the same size to GetOrCreateFile opens the existing file. The read covers 1024
		// bytes from byte 76800.
		ExFatImageFile.GetExFatOnDisk(l_Disk).GetOrCreateFile("source.img", 200 * 512).read(150 * 512, l_File, 2 * 512);
		assertArrayEquals(l_Data, l_File.array());

		ExFatImageFile l_Again = ExFatImageFile.CreateExFatImageFile(l_Disk, "source.img");
		assertFalse(l_Again.IsNewFile());
		// The reopened file keeps the 102400 bytes set earlier.
		assertEquals(200 * 512, l_Again.GetFileSize());
	}

	@Test
	void CopiesADisksSectorsIntoTheFileAndReadsThemBack() throws Exception
	{
		Path l_SourceImage = __Dir.resolve("source.img");
		byte[] l_Data = new byte[16 * 512];
		// Seed 1 gives the same 8192 bytes on every run.
		new Random(1).nextBytes(l_Data);
		Files.write(l_SourceImage, l_Data);
		// Built over the file just written, and the comparisons below rely on that data still
		// being there.
		AHCIDisk l_Source = TestDisks.Create(l_SourceImage, 16);

		ExFatImageFile l_Image = ExFatImageFile.CreateExFatImageFile(TestDisks.Formatted(__Dir.resolve("disk.img"), 128), "source.img");
		l_Image.CreateFileOfSize(16 * 512);
		// The CopyBuffer overload writes the source's 16 sectors at file sector 0.
		assertEquals(SCSIResult.scsiOk, l_Image.WriteSectors(l_Source.ReadSectors(0, 16, IOMode.DMA, 10000), 0, 16, 10000).SCSIResult());

		ByteBuffer l_File = ByteBuffer.allocate(16 * 512);
		// GetExFatOnDisk takes the image file itself here, where the first test passed the disk.
		ExFatImageFile.GetExFatOnDisk(l_Image).GetOrCreateFile("source.img", 16 * 512).read(0, l_File, 16 * 512);
		assertArrayEquals(l_Data, l_File.array());

		byte[] l_ReadBack = new byte[16 * 512];
		CopyBuffer l_Read = l_Image.ReadSectors(0, 16, IOMode.DMA, 10000);
		// Get copies 8192 bytes from offset 0 of the read buffer.
		l_Read.Get(l_ReadBack, 0);
		assertArrayEquals(l_Data, l_ReadBack);
		assertEquals(SCSIResult.scsiOk, l_Read.Result().SCSIResult());
	}

	@Test
	void RefusesADiskWithoutOneExFatPartition() throws Exception
	{
		Path l_Image = __Dir.resolve("disk.img");
		AHCIDisk l_Disk = TestDisks.Create(l_Image, 100);
		TestDisks.WriteEntry(l_Image, 0, 0, 0x83, 10, 20);
		// A single 0x83 partition holds no exFAT, so creation is refused.
		assertThrows(ExFATForeginFormatException.class, () -> ExFatImageFile.CreateExFatImageFile(l_Disk, "source.img"));

		TestDisks.WriteEntry(l_Image, 0, 1, 0x83, 40, 20);
		// A second 0x83 partition still gives no exFAT, and the refusal is the same.
		assertThrows(ExFATForeginFormatException.class, () -> ExFatImageFile.CreateExFatImageFile(l_Disk, "source.img"));
	}
}
