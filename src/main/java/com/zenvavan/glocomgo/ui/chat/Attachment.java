package com.zenvavan.glocomgo.ui.chat;

/**
 * A local file sent in a chat message: where it is read from, its MIME type, name and size, and
 * the compressed copy made of it before upload. A message keeps it as JSON in its message info.
 */
public class Attachment {
    private String uri;
    private String mimeType;
    public String name;
    private long size;
    /** The compressed copy, once CompressWorker has written one. */
    private String path;
    private boolean compressed;

    public Attachment(String uri, String mimeType, String name, long size) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.name = name;
        this.size = size;
    }

    public String getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * "gif", "image", "video" or "audio" from the MIME type, else "other": the types that file
     * messages are labelled and filed by.
     */
    public String getType() {
        if (mimeType == null) {
            return "other";
        }
        if (mimeType.equals("image/gif")) {
            return "gif";
        }
        for (String type : new String[]{"image", "video", "audio"}) {
            if (mimeType.startsWith(type + "/")) {
                return type;
            }
        }
        return "other";
    }

    /** Images that decode to a bitmap (not GIFs, whose frames would be lost) and videos. */
    public boolean isCompressible() {
        String type = getType();
        return "video".equals(type) || ("image".equals(type) && !mimeType.contains("svg"));
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public long getFileSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getCompressedPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
