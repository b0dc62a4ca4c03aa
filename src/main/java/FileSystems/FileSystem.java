/*
 * Base record for a partition's file system: start sector, sector count, parent boot record, and a
 * list of sector blocks kept sorted by LBA.
 */
package FileSystems;

import Common.BlockOfSectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FileSystem
{
	public void AddBlock(BlockOfSectors a_Block)
	{
		if( a_Block == null )
			throw new IllegalArgumentException("block");

		int l_InsertIndex = 0;
		// Stops at the first block with a greater LBA, so equal LBAs go after existing ones;
		// inserting 10 into 5, 10, 20 gives 5, 10, 10, 20.
		for( l_InsertIndex = 0; l_InsertIndex < this.__BlockList.size(); l_InsertIndex++ )
		{
			final BlockOfSectors l_Block = this.__BlockList.get(l_InsertIndex);
			if( l_Block.LBA() > a_Block.LBA() )
				break;
		}

		this.__BlockList.add(l_InsertIndex, a_Block);
	}

	public Collection<BlockOfSectors> BlockList()
	{
		// A read-only view of the live list, so later AddBlock calls show through it.
		return Collections.unmodifiableCollection(this.__BlockList);
	}

	public final long SectorCount()
	{
		return this.__SectorCount;
	}

	public final long StartSector()
	{
		return this.__StartSector;
	}

	public long ParentBootRecordLBA()
	{
		return this.__ParentBootRecord.LBA();
	}

	public FileSystem(long StartSector, long a_SectorCount, BootRecord a_ParentBootRecord)
	{
		// The parent is required because ParentBootRecordLBA reads it.
		if( a_ParentBootRecord == null )
			throw new IllegalArgumentException("parentBootRecord");

		this.__StartSector = StartSector;
		this.__SectorCount = a_SectorCount;
		this.__ParentBootRecord = a_ParentBootRecord;

		this.__BlockList = new ArrayList<BlockOfSectors>();
	}

	protected final ArrayList<BlockOfSectors> __BlockList;
	protected final long __StartSector;
	protected final long __SectorCount;
	protected final BootRecord __ParentBootRecord;
}
