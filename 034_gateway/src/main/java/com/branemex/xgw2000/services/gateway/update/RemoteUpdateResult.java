/*
 * Carries the outcome of a release upload: a status code, a message and an image version, set once
 * in the constructor and only read through getters afterwards.
 */
package com.branemex.xgw2000.services.gateway.update;

public  class RemoteUpdateResult {
	
    /**
     * The failure codes below are negative and the success codes positive, so the sign alone
     * separates rejected from accepted uploads.
     */
    public final static int UPLOAD_RELEASE_ARCHIVE_INCORRECT = -1;
    public final static int UPLOAD_RELEASE_INCOMPATIBLE_CATEGORY = -2; 
    public final static int UPLOAD_RELEASE_IN_PROGRESS = -3; 
    public final static int UPLOAD_RELEASE_FAILURE_OLDER_VERSION = -4; 
    public final static int UPLOAD_RELEASE_OK = 1;
    public final static int UPLOAD_RELEASE_OK_EQUAL_VERSION = 2;

    private int code;
    private String message;
    private String version;

    public RemoteUpdateResult(int code, String message, String version ) {
        this.code = code;
        this.message = message;
        this.version = version;
    }

    public int getUploadResultCode() {
            return code;
    }

    public String getUploadResultMessage() {
            return message;
    }

    public String getImageVersion() {
            return version;
    }
}
