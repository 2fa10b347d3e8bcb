package de.blinkt.openvpn.api;

// What the OpenVPN engine reports to a registered client.
oneway interface IOpenVPNStatusCallback {
    void newStatus(String uuid, String state, String message, String level);
    void onNetworkSpeed(String upload, String download, long txTotal, long rxTotal);
}
