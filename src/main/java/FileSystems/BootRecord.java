/*
 * Parses the four primary entries of a partition table, held in a sector at a given LBA, into
 * Partition objects. LBA 0 marks the master boot record and any other LBA an extended boot record.
 * SetOffsetToAllPartitions lets the caller place the parsed entries relative to the disk.
 */
package FileSystems;

import ATADevices.ATADisk;

import Common.Helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BootRecord
{
    private ArrayList<Partition> __Partitions;
    private long __LBA;
    
    public BootRecord(ByteBuffer firstSectorData, long LBA, Partition parent, ATADisk disk)
    {
        if(firstSectorData == null || firstSectorData.capacity() < 512)
        {
            throw new IllegalArgumentException("firstSectorData");
        }
        
        __LBA = LBA;
        __Partitions = new ArrayList<Partition>();

        // The reads below use absolute little-endian accessors, so setting the order here decides
        // how the 32-bit fields decode; it also changes the order on the caller's buffer.
        firstSectorData.order(ByteOrder.LITTLE_ENDIAN);

        firstSectorData.position(0);

        int index;
        for(int partitionNumber =0; partitionNumber < 4; ++partitionNumber)
        {
            // Entry n starts at 446 + 16*n. Entry 2, for example, starts at 478, with its start
            // sector at 486 and its sector count at 490; both are read as unsigned 32-bit values.
            index = PARTITIONS_OFFSET + partitionNumber * PARTITION_RECORD_SIZE;
            byte bootIndicator = firstSectorData.get(index);
            byte systemId = firstSectorData.get(index + 4);

            long startingSector = Helper.ToUInt(firstSectorData.getInt(index + 8));

            long sectorCount = Helper.ToUInt(firstSectorData.getInt(index + 12));

            // Empty entries, and entries claiming more sectors than the disk has, are dropped, so
            // Partitions() can hold fewer than four.
            if(sectorCount > 0 && disk.SectorCount() >= sectorCount)
            {
                Partition partition = new Partition(parent, bootIndicator, systemId, startingSector, sectorCount);
                __Partitions.add(partition);
            }
        }
    }

    private static final int PARTITIONS_OFFSET = 446;
    private static final int PARTITION_RECORD_SIZE = 16;
    
    public Partition [] Partitions()
    {
        return Helper.ConvertToArray(__Partitions, Partition.class);
    }

    void SetOffsetToAllPartitions(long offset)
    {
        for(Partition partition : __Partitions)
        {
            // Extended entries take the offset passed in; all other entries take their parent's
            // starting sector.
            if(partition.IsExtendedPartition())
            {
                partition.SetOffset(offset);
            }
            else
            {
                partition.SetOffset(partition == null ? 0 : partition.Parent().StartingSector());
            }
        }
    }

    public boolean IsExtendedBootRecord()
    {
        return __LBA > 0;
    }

    public boolean IsMasterBootRecord()
    {
        return __LBA == 0;
    }

    public long LBA()
    {
        return __LBA;
    }
}
