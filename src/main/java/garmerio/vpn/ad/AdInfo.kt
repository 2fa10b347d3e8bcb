/*
 * Describes an ad slot by network, type, unit and priority, without any loaded ad objects.
 */
package garmerio.vpn.ad

class AdInfo {
    var network: String? = null
    var adType = 0
    var unitId: String? = null
    var priority = 0

    override fun toString(): String {
        return (network + "_" + adType + "_" + unitId)
    }
}
