/*
 * Outcomes a sector command or buffer result can carry.
 */
package Common.Enums;

public enum SCSIResult
{
	scsiOk,
	scsiError,
	scsiTimeout,
	scsiLinuxDeviceDisabled,
	sourcePowerOff,
	targetPowerOff,
	Postponed
}
