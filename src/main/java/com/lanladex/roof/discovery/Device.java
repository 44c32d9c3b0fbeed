/*
 * Immutable record of one discovered device, pairing its id with a type, URL, display name and
 * score. Equality and hashing use the id alone, so two records with the same id count as the same
 * device in sets and maps, whatever their other fields.
 */
package com.lanladex.roof.discovery;

import com.lanladex.device.DeviceId;

import device.DeviceType;

public class Device {
    private final DeviceId deviceId;
    private final DeviceType type;
    private final String url;
    private final String name;
    private final int score;
    
    public Device(DeviceId deviceId, int type, String url, String name, int score) {
        this.deviceId = deviceId;
        // The raw integer type code is converted once here through DeviceType.fromValue, so
        // getType returns the enum form.
        this.type = DeviceType.fromValue(type);
        this.url = url;
        this.name = name;
        this.score = score;
    }
    
    public DeviceId getDeviceId() {
        return deviceId;
    }

    public DeviceType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    @Override
    public String toString() {
        return name + " " + deviceId + " " + url;
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Device ? deviceId.equals(((Device)obj).getDeviceId()) : false;
    }
    
    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }

}
