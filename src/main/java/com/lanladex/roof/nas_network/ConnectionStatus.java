package com.lanladex.roof.nas_network;

import com.lanladex.roof.rpc.IRoofEnum;

public enum ConnectionStatus implements IRoofEnum {
	KO(0x0000) /* Connection not available */,
	INTERNET(0x0001) /* Connected to internet  */,
	ALIVE(0x0002) /* Reachable from internet */;
    
    private int code;
    
    private ConnectionStatus(int val) {
        code = val;
    }

    public final int getCode() {
        return code;
    }
    
    /**
     * Convenience method to convert a code to its appropriate enum value
     * 
     * @param code
     *            code as an integer
     * @return enum value, or null if the code does not exists
     */
    public static ConnectionStatus fromCode(int code) {
        // Linear scan over all constants; a code with no matching constant returns null instead of
        // throwing, so callers must check for null.
        for (ConnectionStatus status : values()) {
            if (status.getCode() == code)
                return status;
        }
        return null;
    }
}
