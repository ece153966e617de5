// Stand-in for the platform's dictionary service: labels come from the settings
// "liuli.dict.<dictKey>.<value>".
package com.af.v4.system.common.liuli.service;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiDictServiceProxy;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class LiuLiDictService implements ILiuLiDictServiceProxy {

    private final Environment environment;

    public LiuLiDictService(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String getDictLabel(String dictKey, String value) {
        return environment.getProperty("liuli.dict." + dictKey + "." + value);
    }
}
