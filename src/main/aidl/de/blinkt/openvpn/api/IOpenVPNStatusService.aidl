package de.blinkt.openvpn.api;

import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

// The OpenVPN engine's status binder that OpenVPNConnection registers its client with.
interface IOpenVPNStatusService {
    void registerStatusCallback(in IOpenVPNStatusCallback cb);
    void unregisterStatusCallback(in IOpenVPNStatusCallback cb);
}
