/*
 * Writes a run of sectors to an ATADisk from one of two sources, a byte array or a CopyBuffer; the
 * constructor leaves the other one null. Write runs the command on the calling thread and returns
 * the result that run stored. run hands a view of the first a_LBCount sectors to an
 * ATADiskBlockDevice at byte offset LBA*512. It then reads the outcome back from the disk's
 * LastWriteResult. An IOException is logged and becomes an scsiError result instead of
 * propagating.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.SCSIResultWithData;

import FileSystems.ATADiskBlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes sectors from a byte array or a CopyBuffer to a disk. The result is the disk's last write
 * result.
 */
public class WriteSectorsCommand implements Runnable
{
	public WriteSectorsCommand(ATADisk a_Disk, byte[] a_ByteData, long a_LBA, int a_LBCount, int a_Timeout)
	{
		// The byte-array form. The CopyBuffer is null, so GetByteBuffer wraps the array.
		this(a_Disk, a_ByteData, null, a_LBA, a_LBCount);
	}

	public WriteSectorsCommand(ATADisk a_Disk, CopyBuffer a_CopyBuffer, long a_LBA, int a_LBCount, int a_Timeout)
	{
		this(a_Disk, null, a_CopyBuffer, a_LBA, a_LBCount);
	}

	/**
	 * Exactly one of a_ByteData and a_CopyBuffer is non-null, and GetByteBuffer picks the source
	 * by testing the CopyBuffer.
	 */
	private WriteSectorsCommand(ATADisk a_Disk, byte[] a_ByteData, CopyBuffer a_CopyBuffer, long a_LBA, int a_LBCount)
	{
		this.__Disk = a_Disk;
		this.__ByteData = a_ByteData;
		this.__CopyBuffer = a_CopyBuffer;
		this.__LBA = a_LBA;
		this.__LBCount = a_LBCount;
	}

	/**
	 * Runs the command and returns its result.
	 */
	public SCSIResultWithData Write()
	{
		run();
		return this.__Result;
	}

	/**
	 * The a_LBCount sectors from the start of the data.
	 */
	protected ByteBuffer GetByteBuffer()
	{
		// duplicate gives an independent position and limit over the same bytes, so the
		// CopyBuffer's own buffer is left as it was.
		ByteBuffer l_Buffer = this.__CopyBuffer == null ? ByteBuffer.wrap(this.__ByteData) : this.__CopyBuffer.ByteBuffer().duplicate();
		// Position 0 and limit LBCount*512: 2 sectors expose bytes 0 to 1023. A limit past the
		// capacity makes limit throw IllegalArgumentException, which run does not catch.
		return l_Buffer.clear().limit(this.__LBCount * 512);
	}

	public void run()
	{
		try
		{
			new ATADiskBlockDevice(this.__Disk).write(this.__LBA * 512, GetByteBuffer());
			// The block device is expected to record the device outcome in the disk's
			// LastWriteResult, as ATADiskBlockDeviceTest checks. This line copies that outcome
			// into the result.
			this.__Result = new SCSIResultWithData(this.__Disk.LastWriteResult().SCSIResult(), this.__LBCount * 512, this.__LBA, this.__LBCount);
		}
		catch( IOException e )
		{
			AtolaLogger.WriteError(e);
			// The exception constructor marks the result scsiError and keeps the exception.
			this.__Result = new SCSIResultWithData(e);
		}
	}

	protected final ATADisk __Disk;
	protected final byte[] __ByteData;
	private final CopyBuffer __CopyBuffer;
	protected final long __LBA;
	protected final int __LBCount;
	protected SCSIResultWithData __Result;
}
