/*
 * Build type names; SetRegion matches BUILD_TYPE suffixes against uat and release.
 */
package com.dortenix.v3.cubigov3.enums;

public enum BuildType {
    acc, amicarelease, amicauat, blueberryacc, dev, holiday365acc, holiday365release, holiday365uat, release, riverstonerelease, riverstoneuat, uat
}
