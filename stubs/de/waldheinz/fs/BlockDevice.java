// Stand-in for de.waldheinz.fs, the variant of fat32-lib with exFAT write support that the code
// was written against; Maven Central serves only fat32-lib 0.6.5, which has no exFAT.
package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A device of fixed-size sectors, read and written at byte offsets.
 */
public interface BlockDevice
{
	public long getSize() throws IOException;

	public void read(long a_DevOffset, ByteBuffer a_Dest) throws IOException;

	public void write(long a_DevOffset, ByteBuffer a_Src) throws ReadOnlyException, IOException, IllegalArgumentException;

	public void flush() throws IOException;

	public int getSectorSize() throws IOException;

	public void close() throws IOException;

	public boolean isClosed();

	public boolean isReadOnly();
}
