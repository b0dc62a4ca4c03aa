// Stand-in for de.waldheinz.fs, the variant of fat32-lib with exFAT write support that the code
// was written against; Maven Central serves only fat32-lib 0.6.5, which has no exFAT.
package de.waldheinz.fs.exfat;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A file's clusters: a run from its first cluster when it is contiguous, else its FAT chain.
 */
class ExFatFile implements FsDirectoryEntry, FsFile
{
	ExFatFile(ExFatFileSystem a_FileSystem, long a_FirstCluster, long a_Length, boolean a_Contiguous)
	{
		this.__FileSystem = a_FileSystem;
		this.__FirstCluster = a_FirstCluster;
		this.__Length = a_Length;
		this.__Contiguous = a_Contiguous;
	}

	public FsFile getFile()
	{
		return this;
	}

	public long getLength()
	{
		return this.__Length;
	}

	public void readAllocatedChain() throws IOException
	{
		ExFatSuperBlock l_BootSector = this.__FileSystem.getBootSector();
		this.__Chain = new ArrayList<Long>();

		if( this.__Contiguous )
		{
			for( long i = 0; i * l_BootSector.getBytesPerCluster() < this.__Length; i++ )
				this.__Chain.add(this.__FirstCluster + i);
		}
		else
		{
			// The chain ends at the first value that is not a cluster of the heap (0xFFFFFFFF).
			for( long l_Cluster = this.__FirstCluster; l_Cluster >= 2 && l_Cluster < l_BootSector.ClusterCount() + 2; l_Cluster = this.__FileSystem.NextCluster(l_Cluster) )
				this.__Chain.add(l_Cluster);
		}
	}

	/**
	 * Bytes in the allocated clusters.
	 */
	long AllocatedSize()
	{
		return (long) this.__Chain.size() * this.__FileSystem.getBootSector().getBytesPerCluster();
	}

	public void read(long a_Offset, ByteBuffer a_Dest, int a_Size) throws IOException
	{
		Transfer(a_Offset, a_Dest, a_Size, false);
	}

	public void write(long a_Offset, ByteBuffer a_Src, int a_Size) throws IOException
	{
		Transfer(a_Offset, a_Src, a_Size, true);
	}

	/**
	 * Moves the bytes cluster by cluster, through views of the buffer from its position, which
	 * then moves past them.
	 */
	private void Transfer(long a_Offset, ByteBuffer a_Buffer, int a_Size, boolean a_Write) throws IOException
	{
		int l_BytesPerCluster = this.__FileSystem.getBootSector().getBytesPerCluster();

		for( int l_Done = 0; l_Done < a_Size; )
		{
			long l_Position = a_Offset + l_Done;
			int l_InCluster = (int) (l_Position % l_BytesPerCluster);
			int l_Length = Math.min(l_BytesPerCluster - l_InCluster, a_Size - l_Done);
			long l_Cluster = this.__Chain.get((int) (l_Position / l_BytesPerCluster));

			ByteBuffer l_Part = a_Buffer.duplicate().limit(a_Buffer.position() + l_Done + l_Length).position(a_Buffer.position() + l_Done);
			this.__FileSystem.Transfer(this.__FileSystem.getBootSector().ClusterOffset(l_Cluster) + l_InCluster, l_Part, a_Write);
			l_Done += l_Length;
		}

		a_Buffer.position(a_Buffer.position() + a_Size);
	}

	private final ExFatFileSystem __FileSystem;
	private final long __FirstCluster;
	private final long __Length;
	private final boolean __Contiguous;
	private ArrayList<Long> __Chain;
}
