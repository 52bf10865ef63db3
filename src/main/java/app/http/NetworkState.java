package app.http;

import com.torbedor.iReader.app.Device;

/**
 * The network type a request is made on: -1 offline, otherwise Device.getNetType().
 */
public class NetworkState {
    public int getType() {
        return Device.getNetType();
    }
}
