// Stand-in for de.waldheinz.fs, the variant of fat32-lib with exFAT write support that the code
// was written against; Maven Central serves only fat32-lib 0.6.5, which has no exFAT.
package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * File data. read and write move a_Size bytes between the file at a_Offset and the buffer from
 * its position, which then moves past them. The offset and size are whole sectors.
 */
public interface FsFile
{
	public long getLength();

	/**
	 * Loads the clusters of the file; read and write need them.
	 */
	public void readAllocatedChain() throws IOException;

	public void read(long a_Offset, ByteBuffer a_Dest, int a_Size) throws IOException;

	public void write(long a_Offset, ByteBuffer a_Src, int a_Size) throws IOException;
}
