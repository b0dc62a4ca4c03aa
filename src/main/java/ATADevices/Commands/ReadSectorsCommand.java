package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.SCSIResultWithData;

import FileSystems.ATADiskBlockDevice;

import java.io.IOException;

/**
 * Reads sectors of a disk into a CopyBuffer whose result is the disk's last read result.
 */
public class ReadSectorsCommand implements Runnable
{
	public ReadSectorsCommand(ATADisk a_Disk)
	{
		this.__Disk = a_Disk;
	}

	/**
	 * Runs the command for a_LBCount sectors from a_LBA and returns its buffer, or null when
	 * none could be allocated.
	 */
	public CopyBuffer Read(long a_LBA, int a_LBCount)
	{
		this.__LBA = a_LBA;
		this.__LBCount = a_LBCount;
		this.__AllocationCount = a_LBCount;
		run();
		return this.__Result;
	}

	/**
	 * A buffer of a_Count sectors.
	 */
	protected CopyBuffer GetCopyBuffer(int a_Count) throws CopyBufferAllocationException
	{
		try
		{
			return new CopyBuffer(a_Count * 512);
		}
		catch( OutOfMemoryError e )
		{
			throw new CopyBufferAllocationException(e);
		}
	}

	public void run()
	{
		try
		{
			CopyBuffer l_Buffer = GetCopyBuffer(this.__AllocationCount);
			new ATADiskBlockDevice(this.__Disk).read(this.__LBA * 512, l_Buffer.ByteBuffer());
			l_Buffer.Fill(new SCSIResultWithData(this.__Disk.LastReadResult().SCSIResult(), this.__LBCount * 512), this.__LBCount * 512);
			this.__Result = l_Buffer;
		}
		catch( CopyBufferAllocationException | IOException e )
		{
			AtolaLogger.WriteCritical(e);
		}
	}

	protected final ATADisk __Disk;
	protected long __LBA;
	protected int __LBCount;
	protected int __AllocationCount;
	protected CopyBuffer __Result;
}
