/*
 * Backend regions; EU selects API_URL_EU, and US is the default for a null region.
 */
package com.dortenix.v3.cubigov3.enums;

public enum DataCenter {
    EU, US
}
