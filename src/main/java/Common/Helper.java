/*
 * Static helpers: an unsigned view of an int, and a typed array built from a list.
 */
package Common;

import java.lang.reflect.Array;
import java.util.List;

public final class Helper
{
	/**
	 * Reads the 32 bits as unsigned: -1 gives 4294967295.
	 */
	public static long ToUInt(int a_Value)
	{
		return a_Value & 0xFFFFFFFFL;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] ConvertToArray(List<T> a_List, Class<T> a_Class)
	{
		// Array.newInstance gives an array whose runtime type is a_Class[] rather than Object[].
		return a_List.toArray((T[]) Array.newInstance(a_Class, a_List.size()));
	}
}
