/*
 * Walks a disk's partition tables from the master boot record and builds a FileSystem for each
 * partition found. Analyze resets the static progress counter and boot-record list, then reads
 * sector 0. AnalyzePartitions then visits each entry. Extended entries (system ids 0x05 and 0x0F)
 * have their boot record read and searched recursively. Other entries go to a parser chosen by
 * DetermineFileSystemParser. The boot-record list is static, so AnalyzePartitions relies on
 * Analyze having set it up, and each Analyze call replaces the earlier list.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import FileSystems.ExFat.ExFatParser;

import Threading.IActionPerformedListener;

import java.util.ArrayList;

public final class DiskAnalyzer
{
    protected final static String NTFS_PARTITION_ID = "NTFS";
    protected final static String EXFAT_PARTITION_ID = "EXFAT";

    protected final static byte NTFS_SYSTEM_ID = 0x07;
    public final static byte DOS_EXTENDED_PARTITION_SYSTEM_ID = 0x05;

    public final static byte WINDOWS_EXTENDED_PARTITION_SYSTEM_ID = 0xF;

    private static ArrayList<BootRecord> __BootRecords;

    private static int __AnalysisProgress;

    /**
     * Picks a parser from the partition's first sector, reading bytes 3 to 10 as a trimmed
     * 8-character name. An empty partition yields null, and an invalid one gets
     * InvalidPartitionParser. With system id 0x07, the name EXFAT selects ExFatParser and the name
     * NTFS yields null. Every other case, and any unreadable boot sector, gets
     * UnknownFileSystemParser. A null return makes AnalyzePartitions add nothing for that
     * partition.
     */
    static IFileSystemParser DetermineFileSystemParser(ATADisk disk, Partition partition) throws ATADeviceException
    {
        if( partition.SectorCount()== 0)
        {
            return null;
        }
        if(partition.IsValid() == false)
        {
            return new InvalidPartitionParser();
        }

        BlockOfSectors block = new BlockOfSectors(partition.StartingSector(), 1);

        CopyBuffer buffer = disk.ReadSectors(block.LBA(), (int)block.LBCount(), IOMode.DMA, 40000);
        SCSIResultWithData bootSectorResult =  buffer.Result();
        if(!bootSectorResult.SCSIResult().equals(SCSIResult.scsiOk))
        {
            AtolaLogger.WriteWarning("DiskAnalyzer.DetermineFileSystemParser: Boot sector cannot be read.");
            return new UnknownFileSystemParser();
        }

        byte [] partitionTypeBytes = new byte[8];
        buffer.Get(partitionTypeBytes, 3);

        String partitionType = new String(partitionTypeBytes, 0, partitionTypeBytes.length);
        partitionType = partitionType.trim();

        IFileSystemParser result = null;

        if(!(partition.SystemId() == NTFS_SYSTEM_ID && partitionType.equals(NTFS_PARTITION_ID)))
        {
            if(partition.SystemId() == NTFS_SYSTEM_ID && partitionType.equals(EXFAT_PARTITION_ID))
            {
                result = new ExFatParser();
            }
            else
            {
                result = new UnknownFileSystemParser();
            }
        }

        return result;
    }

    /**
     * Adds 10 per visited entry while below 90, so progress runs 10, 20, ... 90 and then stays at
     * 90; the listener, when given, gets the value each time.
     */
    private static void UpdateAnalysisProgress(IActionPerformedListener listener)
    {
        if(__AnalysisProgress < 90)
        {
            __AnalysisProgress += 10;
        }

        if(listener != null)
        {
            listener.ActionPerformed(__AnalysisProgress);
        }
    }

    /**
     * Recursive: each extended entry's boot record joins the shared list, its entries get offsets,
     * and the file systems found inside are appended in table order. With parsePartitions false,
     * every ordinary entry goes to UnknownFileSystemParser without its boot sector being read.
     */
    private static  ArrayList<FileSystem> AnalyzePartitions(BootRecord bootRecord, ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException
    {
        ArrayList<FileSystem> fileSystems = new ArrayList<FileSystem>();

        for(Partition partition : bootRecord.Partitions())
        {
            UpdateAnalysisProgress(listener);

            if(partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID || partition.SystemId() == DOS_EXTENDED_PARTITION_SYSTEM_ID)
            {
                BootRecord extendedBootRecord = ReadBootRecord(disk, partition);
                __BootRecords.add(extendedBootRecord);

                long offset = GetAbsolutePartitionLBA(partition);
                extendedBootRecord.SetOffsetToAllPartitions(offset);
                ArrayList<FileSystem> fileSystemsInEBR = AnalyzePartitions(extendedBootRecord, disk, parsePartitions, listener);
                if(!fileSystemsInEBR.isEmpty()) fileSystems.addAll(fileSystemsInEBR);
            }
            else
            {
                IFileSystemParser fileSystemParser = parsePartitions ? DetermineFileSystemParser(disk, partition) : new UnknownFileSystemParser();
                if(fileSystemParser != null)
                {
                    FileSystem fileSystem = fileSystemParser.Parse(disk, partition, bootRecord);
                    if(fileSystem != null) fileSystems.add(fileSystem);
                }
            }

        }

        return fileSystems;
    }

    /**
     * For a 0x0F entry the offset is its own starting sector; for a 0x05 entry it is the absolute
     * sector that Partition works out from its DOS extended parent.
     */
    private static long GetAbsolutePartitionLBA(Partition partition)
    {
        return partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID ? partition.StartingSector() : partition.AbsoluteSectorOfDosExtendedParentPartition();
    }

    public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException
    {
        if(disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        if(disk.IsInImagingSourceToTargetMode())
        {
            disk.GetHashSetStandardMode();
        }

        disk.ClearByteBufferUsageMode();

        // Static state is reset here, so progress restarts at 0 and boot records from an earlier
        // call are dropped.
        __AnalysisProgress = 0;
        __BootRecords = new ArrayList<BootRecord>();

        BootRecord masterBootRecord = ReadBootRecord(disk, null);
        __BootRecords.add(masterBootRecord);

        ArrayList<FileSystem> fileSystems = AnalyzePartitions(masterBootRecord, disk, parsePartitions, listener);

        FileSystem [] res = Helper.ConvertToArray(fileSystems, FileSystem.class);
        BootRecord [] bootRecords = Helper.ConvertToArray(__BootRecords, BootRecord.class);

        return new FileSystemsWithBootRecords(res, bootRecords);
    }

    public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions) throws ATADeviceException
    {
        return Analyze(disk, parsePartitions, null);
    }

    /**
     * Joins each file system's block list, in the order the file systems were found.
     */
    public static BlockOfSectors[] GetBlocks(FileSystemsWithBootRecords fsParsingResult)
    {
        ArrayList<BlockOfSectors> blocks = new ArrayList<BlockOfSectors>();
        for(FileSystem fileSystem : fsParsingResult.FileSystems())
        {
            blocks.addAll(fileSystem.BlockList());
        }

        return Helper.ConvertToArray(blocks, BlockOfSectors.class);
    }

    public static BootRecord ReadBootRecord(ATADisk disk, Partition partition) throws ATADeviceException
    {
        if(disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        // With no partition, the MBR at LBA 0 is read; otherwise the boot record at the
        // partition's starting sector is read. A failed read throws ATADeviceException rather than
        // returning an empty record.
        long LBA = partition == null ? 0 : partition.StartingSector();
        BlockOfSectors mbrBlock = new BlockOfSectors(LBA, 1);

        CopyBuffer buffer = disk.ReadSectors( mbrBlock.LBA(), (int)mbrBlock.LBCount(), IOMode.DMA, 40000, false, false);
        SCSIResultWithData firstSectorResult = buffer.Result();

        if(!firstSectorResult.SCSIResult().equals(SCSIResult.scsiOk))
        {
            throw new ATADeviceException("DiskAnalyzer.ReadMBR: MBR cannot be read. " + firstSectorResult.SCSIResult().name());
        }

        return new BootRecord(buffer.ByteBuffer(), LBA, partition, disk);
    }

}
