package ATADevices.AHCI;

import ATADevices.ATAChannel;
import ATADevices.ATADisk;

/**
 * Disk on an AHCI (SATA) port.
 */
public class AHCIDisk extends ATADisk
{
	public AHCIDisk(ATAChannel a_Channel, byte[] a_IdentifyData)
	{
		super(a_Channel, a_IdentifyData);
	}
}
