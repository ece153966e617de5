// Stand-in for the platform's core module: the environments an application runs in.
package com.af.v4.system.common.core.enums;

public enum EnvType {
    DEV,
    PROD
}
