/*
 * Writes sectors into a file on an exFAT volume instead of the disk. The data comes from either a
 * byte array or a CopyBuffer, depending on which constructor was used. run writes it at offset LBA
 * * 512 with length LBCount * 512, then takes the status from the disk's last recorded write
 * result.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.WriteSectorsCommand;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import de.waldheinz.fs.FsFile;

import java.nio.ByteBuffer;

public class ExFatWriteSectorsCommand extends WriteSectorsCommand {
    FsFile __File;
    boolean __UseByteData;

    public ExFatWriteSectorsCommand(ATADisk device, FsFile file, byte[] byteData, long LBA, int LBCount)
    {
        super(device, byteData, LBA, LBCount, 10000);

        __File = file;
        __UseByteData = true;
    }

    public ExFatWriteSectorsCommand(ATADisk device, FsFile file, CopyBuffer copyBuffer, long LBA, int LBCount)
    {
        super(device, copyBuffer, LBA, LBCount,10000);

        __File = file;
        __UseByteData = false;
    }

    @Override
    protected ByteBuffer GetByteBuffer()
    {
        if(__UseByteData)
        {
            // Copies the array into a new direct buffer; flip sets the position to 0 and the limit
            // to the array length, so the whole array can be read.
            ByteBuffer b = ByteBuffer.allocateDirect(__ByteData.length);
            b.put(__ByteData);
            b.flip();
            return b;
        }
        else
        {
            return super.GetByteBuffer();
        }
    }


    public void run()
    {
        final int bytesPerLB = 512;
        SCSIResult scsiResult = SCSIResult.Postponed;

        // Postponed stands until the write finishes; an exception replaces it with scsiError.
        __Result = new SCSIResultWithData(SCSIResult.Postponed, 0);

        long offset = __LBA * bytesPerLB;
        int transferSize = __LBCount * bytesPerLB;
        try {
            ByteBuffer buffer = GetByteBuffer();

            // For example, LBA 4 with 2 sectors writes 1024 bytes starting at byte 2048 of the
            // file.
            __File.write(offset, buffer, transferSize);

            scsiResult = __Disk.LastWriteResult().SCSIResult();

            __Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);

        }
        catch (Exception e)
        {
                AtolaLogger.WriteCritical(e);
                scsiResult = SCSIResult.scsiError;
                __Result = new SCSIResultWithData(scsiResult, transferSize);
        }
    }

}
