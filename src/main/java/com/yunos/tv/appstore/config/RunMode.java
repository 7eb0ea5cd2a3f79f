/*
 * Build environments that Config picks from the runMode string resource.
 */
package com.yunos.tv.appstore.config;

public enum RunMode {
    DAILY, // dailybuild
    PREDEPLOY,
    PRODUCTION
}
