/*
 * Gson model of the file endpoint's upload reply, mapping snake_case JSON keys such as thumb_dim
 * onto fields. The one-argument constructor builds an entry known only by name, with empty
 * strings, zero sizes and type other.
 */
package com.zenvavan.glocomgo.network;

import com.google.gson.annotations.SerializedName;

public class FileUploadResponse {
    @SerializedName("id")
    String id;
    @SerializedName("name")
    String name;
    @SerializedName("size")
    int size;
    @SerializedName("type")
    String type;
    @SerializedName("dimensions")
    String dimensions;
    @SerializedName("thumbnail")
    String thumbnail;
    @SerializedName("thumb_size")
    int thumbSize;
    @SerializedName("thumb_dim")
    String thumbDim;

    public FileUploadResponse() {
    }

    public FileUploadResponse(String name) {
        this.id="";
        this.name = name;
        this.size = 0;
        this.type = "other";
        this.dimensions = "";
        this.thumbnail = "";
        this.thumbSize = 0;
        this.thumbDim = "";

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getThumbDim() {
        return thumbDim;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Parses thumbDim as WIDTHxHEIGHT and scales each side by 5, so 40x30 gives [200, 150]; a null
     * value or one without exactly two parts gives [0, 0], and a non-numeric part throws
     * NumberFormatException.
     */
    public int[] getThumbDimensions() {
        int[] ids = new int[2];

        if (thumbDim != null) {
            String[] split = thumbDim.split("x");

            if (split.length == 2) {
                ids[0] = Integer.parseInt(split[0]) * 5;
                ids[1] = Integer.parseInt(split[1]) * 5;
            }
        }

        return ids;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FileUploadResponse{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", type='" + type + '\'' +
                ", dimensions='" + dimensions + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", thumbSize=" + thumbSize +
                ", thumbDim=" + thumbDim +
                '}';
    }
}
