package ATADevices;

import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ATA disk on a channel. Device calls hand on to the channel. Sector reads and writes run as the
 * commands that the factories make, so a subclass can send them elsewhere.
 */
public class ATADisk
{
	public ATADisk(ATAChannel a_Channel, byte[] a_IdentifyData)
	{
		this.__Channel = a_Channel;
		SetDeviceInfo(a_IdentifyData);
	}

	public ATAChannel Channel()
	{
		return this.__Channel;
	}

	public byte[] IdentifyData()
	{
		return this.__IdentifyData;
	}

	/**
	 * IDENTIFY DEVICE data: word 83 bit 10 tells LBA48 support, words 100-103 hold the LBA48
	 * sector count and words 60-61 the 28-bit one.
	 */
	public void SetDeviceInfo(byte[] a_IdentifyData)
	{
		ByteBuffer l_Data = ByteBuffer.wrap(a_IdentifyData).order(ByteOrder.LITTLE_ENDIAN);

		this.__IdentifyData = a_IdentifyData;
		this.__LBA48Supported = (l_Data.getShort(166) & 0x0400) != 0;
		this.__SectorCount = this.__LBA48Supported ? l_Data.getLong(200) : Helper.ToUInt(l_Data.getInt(120));
	}

	public long SectorCount()
	{
		return this.__SectorCount;
	}

	public boolean LBA48Supported()
	{
		return this.__LBA48Supported;
	}

	/**
	 * Opens the device, or returns its handle when it is open already.
	 */
	public int OpenDevice(boolean a_Read, boolean a_Write) throws IOException
	{
		return this.__Channel.Open();
	}

	/**
	 * Negative while the device is closed.
	 */
	public int DeviceHandle()
	{
		return this.__Channel.Handle();
	}

	public void Close(int a_Handle) throws IOException
	{
		this.__Channel.Close();
	}

	public void Stop() throws IOException
	{
		Close(DeviceHandle());
	}

	public SCSIResult GetPowerOnChannel()
	{
		return this.__Channel.Power();
	}

	/**
	 * Returns the status byte with the error byte above it, a negative value when the device is
	 * gone, and bit 16 set on a timeout.
	 */
	public int DoReadSectors(ByteBuffer a_Buffer, int a_Handle, boolean a_LBA48, boolean a_DMA, long a_LBA, int a_LBCount, int a_Timeout) throws IOException
	{
		return this.__Channel.Transfer(a_Buffer, a_LBA, a_LBCount, false);
	}

	/**
	 * Returns 0 on success, 1 on a timeout and any other value on an error.
	 */
	public int DoWriteSectors(ByteBuffer a_Buffer, int a_Handle, boolean a_LBA48, long a_LBA, int a_LBCount) throws IOException
	{
		int l_Status = this.__Channel.Transfer(a_Buffer, a_LBA, a_LBCount, true);
		return (l_Status & 0x01) == 0 ? 0 : l_Status;
	}

	public void SetLastReadResult(SCSIResult a_Result)
	{
		this.__LastReadResult = new SCSIResultWithData(a_Result, 0);
	}

	public void SetLastWriteResult(SCSIResult a_Result)
	{
		this.__LastWriteResult = new SCSIResultWithData(a_Result, 0);
	}

	public SCSIResultWithData LastReadResult()
	{
		return this.__LastReadResult;
	}

	public SCSIResultWithData LastWriteResult()
	{
		return this.__LastWriteResult;
	}

	public CopyBuffer ReadSectors(long a_LBA, int a_LBCount, IOMode a_Mode, int a_Timeout)
	{
		return ReadSectors(a_LBA, a_LBCount, a_Mode, a_Timeout, false, false);
	}

	/**
	 * The command reads through ATADiskBlockDevice, which sets its own mode and timeout. The two
	 * flags belong to the imaging host and mean nothing to a plain read.
	 */
	public CopyBuffer ReadSectors(long a_LBA, int a_LBCount, IOMode a_Mode, int a_Timeout, boolean a_ImagingRead, boolean a_CacheThreadRead)
	{
		return CreateReadSectorsCommand().Read(a_LBA, a_LBCount);
	}

	public SCSIResultWithData WriteSectors(byte[] a_Data, long a_LBA, int a_LBCount, int a_Timeout)
	{
		return CreateWriteSectorsCommand(a_Data, a_LBA, a_LBCount, a_Timeout).Write();
	}

	public SCSIResultWithData WriteSectors(CopyBuffer a_CopyBuffer, long a_LBA, int a_LBCount, int a_Timeout)
	{
		return CreateWriteSectorsCommand(a_CopyBuffer, a_LBA, a_LBCount, a_Timeout).Write();
	}

	protected ReadSectorsCommand CreateReadSectorsCommand()
	{
		return new ReadSectorsCommand(this);
	}

	protected WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer a_CopyBuffer, long a_LBA, int a_LBCount, int a_Timeout)
	{
		return new WriteSectorsCommand(this, a_CopyBuffer, a_LBA, a_LBCount, a_Timeout);
	}

	protected WriteSectorsCommand CreateWriteSectorsCommand(byte[] a_Data, long a_LBA, int a_LBCount, int a_Timeout)
	{
		return new WriteSectorsCommand(this, a_Data, a_LBA, a_LBCount, a_Timeout);
	}

	// The imaging host sets these modes; a disk outside imaging stays in none of them.
	public boolean IsInImagingSourceToTargetMode()
	{
		return this.__ImagingSourceToTargetMode;
	}

	public boolean IsReadInCacheThread()
	{
		return this.__ReadInCacheThread;
	}

	public int ImagingTotalTargetCount()
	{
		return this.__ImagingTotalTargetCount;
	}

	public boolean GetHashSetStandardMode()
	{
		return this.__HashSetStandardMode;
	}

	public void ClearByteBufferUsageMode()
	{
		this.__ByteBufferUsageMode = false;
	}

	private final ATAChannel __Channel;
	private byte[] __IdentifyData;
	private long __SectorCount;
	private boolean __LBA48Supported;
	private SCSIResultWithData __LastReadResult = new SCSIResultWithData(SCSIResult.scsiOk, 0);
	private SCSIResultWithData __LastWriteResult = new SCSIResultWithData(SCSIResult.scsiOk, 0);

	private boolean __ImagingSourceToTargetMode;
	private boolean __ReadInCacheThread;
	private int __ImagingTotalTargetCount;
	private boolean __HashSetStandardMode;
	private boolean __ByteBufferUsageMode;
}
