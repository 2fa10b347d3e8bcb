package garmerio.vpn.ad

class AdInfo {
    var placement: String? = null
    var priority = 0
    var network: String? = null
    var retryCount = 0

    override fun toString(): String {
        return (placement + "_" + priority + "_" + network)
    }
}
