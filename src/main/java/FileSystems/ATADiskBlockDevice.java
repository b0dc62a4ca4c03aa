/*
 * Adapts an ATA disk to the de.waldheinz.fs block-device interface, so file-system code can read
 * and write it in 512-byte sectors. read and write turn a byte offset and a buffer into a starting
 * sector and a rounded-up sector count. Each then runs one native transfer while holding the
 * channel's command lock. Device failures are not thrown to the caller. Instead, each call turns
 * the native result into a SCSIResultWithData and stores it on the disk through SetLastReadResult
 * or SetLastWriteResult. Both closing and the closed check go through the disk's device handle.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.IDEBridge.IDEBridgeDisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ATADiskBlockDevice implements BlockDevice
{
    /**
     * Disk that every call goes through; its channel supplies the command lock, IRQ control and
     * error emulation.
     */
    private final ATADisk __Disk;
    private final boolean __RunRecoveryIfTimeout;
    /**
     * Timeout handed to every native read; write does not pass it on.
     */
    private final int __Timeout;

    public ATADiskBlockDevice(ATADisk disk)
    {
        if(disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        __Disk = disk;
        __RunRecoveryIfTimeout = true;
        __Timeout = 20000;
    }

    /**
     * Builds a result that reports no transferred data but keeps the raw command result and the
     * status and error bytes; the failure branches of read and write use it.
     */
    protected SCSIResultWithData SetZeroDataResult(SCSIResult scsiResult, int readCommandResult, ATAStatus status)
    {
        SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        return res;
    }

    @Override
    public long getSize() throws IOException
    {
        // Size is the sector count times the fixed 512-byte sector; the 512L literal keeps the
        // product in long arithmetic, so large disks don't overflow.
        return __Disk.SectorCount() * 512L;
    }

    @Override
    public void read(long devOffset, ByteBuffer byteBuffer) throws IOException
    {
        if(byteBuffer == null)
        {
            throw new IllegalArgumentException("byteBuffer");
        }

        // The start sector comes from truncating division, so an unaligned offset starts at the
        // sector that contains it. The count rounds up: 1000 remaining bytes give 1 full sector
        // plus a 488-byte remainder, so 2 sectors.
        int bytesPerSector = this.getSectorSize();
        long lba = devOffset / bytesPerSector;
        int lbCount = byteBuffer.remaining() / bytesPerSector;
        if(byteBuffer.remaining() % bytesPerSector > 0)
        {
            lbCount++;
        }

        // Starts as a generic error so the finally block always has a result to record, even if an
        // exception escapes before any branch sets one.
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
        int deviceId = -1;
        ATAStatus status = new ATAStatus((byte)0, (byte)0);

        // All commands on this channel are serialized by its command lock, so the open, IRQ setup
        // and transfer below can't interleave with another command on the same channel.
        synchronized (__Disk.Channel().CommandLock())
        {
            try
            {
                try
                {
                    deviceId = __Disk.OpenDevice(true, false);
                }
                catch(Exception e)
                {
                    AtolaLogger.WriteError(e);
                    // When opening fails, the channel's power state decides the result: lost
                    // source or target power is reported as such, anything else as a disabled
                    // device. The return still passes through the finally block, so the result is
                    // recorded.
                    SCSIResult powerRes = __Disk.GetPowerOnChannel();
                    if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
                    {
                        res = new SCSIResultWithData(powerRes, 0);
                    }
                    else
                    {
                        res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                    }
                    return;
                }
                __Disk.Channel().TurnOnIRQ();

                boolean useDMA = true;
                // slice() hands the native call a view that begins at the buffer's current
                // position, so data lands from there on; the caller's own position is not moved.
                int result = __Disk.DoReadSectors(byteBuffer.slice(), deviceId, __Disk.LBA48Supported(), useDMA, lba, lbCount, __Timeout);
                // The native result packs the status register in bits 0-7 and the error register
                // in bits 8-15; a negative value and bit 16 (DATA_REQUEST) are checked separately
                // below.
                status = new ATAStatus((byte)(result & 0xFF), (byte)(result >> 8));

                final int DATA_REQUEST = 0x00010000;
                // Order matters: a negative result is tested first, then a pending data request,
                // which is reported as a timeout, then the error flag. Only when none of these
                // apply does the read count as successful with lbCount sectors.
                if(result < 0)
                {
                    res = SetZeroDataResult(SCSIResult.scsiLinuxDeviceDisabled, result, status);
                }
                else if((result & DATA_REQUEST) == DATA_REQUEST)
                {
                    res = SetZeroDataResult( SCSIResult.scsiTimeout, result, status);
                }
                else if(status.Error)
                {
                    res = SetZeroDataResult( SCSIResult.scsiError, result, status);

                    //Emulate error for the channel.
                    __Disk.Channel().EmulateError(status.ErrorByte());
                }
                else
                {
                    res = new SCSIResultWithData( SCSIResult.scsiOk, lbCount);
                    res.SetStatus(status.StatusByte(), status.ErrorByte());
                }
            }
            catch (Exception e)
            {
                AtolaLogger.WriteError(e);
                res = new SCSIResultWithData(e);
            }
            finally
            {
                // For a disk behind an IDE bridge, any non-OK outcome is checked again against
                // channel power, so a power loss replaces the generic failure.
                if(__Disk instanceof IDEBridgeDisk)
                {
                    if(res.SCSIResult() != SCSIResult.scsiOk)
                    {
                        SCSIResult powerRes = __Disk.GetPowerOnChannel();

                        if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
                        {
                            res = new SCSIResultWithData(powerRes, 0);
                        }
                    }
                }

                // Recorded on every path, including the early return and exceptions; this is how
                // callers learn the outcome, since read itself returns nothing.
                __Disk.SetLastReadResult(res.SCSIResult());

                if (SCSIResult.scsiLinuxDeviceDisabled.equals(res.SCSIResult()))
                {
                    AtolaLogger.Write(true, lba, lbCount, "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
                }
            }
        }
    }

    @Override
    public void write(long devOffset, ByteBuffer byteBuffer) throws ReadOnlyException, IOException, IllegalArgumentException
    {
        if(byteBuffer == null)
        {
            throw new IllegalArgumentException("byteBuffer");
        }

        // Same sector arithmetic as read: truncated start sector, and a count rounded up to cover
        // a partial trailing sector.
        int bytesPerSector = this.getSectorSize();
        long lba = devOffset / bytesPerSector;
        int lbCount = byteBuffer.remaining() / bytesPerSector;
        if(byteBuffer.remaining() % bytesPerSector > 0)
        {
            lbCount++;
        }

        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
        int deviceId = -1;
        ATAStatus status = new ATAStatus((byte)0, (byte)0);

        synchronized(__Disk.Channel().CommandLock())
        {
            try
            {
                try
                {
                    // Same open-failure handling as read: power loss is reported as such, anything
                    // else as a disabled device.
                    deviceId = __Disk.OpenDevice(false, true);
                }
                catch(Exception e)
                {
                    AtolaLogger.WriteError(e);
                    SCSIResult powerRes = __Disk.GetPowerOnChannel();

                    if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
                    {
                        res = new SCSIResultWithData(powerRes, 0);
                    }
                    else
                    {
                        res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                    }
                    return;
                }

                __Disk.Channel().TurnOnIRQ();

                // Unlike read, no timeout is passed, and the native call returns a plain code
                // rather than packed status bytes.
                int jniResult = __Disk.DoWriteSectors(byteBuffer.slice(), deviceId, __Disk.LBA48Supported(), lba, lbCount);

                // 0 means success, 1 means timeout
                if(jniResult == 0)
                {
                    res = new SCSIResultWithData(SCSIResult.scsiOk, lbCount);
                    res.SetStatus(status.StatusByte(), status.ErrorByte());
                }
                else if(jniResult == 1)
                {
                    res = SetZeroDataResult(SCSIResult.scsiTimeout, jniResult, status);
                }
                else
                {
                    res = SetZeroDataResult(SCSIResult.scsiError, jniResult, status);

                    //Emulate error for the channel.
                    __Disk.Channel().EmulateError(status.ErrorByte());
                }
            }
            catch (Exception e)
            {
                AtolaLogger.WriteError(e);
                res = new SCSIResultWithData(e);
            }
            finally
            {
                // Recorded on every path, as in read; the write side has no IDE-bridge power
                // recheck and no logging.
                __Disk.SetLastWriteResult(res.SCSIResult());
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        // Nothing to flush
    }

    @Override
    public int getSectorSize() throws IOException
    {
        // Fixed sector size that getSize, read and write use for all offset arithmetic.
        return 512;
    }

    @Override
    public void close() throws IOException
    {
        // Closes the disk's current device handle; isClosed treats a negative handle as closed.
        __Disk.Close(__Disk.DeviceHandle());
    }

    @Override
    public boolean isClosed()
    {
        return __Disk.DeviceHandle() < 0;
    }

    @Override
    public boolean isReadOnly()
    {
        // Always reports the device as writable, so file-system code will call write.
        return false;
    }
}
