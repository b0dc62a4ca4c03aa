// Stand-in for de.waldheinz.fs, the variant of fat32-lib with exFAT write support that the code
// was written against; Maven Central serves only fat32-lib 0.6.5, which has no exFAT.
package de.waldheinz.fs.exfat;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The root directory: 32-byte entries up to the first of type 0. A file is a set of a 0x85
 * entry, a 0xC0 stream entry and 0xC1 entries of 15 name characters each.
 */
class ExFatDirectory implements FsDirectory
{
	private static final int FILE = 0x85;
	private static final int BITMAP = 0x81;

	ExFatDirectory(ExFatFileSystem a_FileSystem) throws IOException
	{
		this.__FileSystem = a_FileSystem;
		this.__Clusters = new ExFatFile(a_FileSystem, a_FileSystem.getBootSector().RootCluster(), 0, false);
		this.__Clusters.readAllocatedChain();
	}

	public boolean hasEntry(String a_Name) throws IOException
	{
		return getEntry(a_Name) != null;
	}

	public FsDirectoryEntry getEntry(String a_Name) throws IOException
	{
		ByteBuffer l_Entries = ReadEntries();

		for( int i = Find(l_Entries, FILE, 0); i < l_Entries.capacity() && l_Entries.get(i) != 0; i = Find(l_Entries, FILE, i + 32) )
		{
			if( Name(l_Entries, i).equalsIgnoreCase(a_Name) )
			{
				// Stream entry: flags (bit 1: no FAT chain), first cluster and data length.
				return new ExFatFile(this.__FileSystem, Integer.toUnsignedLong(l_Entries.getInt(i + 52)), l_Entries.getLong(i + 56), (l_Entries.get(i + 33) & 0x02) != 0);
			}
		}

		return null;
	}

	/**
	 * Takes a contiguous run of free clusters, marks them in the allocation bitmap and appends
	 * the file's entry set.
	 */
	public FsDirectoryEntry addFile(String a_Name, long a_Size) throws IOException
	{
		ByteBuffer l_Entries = ReadEntries();
		int l_End = Find(l_Entries, 0, 0);
		int l_NameEntries = (a_Name.length() + 14) / 15;
		ByteBuffer l_Set = ByteBuffer.allocate((2 + l_NameEntries) * 32).order(ByteOrder.LITTLE_ENDIAN);

		if( l_End + l_Set.capacity() > l_Entries.capacity() )
			throw new IOException("The root directory is full");

		int l_BytesPerCluster = this.__FileSystem.getBootSector().getBytesPerCluster();
		long l_FirstCluster = Allocate(l_Entries, (a_Size + l_BytesPerCluster - 1) / l_BytesPerCluster);

		// File entry: secondary count and the archive attribute. Stream entry: allocation
		// possible and no FAT chain, name length and hash, valid data length, first cluster and
		// data length.
		l_Set.put(0, (byte) FILE).put(1, (byte) (1 + l_NameEntries)).putShort(4, (short) 0x20);
		l_Set.put(32, (byte) 0xC0).put(33, (byte) 0x03).put(35, (byte) a_Name.length()).putShort(36, NameHash(a_Name));
		l_Set.putLong(40, a_Size).putInt(52, (int) l_FirstCluster).putLong(56, a_Size);
		for( int i = 0; i < a_Name.length(); i++ )
			l_Set.put(64 + i / 15 * 32, (byte) 0xC1).putChar(64 + i / 15 * 32 + 2 + i % 15 * 2, a_Name.charAt(i));
		l_Set.putShort(2, SetChecksum(l_Set));

		l_Entries.put(l_End, l_Set, 0, l_Set.capacity());
		this.__Clusters.write(0, l_Entries.rewind(), l_Entries.capacity());

		ExFatFile l_File = new ExFatFile(this.__FileSystem, l_FirstCluster, a_Size, true);
		l_File.readAllocatedChain();
		return l_File;
	}

