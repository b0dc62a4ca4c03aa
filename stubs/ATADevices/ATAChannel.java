// Stand-in for the hardware ATA channel and the drive on it, which this machine lacks: the drive
// is a disk-image file of 512-byte sectors. It is not the program's channel driver.
package ATADevices;

import Common.Enums.SCSIResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ATAChannel
{
	// ATA status DRDY | DSC, and ERR with the error IDNF (sector not found) above it.
	private static final int READY = 0x50;
	private static final int SECTOR_NOT_FOUND = 0x1051;

	public ATAChannel(String a_ImagePath)
	{
		this.__ImagePath = Path.of(a_ImagePath);
	}

	public Object CommandLock()
	{
		return this.__CommandLock;
	}

	/**
	 * A file raises no interrupts.
	 */
	public void TurnOnIRQ()
	{
	}

	/**
	 * The channel would show the error to a host; a disk image has no host side.
	 */
	public void EmulateError(byte a_Error)
	{
	}

	/**
	 * IDENTIFY DEVICE data of the drive: LBA48 supported (word 83 bit 10), the sector count of
	 * the image in words 100-103 and, capped at 28 bits, in words 60-61.
	 */
	public byte[] Identify() throws IOException
	{
		long l_SectorCount = Files.size(this.__ImagePath) / 512;
		ByteBuffer l_Data = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);

		l_Data.putInt(120, (int) Math.min(l_SectorCount, 0x0FFFFFFF));
		l_Data.putShort(166, (short) 0x0400);
		l_Data.putLong(200, l_SectorCount);
		return l_Data.array();
	}

	/**
	 * The drive has power while its image file is there.
	 */
	public SCSIResult Power()
	{
		return Files.exists(this.__ImagePath) ? SCSIResult.scsiOk : SCSIResult.targetPowerOff;
	}

	public int Open() throws IOException
	{
		if( this.__File == null )
			this.__File = FileChannel.open(this.__ImagePath, StandardOpenOption.READ, StandardOpenOption.WRITE);

		return 0;
	}

	public int Handle()
	{
		return this.__File == null ? -1 : 0;
	}

	public void Close() throws IOException
	{
		if( this.__File != null )
			this.__File.close();

		this.__File = null;
	}

	/**
	 * Moves a_LBCount sectors at a_LBA between the open image and the buffer's remaining bytes.
	 * Returns the status byte with the error byte above it.
	 */
	public int Transfer(ByteBuffer a_Buffer, long a_LBA, int a_LBCount, boolean a_Write) throws IOException
	{
		if( a_LBA + a_LBCount > this.__File.size() / 512 )
			return SECTOR_NOT_FOUND;

		if( a_Write )
			this.__File.write(a_Buffer, a_LBA * 512);
		else
			this.__File.read(a_Buffer, a_LBA * 512);

		return READY;
	}

	private final Path __ImagePath;
	private final Object __CommandLock = new Object();
	private FileChannel __File;
}
