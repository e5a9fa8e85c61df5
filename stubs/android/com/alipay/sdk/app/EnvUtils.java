/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.EnvUtils: picks the Alipay environment
 * (online or sandbox) that PayTask pays in.
 */
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static volatile EnvEnum sEnv = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        sEnv = env;
    }

    static boolean isSandBox() {
        return sEnv == EnvEnum.SANDBOX;
    }
}
