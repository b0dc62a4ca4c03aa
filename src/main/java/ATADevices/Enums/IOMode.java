/*
 * Transfer modes callers pass; DMA is the single constant.
 */
package ATADevices.Enums;

public enum IOMode
{
	DMA
}
