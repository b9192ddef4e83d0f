/*
 * Holds the body of the device-registration POST. Gson serializes the public fields under their
 * own names, so these snake_case names are the JSON keys.
 */
package com.brisanix.oneday.data;

public class DeviceInfoData {
    public int user;
    public String device_info;
    public String os_info;
    public String device_token;
    public String device_id;

    public DeviceInfoData(int user, String device_info, String os_info, String device_token, String device_id) {
        this.user = user;
        this.device_info = device_info;
        this.os_info = os_info;
        this.device_token = device_token;
        this.device_id = device_id;
    }
}
