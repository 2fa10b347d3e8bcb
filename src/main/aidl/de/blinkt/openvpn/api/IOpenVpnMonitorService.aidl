package de.blinkt.openvpn.api;

// Session monitor of the OpenVPN mode (OpenVPNBackgroundService).
interface IOpenVpnMonitorService {
    long getMaxSpeed();
    void start();
    void stop();
    long getVpnConnectedTimeStamp();
    long getConsumeTraffic();
}
