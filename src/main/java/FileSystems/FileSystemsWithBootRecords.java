package FileSystems;

/**
 * Result of DiskAnalyzer.Analyze: the file systems found and the boot records read.
 */
public class FileSystemsWithBootRecords
{
	public FileSystemsWithBootRecords(FileSystem[] a_FileSystems, BootRecord[] a_BootRecords)
	{
		this.__FileSystems = a_FileSystems;
		this.__BootRecords = a_BootRecords;
	}

	public FileSystem[] FileSystems()
	{
		return this.__FileSystems;
	}

	public BootRecord[] BootRecords()
	{
		return this.__BootRecords;
	}

	private final FileSystem[] __FileSystems;
	private final BootRecord[] __BootRecords;
}
