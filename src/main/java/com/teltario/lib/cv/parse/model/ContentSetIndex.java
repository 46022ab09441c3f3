package com.teltario.lib.cv.parse.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The root of index.json: the content types with their sets, and the servers of the purchase
 * service.
 */
public class ContentSetIndex {

    @SerializedName("types")
    private ArrayList<ContentSetType> mTypes;
    @SerializedName("servers")
    private ArrayList<String> mServers;

    /**
     * Null when the index lists no such type.
     */
    public ContentSetType getContentType(String type) {
        if (mTypes != null) {
            for (ContentSetType setType : mTypes) {
                if (setType.getType() != null && setType.getType().equals(type)) {
                    return setType;
                }
            }
        }
        return null;
    }

    public ArrayList<String> getServerList() {
        return mServers == null ? new ArrayList<String>() : mServers;
    }
}
