package Common;

/**
 * Run of a_LBCount sectors starting at a_LBA.
 */
public class BlockOfSectors
{
	public BlockOfSectors(long a_LBA, long a_LBCount)
	{
		this.__LBA = a_LBA;
		this.__LBCount = a_LBCount;
	}

	public long LBA()
	{
		return this.__LBA;
	}

	public long LBCount()
	{
		return this.__LBCount;
	}

	private final long __LBA;
	private final long __LBCount;
}
