/*
 * Holds one uuid string with no setter; getUuid returns null until a deserializer fills the field.
 */
package com.dortenix.v3.cubigov3.models;

/**
 * The uuid of an uploaded file, read by Gson from the backend's answer.
 */
public class FileUuidModel {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