	private ByteBuffer ReadEntries() throws IOException
	{
		ByteBuffer l_Entries = ByteBuffer.allocate((int) this.__Clusters.AllocatedSize()).order(ByteOrder.LITTLE_ENDIAN);
		this.__Clusters.read(0, l_Entries, l_Entries.capacity());
		return l_Entries;
	}

	/**
	 * Index of the first entry from a_From of type a_Type or of type 0, which ends the directory.
	 */
	private static int Find(ByteBuffer a_Entries, int a_Type, int a_From)
	{
		int i = a_From;
		while( i < a_Entries.capacity() && a_Entries.get(i) != 0 && (a_Entries.get(i) & 0xFF) != a_Type )
			i += 32;

		return i;
	}

	private static String Name(ByteBuffer a_Entries, int a_Index)
	{
		StringBuilder l_Name = new StringBuilder();
		for( int i = 0; i < (a_Entries.get(a_Index + 35) & 0xFF); i++ )
			l_Name.append(a_Entries.getChar(a_Index + 64 + i / 15 * 32 + 2 + i % 15 * 2));

		return l_Name.toString();
	}

	/**
	 * The first cluster of a_Count free clusters in a row, now marked used. Bit N - 2 of the
	 * bitmap, lowest bit first, is cluster N.
	 */
	private long Allocate(ByteBuffer a_Entries, long a_Count) throws IOException
	{
		int l_Index = Find(a_Entries, BITMAP, 0);
		ExFatFile l_Bitmap = new ExFatFile(this.__FileSystem, Integer.toUnsignedLong(a_Entries.getInt(l_Index + 20)), a_Entries.getLong(l_Index + 24), false);
		l_Bitmap.readAllocatedChain();

		int l_Size = (int) ((l_Bitmap.getLength() + 511) / 512 * 512);
		ByteBuffer l_Bits = ByteBuffer.allocate(l_Size);
		l_Bitmap.read(0, l_Bits, l_Size);

		long l_Run = 0;
		for( int l_Bit = 0; l_Bit < this.__FileSystem.getBootSector().ClusterCount(); l_Bit++ )
		{
			l_Run = (l_Bits.get(l_Bit / 8) & (1 << l_Bit % 8)) != 0 ? 0 : l_Run + 1;
			if( l_Run == a_Count )
			{
				for( int i = l_Bit - (int) a_Count + 1; i <= l_Bit; i++ )
					l_Bits.put(i / 8, (byte) (l_Bits.get(i / 8) | 1 << i % 8));

				l_Bitmap.write(0, l_Bits.rewind(), l_Size);
				return l_Bit - a_Count + 3;
			}
		}

		throw new IOException("No " + a_Count + " free clusters in a row");
	}

	/**
	 * One step of the exFAT 16-bit checksums: rotate right, then add the byte.
	 */
	private static short Rotate(int a_Sum, int a_Byte)
	{
		return (short) ((((a_Sum & 1) != 0 ? 0x8000 : 0) + ((a_Sum & 0xFFFF) >>> 1) + (a_Byte & 0xFF)) & 0xFFFF);
	}

	/**
	 * Over the up-cased name's UTF-16LE bytes.
	 */
	private static short NameHash(String a_Name)
	{
		short l_Hash = 0;
		for( int i = 0; i < a_Name.length(); i++ )
		{
			char l_Char = Character.toUpperCase(a_Name.charAt(i));
			l_Hash = Rotate(Rotate(l_Hash, l_Char), l_Char >>> 8);
		}

		return l_Hash;
	}

	/**
	 * Over every byte of the set but the checksum itself, bytes 2 and 3.
	 */
	private static short SetChecksum(ByteBuffer a_Set)
	{
		short l_Sum = 0;
		for( int i = 0; i < a_Set.capacity(); i++ )
		{
			if( i != 2 && i != 3 )
				l_Sum = Rotate(l_Sum, a_Set.get(i));
		}

		return l_Sum;
	}

	private final ExFatFileSystem __FileSystem;
	private final ExFatFile __Clusters;
}
