/*
 * Integer codes shared across the UDP gateway: byte positions within a frame, frame and
 * confirmation types, management object codes, confirmation responses and the states the
 * connection manager keeps for its house address.
 */
package com.branemex.xgw2000.impl.gateway.ehsudp;

public interface EHSUDPConstants
{
	//frame positions
	int POS_FRAME_TYPE = 0;
	int POS_CONF_TYPE = 1;
	int POS_MNGM_OBJ = 4;
	
	//frame types
	int TYPE_EHS_MESSAGE = 1;
	int TYPE_MANAGEMENT_MESSAGE = 2;
	int TYPE_UNKNOWN = -1;
	
	//confirmation types
	int CONF_NONE = 0;
	int CONF_FULL = 1;
	int CONF_SUCCESS = 2;
	int CONF_FAIL = 3;
	
	//management object codes
	int MNGM_OBJ_CONNECTION_ESTABLISHED = 1;
	int MNGM_OBJ_CONNECTION_START = 2;
	int MNGM_OBJ_DISCONNECT = 3;
	int MNGM_OBJ_IDENTIFICATION = 4;
	int MNGM_OBJ_IDENTIFICATION_INQUIRY = 5;
	int MNGM_OBJ_HOUSE_ADDRESS_ACQUISITION = 254;
	int MNGM_OBJ_HOUSE_ADDRESS_CHECK = 255;
	
	//confirmation response
	int CONF_RESP_SUCCESS = 0x00;
	int CONF_RESP_NOT_UNDERSTOOD = 0x01;
	int CONF_RESP_TEM_NOT_AVAILABLE = 0x02;
	int CONF_RESP_WRONG_LENGHT = 0x03;
	int CONF_RESP_WRONG_PARAMS = 0x04;
	int CONF_RESP_UNABLE_NOW = 0x7F;
	
	//states of the 
	//house address dirstributor
	int STATE_RUNNING = 1;
	/**
	 * Set by distributeHouseAddress; the manager's timer switches back to running once the
	 * configured distribution timeout, given in seconds, has passed.
	 */
	int STATE_HA_DISTRIBUTE = 2;
	/**
	 * Set when the modem is reset with type 100 or 255, while a fresh house address acquisition
	 * runs.
	 */
	int STATE_HA_ACQUISITION = 3;
}//EHSUDPConstants
