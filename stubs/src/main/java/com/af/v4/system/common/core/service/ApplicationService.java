// Stand-in for the platform's core module: the running application's environment, from the
// setting "application.env" (DEV or PROD, DEV by default).
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ApplicationService {

    private final EnvType envType;

    public ApplicationService(@Value("${application.env:DEV}") EnvType envType) {
        this.envType = envType;
    }

    public EnvType getEnvType() {
        return envType;
    }
}
