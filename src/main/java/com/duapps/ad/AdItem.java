package com.duapps.ad;

/**
 * AdFactory 创建的广告对象的公共接口
 */
public interface AdItem {

}
