package Common;

import Common.Enums.SCSIResult;

/**
 * Outcome of a sector command: its result, the data read, if any, and the ATA status.
 */
public class SCSIResultWithData
{
	public SCSIResultWithData(SCSIResult a_Result, int a_Size)
	{
		this.__Result = a_Result;
	}

	public SCSIResultWithData(SCSIResult a_Result, int a_Size, long a_LBA, int a_LBCount)
	{
		this(a_Result, a_Size);
	}

	public SCSIResultWithData(SCSIResult a_Result, byte[] a_Data, int a_Size)
	{
		this(a_Result, a_Size);
		this.__Data = a_Data;
	}

	/**
	 * A command that failed with an exception is an scsiError.
	 */
	public SCSIResultWithData(Exception a_Exception)
	{
		this(SCSIResult.scsiError, 0);
		this.__Exception = a_Exception;
	}

	public void SetStatus(byte a_Status, byte a_Error)
	{
		this.__Status = new ATAStatus(a_Status, a_Error);
	}

	public SCSIResult SCSIResult()
	{
		return this.__Result;
	}

	public byte[] Data()
	{
		return this.__Data;
	}

	private final SCSIResult __Result;
	private byte[] __Data;
	private Exception __Exception;
	private ATAStatus __Status;
}
