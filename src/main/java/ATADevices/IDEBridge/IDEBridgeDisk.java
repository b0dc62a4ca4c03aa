/*
 * Adds no behaviour: every call is ATADisk's, on the given channel and IDENTIFY data.
 */
package ATADevices.IDEBridge;

import ATADevices.ATAChannel;
import ATADevices.ATADisk;

/**
 * Disk behind an IDE bridge.
 */
public class IDEBridgeDisk extends ATADisk
{
	public IDEBridgeDisk(ATAChannel a_Channel, byte[] a_IdentifyData)
	{
		super(a_Channel, a_IdentifyData);
	}
}
