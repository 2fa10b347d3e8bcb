package garmerio.vpn.request

/**
 * (API URL地址)
 */
object ApiUrls {

    //对外的根地址
    var baseUrl = "https://service.example/api/"
        private set

    /**
     * Root of the server list and of the per-server OpenVPN configs; tests point it at a local
     * server.
     */
    var serverUrl = "https://servers.example/sr2/"

    /**
     * Computed once when ApiUrls is first used, with a fresh sign() call rather than the cached
     * value.
     */
    private val switchUrl = baseUrl + "switch?type=doa&env=" + HeaderInterceptor.sign()

}
