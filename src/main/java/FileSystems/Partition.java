/*
 * Holds one partition table entry: boot indicator, system id, start relative to an offset, length,
 * and the partition whose table listed it. StartingSector adds the offset set through the
 * package-private SetOffset to the relative start, and EndingSector and toString are derived from
 * that result.
 */
package FileSystems;

public class Partition
{
	public byte BootIndicator()
	{
		return this.__BootIndicator;
	}

	public byte SystemId()
	{
		return this.__SystemId;
	}

	public long RelativeStartingSector()
	{
		return this.__RelativeStartingSector;
	}

	public long StartingSector()
	{
		// Example: relative start 63 with offset 2048 gives 2111.
		return this.__RelativeStartingSector + this.__Offset;
	}

	public long SectorCount()
	{
		return this.__SectorCount;
	}

	public long EndingSector()
	{
		// Inclusive end: 100 sectors starting at 2111 end at 2210.
		return this.StartingSector() + this.__SectorCount - 1;
	}

	public Partition Parent()
	{
		return this.__Parent;
	}

	public boolean IsExtendedPartition()
	{
		return this.__SystemId == DiskAnalyzer.DOS_EXTENDED_PARTITION_SYSTEM_ID || this.__SystemId == DiskAnalyzer.WINDOWS_EXTENDED_PARTITION_SYSTEM_ID;
	}

	public boolean IsValid()
	{
		// A zero-length entry is invalid even when its start is valid.
		return this.__RelativeStartingSector >= 0 && this.__SectorCount > 0;
	}

	public Partition
	(
		Partition a_Parent,
		byte BootIndicator,
		byte a_SystemId,
		long a_RelativestartingSector,
		long a_SectorCount
	)
	{
		this.__Parent = a_Parent;
		this.__BootIndicator = BootIndicator;
		this.__SystemId = a_SystemId;
		this.__RelativeStartingSector = a_RelativestartingSector;
		this.__SectorCount = a_SectorCount;
	}

	@Override
	public String toString()
	{
		String l_ParentString = "";
		if( this.__Parent != null )
			l_ParentString = " ### Parent starting sector: " + this.__Parent.StartingSector();

		return String.format
		(
			"Type; %d, Sectors: (%d - %d), Relative starting sector: %d",
			this.__SystemId,
			this.StartingSector(),
			this.EndingSector(),
			this.__RelativeStartingSector
		) + l_ParentString;
	}

	void SetOffset(long offset)
	{
		this.__Offset = offset;
	}

	long AbsoluteSectorOfDosExtendedParentPartition()
	{
		// Walks up through DOS extended ancestors and stops at the first one that has no parent or
		// has another type.
		Partition CurrentPartition = this.__Parent;

		while( CurrentPartition != null && CurrentPartition.Parent() != null && CurrentPartition.SystemId() == DiskAnalyzer.DOS_EXTENDED_PARTITION_SYSTEM_ID )
		{
			CurrentPartition = CurrentPartition.Parent();
		}

		// With no parent the relative start is returned as is; otherwise the stop ancestor's
		// absolute start is returned.
		if( CurrentPartition == null )
			return this.__RelativeStartingSector;
		else
			return CurrentPartition.StartingSector();
	}

	private final byte __BootIndicator;
	private final byte __SystemId;
	private long __RelativeStartingSector;
	private long __Offset;
	private final long __SectorCount;
	private Partition __Parent;
}
