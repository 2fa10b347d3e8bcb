package garmerio.vpn.aidl;

import garmerio.vpn.aidl.IShadowsocksServiceCallback;

// The Shadowsocks engine's binder: its state, and the clients it reports to.
interface IVpnService {
    int getState();
    void register(in IShadowsocksServiceCallback cb);
    void unregister(in IShadowsocksServiceCallback cb);
    void startListening(in IShadowsocksServiceCallback cb);
    void stopListening(in IShadowsocksServiceCallback cb);
}
