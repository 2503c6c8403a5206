package com.branemex.xgw2000.services.common.xmlprovider;

/**
 * Byte codes of the appliance protocol. Requests are 0x01 to 0x04, responses 0x32 to 0x36 and
 * errors 0x64 to 0x68. Each table response is its request code plus 0x32, so REQ_PROG_PARAM_TABLE
 * 0x04 is answered by 0x36. MAGIC_NUMBER needs the cast because 0xFA is outside the byte range,
 * and it is stored as -6.
 */
public interface ProtocolConstants {
    
    
    /**
     * Used to verify whether we have a correct message.
     */
    
    final byte MAGIC_NUMBER = (byte) 0xFA;
    
    /**
     * Request code for receiving the DeviceParamTable.xml file from the Appliance.
     */
    final byte REQ_DEVICE_PARAM_TABLE = 0x01;
    
    /**
     * Request code for receiving the defDeviceParamTable.xml file from the Appliance.
     * Similar to REQ_DEVICE_PARAM_TABLE only that the default table is received.
     */
    final byte REQ_DEF_DEVICE_PARAM_TABLE = 0x02;
    
    /**
     * Request code for receiving the deviceMessageTable.xml file from the Appliance.
     *
     */
    final byte REQ_DEVICE_MSG_TABLE = 0x03;
    
    /**
     * Request code for receiving the progParamTable.xml file from the Appliance.
     *
     */
    final byte REQ_PROG_PARAM_TABLE = 0x04;
    
    
    /**
     * Used as result code to sign that the request is executed successfully
     */
    final byte RES_OK = 0x32;
    
    /**
     * Response code from the Appliance in case the content of the deviceParamTable
     * file is requested.
     */
    final byte RES_DEVICE_PARAM_TABLE = 0x33;
    
    /**
     * Response code from the Appliance if the defDeviceParamTable was requested.
     */
    final byte RES_DEF_DEVICE_PARAM_TABLE = 0x34;
    
    /**
     * Response code from the Appliance in case the deviceMessageTable is requested.
     */
    final byte RES_DEVICE_MSG_TABLE = 0x35;
    
    /**
     * Response code from the Appliance in case the progParamTable is requested.
     */
    final byte RES_PROG_PARAM_TABLE = 0x36;
    
    /**
     * Used as the first byte of the response to sign that something went wrong upon execution.
     */
    final byte ERR_RESULT = 0x64;
    
    /**
     * Status code to sign a general error.
     */
    final byte ERR_GENERAL_ERROR = 0x65;
    
    /**
     * Status code to sign specificaly that a wrong argument
     * is passed with the command.
     */
    final byte ERR_ILLEGAL_ARGUMENT = 0x66;
    
    /**
     * Status code to sign that the requested operation is not supported.
     */
    final byte ERR_NOT_SUPPORTED_COMMAND = 0x67;
    
    
    /**
     * Status code to sign that the requested operation has timed out.
     */
    final byte ERR_REQUEST_TIMEOUT = 0x68;
    


}
