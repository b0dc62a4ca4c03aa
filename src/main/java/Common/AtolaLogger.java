/*
 * Static log methods with no state, each printing one stderr line with a level prefix. Write
 * builds a message from direction, LBA, count and text.
 */
package Common;

/**
 * The program's log, written to stderr.
 */
public final class AtolaLogger
{
	public static void WriteError(Exception a_Exception)
	{
		System.err.println("ERROR: " + a_Exception);
	}

	public static void WriteCritical(Exception a_Exception)
	{
		System.err.println("CRITICAL: " + a_Exception);
	}

	public static void WriteWarning(String a_Message)
	{
		System.err.println("WARNING: " + a_Message);
	}

	/**
	 * Example: Write(true, 8, 1, "x") prints "Read LBA 8, 1 sectors: x".
	 */
	public static void Write(boolean a_IsRead, long a_LBA, int a_LBCount, String a_Message)
	{
		System.err.println((a_IsRead ? "Read" : "Write") + " LBA " + a_LBA + ", " + a_LBCount + " sectors: " + a_Message);
	}
}
