package garmerio.vpn.request

import java.io.Serializable

/**
 * 用于描述ProxyItem的entity,不很确定的字段，请直接括号中备注
 */
class ProxyItem : Serializable{
    /**primary key ,或者说是id**/
    var primaryKey : String = ""
    /**Proxy IP or domain*/
    var hostIp = ""
    /**Proxy port*/
    var port = ""
    /**Proxy password*/
    var pwd = ""
    /**加密方法*/
    var method = ""
    /**最近的延迟*/
    var ping = -1
    /**proxy 等级*/
    var level  = 1
    /**proxy host name(可能为国家名)*/
    var hostName = ""
    /**proxy 是否回包*/
    var socketOk : Boolean = false
    /**host country code(可能为国家名)*/
    var countryCode  = ""
    /**国家ICON(国家名)*/
    var hostIcon = ""
    /**第三方类型*/
    var proxyItemType = 0
    /**收包的数据*/
    var payLoad = 0
    /**  收包时间记录*/
    var pingReceiveTime:Long = 0

    /**重写equal，主要是为了比较primaryKey*/
    override fun equals(other: Any?): Boolean {
        // Items are equal only when their primaryKey matches, and every other field is ignored.
        if (other == null) return false
        return if (other is ProxyItem) {
            primaryKey == other.primaryKey
        } else {
            // A non-ProxyItem can never be identical to this object, so this returns false.
            super.equals(other)
        }
    }
}
