/*
 * Receives a long value together with an int type.
 */
package garmerio.vpn.firebase;

public interface ValueCallback {
    void onValue(int type, long value);
}
