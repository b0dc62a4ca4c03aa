package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Direct buffer holding the sectors of one read, together with the read's result.
 */
public class CopyBuffer
{
	public CopyBuffer(int a_Capacity)
	{
		this.__ByteBuffer = ByteBuffer.allocateDirect(a_Capacity);
	}

	public ByteBuffer ByteBuffer()
	{
		return this.__ByteBuffer;
	}

	public SCSIResultWithData Result()
	{
		return this.__Result;
	}

	/**
	 * Copies a_Dst.length bytes, starting at a_Offset of the buffer.
	 */
	public void Get(byte[] a_Dst, int a_Offset)
	{
		this.__ByteBuffer.get(a_Offset, a_Dst);
	}

	/**
	 * Sets the result of data that is already in the buffer.
	 */
	public void Fill(SCSIResultWithData a_Result, int a_Size)
	{
		this.__Result = a_Result;
	}

	/**
	 * Copies the first a_Size bytes of the result's data to the start of the buffer.
	 */
	public void FillStaticByteBuffer(SCSIResultWithData a_Result, int a_Size)
	{
		this.__ByteBuffer.put(0, a_Result.Data(), 0, a_Size);
		this.__Result = a_Result;
	}

	private final ByteBuffer __ByteBuffer;
	private SCSIResultWithData __Result;
}
