// Stand-in for the platform's core module: the proxy of the dictionary service.
package com.af.v4.system.common.core.proxy.liuli;

public interface ILiuLiDictServiceProxy {

    /**
     * @return the label of value in dictionary dictKey, or null when there is none
     */
    String getDictLabel(String dictKey, String value);
}
