// Stands in for the platform's CECED appliance constants (org.mbs.services.ehs.ceced).
package org.mbs.services.ehs.ceced;

/**
 * The CECED objects (EHS topics) of an appliance and the command payloads. The repo names 0x02C0
 * (unspecified), 0x0E80 (commands), 0x0E87/0x0E88 (temperatures), 0x0E8C/0x0E8D (identification),
 * 0x0E8E (diagnosis), 0x11C0 (bus time) and 0x5E81/0x5681 (settings writes); the objects of status,
 * times, phase, event and parameters are not in the repo: the stand-in takes free numbers of the
 * 0x0E8x range for them. Reads go out with service 0x40, writes and commands with service 0.
 */
public interface CecedConstants
{
	/** The command object (0x0E80, as 014 sends its start commands). */
	short COMMAND_TOPIC = 0x0E80;

	/** Device status: [0] state, [2] internal state (stand-in's choice). */
	short DEVICE_STATUS_TOPIC = 0x0E81;

	/** Start time: [0] minutes (bits 6-7 set: a clock time), [1] hours; FF FF not set (stand-in's choice). */
	short START_TIME_TOPIC = 0x0E82;

	/** Remaining time: [0] minutes, [1] hours (stand-in's choice). */
	short REMAINING_TIME_TOPIC = 0x0E83;

	/** Current phase: [0] facility, [1] phase (stand-in's choice). */
	short CURRENT_PHASE_TOPIC = 0x0E84;

	/** Cooking parameters, 0x80 first (stand-in's choice). */
	short COOKING_PARAMETERS_TOPIC = 0x0E85;

	/** Washing parameters, 0x80 first on reading (stand-in's choice). */
	short WASHING_PARAMETERS_TOPIC = 0x0E86;

	/** Normal event, 00 80 then the flags (stand-in's choice). */
	short NORMAL_EVENT_TOPIC = 0x0E89;

	/** Extended identification (0x0E8C, as 008 reads it at enrolment) and the table read. */
	short EXTENDED_IDENTIFICATION_TOPIC = 0x0E8C;
	byte EXTENDED_IDENTIFICATION_TABLE = 0x24;

	/** The bus time object: seconds, minutes, hours (0x11C0, as 004 broadcasts and 009 reads it). */
	short TIME_TOPIC = 0x11C0;

	/** The settings-write objects of cooking and washing appliances (as 034 writes settings). */
	short COOKING_SETTINGS_TOPIC = 0x5E81;
	short WASHING_SETTINGS_TOPIC = 0x5681;

	/** The generic start command; its value is not in the repo, 0x01 is the stand-in's choice. */
	byte[] START = {0x01};

	/** The generic stop command; its value is not in the repo, 0x02 is the stand-in's choice. */
	byte[] STOP = {0x02};
}
