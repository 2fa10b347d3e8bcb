package garmerio.vpn.utils

import java.io.File

/**
 * TCP Fast Open: the kernel offers it when it has the tcp_fastopen setting.
 */
object TcpFastOpen {
    val isSupported by lazy { File("/proc/sys/net/ipv4/tcp_fastopen").exists() }
}
