/*
 * Holds the query parameter name under which HeaderInterceptor sends the signature.
 */
package garmerio.vpn.request

interface RequestConfig {

    companion object EnvironmentHolder {

        var environment = "env"
            private set

    }
}
