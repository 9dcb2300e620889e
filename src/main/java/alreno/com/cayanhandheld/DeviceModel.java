package alreno.com.cayanhandheld;

/**
 * A card device (CED) found on the network: its serial number and its address.
 */
public class DeviceModel {

    private String deviceSerial;
    private String deviceIPAddress;

    public DeviceModel(String deviceSerial, String deviceIPAddress) {
        this.deviceSerial = deviceSerial;
        this.deviceIPAddress = deviceIPAddress;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceIPAddress() {
        return deviceIPAddress;
    }
}
