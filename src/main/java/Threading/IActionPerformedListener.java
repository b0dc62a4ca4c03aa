/*
 * Single-method callback receiving one int progress value.
 */
package Threading;

public interface IActionPerformedListener
{
	public void ActionPerformed(int a_Progress);
}
