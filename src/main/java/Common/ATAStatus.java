package Common;

/**
 * ATA status and error registers after a command. Bit 0 of the status (ERR) says that the error
 * register holds an error.
 */
public class ATAStatus
{
	public ATAStatus(byte a_Status, byte a_Error)
	{
		this.__Status = a_Status;
		this.__Error = a_Error;
		this.Error = (a_Status & 0x01) != 0;
	}

	public byte StatusByte()
	{
		return this.__Status;
	}

	public byte ErrorByte()
	{
		return this.__Error;
	}

	public final boolean Error;

	private final byte __Status;
	private final byte __Error;
}
