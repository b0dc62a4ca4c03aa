/*
 * Reads sectors from a file on an exFAT volume instead of the disk, filling the command's
 * CopyBuffer as a device read would. run maps the LBA and count to a byte offset and length at 512
 * bytes per sector. It takes the status from the disk's last recorded read result.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import de.waldheinz.fs.FsFile;

import java.nio.ByteBuffer;

public class ExFatReadSectorsCommand extends ReadSectorsCommand {
    private final FsFile __File;

    public ExFatReadSectorsCommand(ATADisk device, FsFile file)
    {
        super(device);
        __File = file;
    }

    public void run()
    {
        CopyBuffer copyBuffer = null;

        try
        {
            // In imaging source-to-target mode on the cache thread, the buffer is sized for all
            // imaging targets. If allocation fails, run returns with no result set.
            copyBuffer = GetCopyBuffer(__Disk.IsInImagingSourceToTargetMode() && __Disk.IsReadInCacheThread() ? __Disk.ImagingTotalTargetCount() : __AllocationCount);
        }
        catch (CopyBufferAllocationException ex)
        {
            AtolaLogger.WriteCritical(ex);
            return;
        }

        __Result = copyBuffer;

        SCSIResultWithData res;

        res = new SCSIResultWithData(SCSIResult.Postponed, 0);
        // Postponed marks the buffer as pending until the file read completes or fails.
        copyBuffer.Fill(res, 0);

        // For example, LBA 10 with 8 sectors reads 4096 bytes starting at byte 5120 of the file.
        int readSize = __LBCount * 512;
        long offset = __LBA * 512;

        ByteBuffer buffer = copyBuffer.ByteBuffer();

        try {
            buffer.position(0);
            __File.read(offset, buffer, readSize);

            byte[] resultBuffer = new byte[buffer.limit()];
            buffer.get(0, resultBuffer, 0, resultBuffer.length);

            res = new SCSIResultWithData(__Disk.LastReadResult().SCSIResult(), resultBuffer, readSize);
            copyBuffer.FillStaticByteBuffer(res, readSize);
        }
        catch (Exception e)
        {
            AtolaLogger.WriteError(e);
            res = new SCSIResultWithData(e);
            copyBuffer.Fill(res, 0);
            __Result = copyBuffer;
        }
    }

}
