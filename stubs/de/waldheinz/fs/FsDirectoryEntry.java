// Stand-in for de.waldheinz.fs, the variant of fat32-lib with exFAT write support that the code
// was written against; Maven Central serves only fat32-lib 0.6.5, which has no exFAT.
package de.waldheinz.fs;

import java.io.IOException;

public interface FsDirectoryEntry
{
	public FsFile getFile() throws IOException;
}
