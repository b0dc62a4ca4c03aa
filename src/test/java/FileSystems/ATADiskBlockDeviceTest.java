/*
 * Tests ATADiskBlockDevice over an 8-sector image that TestDisks.Create makes again before each
 * test. Every disk reuses that image's IDENTIFY data, so each one reports 8 sectors. Channels
 * built by Channel record each error byte they are asked to emulate in a shared list. Disks built
 * by Answering skip the channel for transfers and return a fixed raw code, so the mapping from raw
 * codes to SCSIResult can be checked directly. The Read and Write helpers move one sector and
 * return the outcome the block device left in the disk's last read or write result. Together the
 * tests cover data movement, error and timeout codes, a missing image and a path that is not a
 * device.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ATADevices.AHCI.AHCIDisk;
import ATADevices.ATAChannel;
import ATADevices.ATADisk;
import ATADevices.IDEBridge.IDEBridgeDisk;

import Common.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ATADiskBlockDeviceTest
{
	@TempDir
	Path __Dir;

	private Path __Image;
	private byte[] __Identify;
	/**
	 * JUnit's default per-method lifecycle gives each test a fresh, empty list.
	 */
	private final List<Byte> __EmulatedErrors = new ArrayList<Byte>();

	// The channel of an 8-sector image, hearing the errors it is to emulate.
	private final ATAChannel Channel(Path a_Image)
	{
		// An anonymous subclass replaces only EmulateError; opening and transfers stay those of
		// the real channel.
		return new ATAChannel(a_Image.toString())
		{
			@Override
			public void EmulateError(byte a_Error)
			{
				__EmulatedErrors.add(a_Error);
			}
		};
	}

	// A disk whose device calls return a_Result.
	private ATADisk Answering(int a_Result)
	{
		// The channel still points at the image, but DoReadSectors and DoWriteSectors never reach
		// it.
		return new AHCIDisk(Channel(__Image), __Identify)
		{
			@Override
			public int DoReadSectors(ByteBuffer a_Buffer, int a_Handle, boolean a_LBA48, boolean a_DMA, long a_LBA, int a_LBCount, int a_Timeout)
			{
				return a_Result;
			}

			@Override
			public int DoWriteSectors(ByteBuffer a_Buffer, int a_Handle, boolean a_LBA48, long a_LBA, int a_LBCount)
			{
				return a_Result;
			}
		};
	}

	private static SCSIResult Read(ATADisk a_Disk, long a_LBA) throws Exception
	{
		// The byte offset is LBA*512, so LBA 7 starts at 3584, and the buffer holds one sector.
		new ATADiskBlockDevice(a_Disk).read(a_LBA * 512, ByteBuffer.allocate(512));
		return a_Disk.LastReadResult().SCSIResult();
	}

	private static SCSIResult Write(ATADisk a_Disk, long a_LBA) throws Exception
	{
		new ATADiskBlockDevice(a_Disk).write(a_LBA * 512, ByteBuffer.allocate(512));
		return a_Disk.LastWriteResult().SCSIResult();
	}

	@BeforeEach
	void CreateImage() throws Exception
	{
		__Image = __Dir.resolve("disk.img");
		// Only the IDENTIFY data is kept. Every disk in a test is rebuilt from it, so all of them
		// see 8 sectors.
		__Identify = TestDisks.Create(__Image, 8).IdentifyData();
	}

	@Test
	void MovesSectorsBothWays() throws Exception
	{
		ATADiskBlockDevice l_Device = new ATADiskBlockDevice(new AHCIDisk(Channel(__Image), __Identify));
		// The text is 19 characters repeated 60 times, 1140 bytes. Wrapping offset 0 and length
		// 1024 exposes exactly two sectors.
		ByteBuffer l_Data = ByteBuffer.wrap("two sectors of data".repeat(60).getBytes(), 0, 1024);
		// Sectors 3 and 4, byte offset 1536.
		l_Device.write(3 * 512, l_Data);

		ByteBuffer l_Read = ByteBuffer.allocate(1024);
		l_Device.read(3 * 512, l_Read);
		// Both transfers moved the positions, so rewinding lets ByteBuffer.equals compare all 1024
		// bytes of each.
		assertEquals(l_Data.rewind(), l_Read.rewind());
		// 8 sectors from the IDENTIFY data times 512 gives 4096.
		assertEquals(8 * 512, l_Device.getSize());
	}

	@Test
	void RecordsEachOutcomeOfTheDevice() throws Exception
	{
		ATADisk l_Disk = new AHCIDisk(Channel(__Image), __Identify);
		// LBA 7 is the last sector that exists, so both directions succeed.
		assertEquals(SCSIResult.scsiOk, Read(l_Disk, 7));
		assertEquals(SCSIResult.scsiOk, Write(l_Disk, 7));

		// Past the end the drive answers ERR with IDNF (0x10), which the channel is to emulate.
		assertEquals(SCSIResult.scsiError, Read(l_Disk, 8));
		assertEquals(SCSIResult.scsiError, Write(l_Disk, 8));
		// Over the four calls above, the channel must have been asked to emulate exactly two
		// errors: 0x10, then 0.
		assertEquals(List.of((byte) 0x10, (byte) 0), __EmulatedErrors);

		// 0x10050 has bit 16 set, which marks a timeout even though the status byte 0x50 carries
		// no ERR bit.
		assertEquals(SCSIResult.scsiTimeout, Read(Answering(0x10050), 0));
		// For writes, a raw 1 is the timeout code.
		assertEquals(SCSIResult.scsiTimeout, Write(Answering(1), 0));
		// A negative raw value means the device is gone.
		assertEquals(SCSIResult.scsiLinuxDeviceDisabled, Read(Answering(-1), 0));
	}

	@Test
	void AFailedOpenIsPowerOffWhenTheChannelSaysSo() throws Exception
	{
		// With the image deleted before any open, the open fails and the channel reports power off
		// for both directions.
		Files.delete(__Image);
		ATADisk l_Disk = new AHCIDisk(Channel(__Image), __Identify);
		assertEquals(SCSIResult.targetPowerOff, Read(l_Disk, 0));
		assertEquals(SCSIResult.targetPowerOff, Write(l_Disk, 0));

		// A directory path opens as no device, which gives scsiLinuxDeviceDisabled instead of
		// power off.
		ATADisk l_NoDevice = new AHCIDisk(Channel(__Dir), __Identify);
		assertEquals(SCSIResult.scsiLinuxDeviceDisabled, Read(l_NoDevice, 0));
		assertEquals(SCSIResult.scsiLinuxDeviceDisabled, Write(l_NoDevice, 0));
	}

	@Test
	void AFailureOnAnIDEBridgeIsPowerOffWhenTheChannelSaysSo() throws Exception
	{
		ATADisk l_Disk = new IDEBridgeDisk(Channel(__Image), __Identify);
		// The device is opened before the image is deleted, so the failure comes during the
		// transfer rather than at open.
		l_Disk.OpenDevice(true, false);
		Files.delete(__Image);

		assertEquals(SCSIResult.targetPowerOff, Read(l_Disk, 8));
	}
}
