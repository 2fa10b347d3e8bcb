package garmerio.vpn.aidl;

// Session monitor of the Shadowsocks mode (GarmerioBackgroundService).
interface IShadowsocksService {
    void start();
    long getConnectedTime();
    long getConsumeTraffic();
    long getMaxSpeed();
}
