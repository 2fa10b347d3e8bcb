/*
 * Holds the API base address and a switch URL that carries the signed device string.
 */
package garmerio.vpn.request

/**
 * (API URL地址)
 */
object ApiUrls {

    //对外的根地址
    var baseUrl = "https://service.example/api/"
        private set

    private val switchUrl = baseUrl + "switch?type=doa&env=" + HeaderInterceptor.sign()

}
