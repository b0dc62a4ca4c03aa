// Stand-in for de.waldheinz.fs, the variant of fat32-lib with exFAT write support that the code
// was written against; Maven Central serves only fat32-lib 0.6.5, which has no exFAT.
package de.waldheinz.fs;

import java.io.IOException;

public interface FsDirectory
{
	/**
	 * Names are compared without regard to case.
	 */
	public boolean hasEntry(String a_Name) throws IOException;

	/**
	 * Null when there is no such entry.
	 */
	public FsDirectoryEntry getEntry(String a_Name) throws IOException;

	/**
	 * Adds a file of a_Size bytes, its clusters allocated.
	 */
	public FsDirectoryEntry addFile(String a_Name, long a_Size) throws IOException;
}
