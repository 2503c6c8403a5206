// Stands in for the platform's CECED appliance constants (org.mbs.services.ehs.ceced).
package org.mbs.services.ehs.ceced;

/**
 * Appliance command payloads sent to the command object 0x0E80.
 */
public interface CecedConstants
{
	/** The command object (0x0E80, as 014 sends its start commands). */
	short COMMAND_TOPIC = 0x0E80;

	/** The generic start command; its value is not in the repo, 0x01 is the stand-in's choice. */
	byte[] START = {0x01};
}
