/*
 * Combines one stored message's fields with nullable fields of an attached slide, plus two
 * display-only values, nameOverride and resolvedNumber, that are set after construction. toEntity
 * turns it back into an SmsMessage that carries only the message fields and the id. The media
 * checks look at slideContentType first and then fall back to file info that getSlideInfo parses
 * lazily from slideContent when slideType is 2. equals and hashCode compare the constructor fields
 * only, so the display values and the parsed info never affect equality.
 */
package com.zenvavan.glocomgo.ui.sms;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.roomdb.SmsMessage;

import java.util.Objects;

public final class SmsMessageWithSlide {
    private Long deliveryTimestamp;
    private int id;
    private String message;
    /**
     * Set only through its setter, like resolvedNumber, and excluded from equals, hashCode and
     * toString.
     */
    private String nameOverride;
    private String number;
    private boolean read;
    private String resolvedNumber;
    private long sentTimestamp;
    private Integer serverId;
    private String slideContent;
    private String slideContentType;
    private String slideFileName;
    private Long slideFileSize;
    private Integer slideFileTransferStatus;
    private Integer slideId;
    private Integer slideIsDeleted;
    /**
     * Filled lazily by getSlideInfo; it is not a constructor argument and not part of equals,
     * hashCode or toString.
     */
    private FileUploadResponse slideInfo;
    private String slideLocalFilePath;
    private Integer slideType;
    private int status;
    private int type;

    public SmsMessageWithSlide(int id, Integer serverId, String number, int status, String message, long sentTimestamp, Long deliveryTimestamp, boolean read, int type, Integer slideId, Integer slideType, String slideContent, Integer slideFileTransferStatus, Integer slideIsDeleted, String slideLocalFilePath, String slideContentType, String slideFileName, Long slideFileSize) {
        this.id = id;
        this.serverId = serverId;
        this.number = number;
        this.status = status;
        this.message = message;
        this.sentTimestamp = sentTimestamp;
        this.deliveryTimestamp = deliveryTimestamp;
        this.read = read;
        this.type = type;
        this.slideId = slideId;
        this.slideType = slideType;
        this.slideContent = slideContent;
        this.slideFileTransferStatus = slideFileTransferStatus;
        this.slideIsDeleted = slideIsDeleted;
        this.slideLocalFilePath = slideLocalFilePath;
        this.slideContentType = slideContentType;
        this.slideFileName = slideFileName;
        this.slideFileSize = slideFileSize;
    }

    // Slides of type 2 carry their file info as JSON in the slide content.
    private final void loadSlideInfo() {
        FileUploadResponse fileUploadResponse;
        Integer mediaType = this.slideType;
        // Any other or null slide type leaves slideInfo unchanged, so it stays null.
        if (mediaType != null && mediaType.intValue() == 2) {
            try {
                fileUploadResponse = App.getInstance().gson.fromJson(this.slideContent, FileUploadResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                fileUploadResponse = null;
            }
            this.slideInfo = fileUploadResponse;
        }
    }

    public final void setResolvedNumber(String resolvedNumber) {
        this.resolvedNumber = resolvedNumber;
    }

    public final SmsMessage toEntity() {
        // Only the message columns go to the entity; slide fields, nameOverride and resolvedNumber
        // are dropped.
        SmsMessage smsMessage = new SmsMessage(this.serverId, this.number, this.status, this.message, this.sentTimestamp, this.deliveryTimestamp, this.read, this.type);
        // The constructor call above passes no id, so it is set here; without it the entity would
        // not carry this row's id.
        smsMessage.setId(this.id);
        return smsMessage;
    }

    public final Long getDeliveryTimestamp() {
        return this.deliveryTimestamp;
    }

    public final int getId() {
        return this.id;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getNameOverride() {
        return this.nameOverride;
    }

    public final String getNumber() {
        return this.number;
    }

    public final String getResolvedNumber() {
        return this.resolvedNumber;
    }

    public final long getSentTimestamp() {
        return this.sentTimestamp;
    }

    public final Integer getServerId() {
        return this.serverId;
    }

    public final String getSlideContent() {
        return this.slideContent;
    }

    public final String getSlideContentType() {
        return this.slideContentType;
    }

    public final String getSlideFileName() {
        return this.slideFileName;
    }

    public final Long getSlideFileSize() {
        return this.slideFileSize;
    }

    public final Integer getSlideFileTransferStatus() {
        return this.slideFileTransferStatus;
    }

    public final Integer getSlideId() {
        return this.slideId;
    }

    public final Integer getSlideIsDeleted() {
        return this.slideIsDeleted;
    }

    public final String getSlideLocalFilePath() {
        return this.slideLocalFilePath;
    }

    public final Integer getSlideType() {
        return this.slideType;
    }

    public final int getStatus() {
        return this.status;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean hasPreviewMedia() {
        // Substring checks are case-sensitive, so "image/png" or "video/mp4" match but "IMAGE/PNG"
        // does not; a type such as "application/pdf" falls through to the file info.
        if (!TextUtils.isEmpty(this.slideContentType)) {
            if (kotlin.text.StringsKt.contains(this.slideContentType, "video", false)) {
                return true;
            }
            if (kotlin.text.StringsKt.contains(this.slideContentType, "image", false)) {
                return true;
            }
            if (kotlin.text.StringsKt.contains(this.slideContentType, "gif", false)) {
                return true;
            }
        }
        // Fallback: any non-empty thumbnail in the parsed file info counts as previewable media;
        // while that info is null, each getSlideInfo call here parses again.
        if (getSlideInfo() != null) {
            FileUploadResponse info = getSlideInfo();
            if (!TextUtils.isEmpty(info != null ? info.getThumbnail() : null)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isImage() {
        if (!TextUtils.isEmpty(this.slideContentType)) {
            if (kotlin.text.StringsKt.contains(this.slideContentType, "image", false)) {
                return true;
            }
            if (kotlin.text.StringsKt.contains(this.slideContentType, "gif", false)) {
                return true;
            }
        }
        // Unlike the content-type substring check, the file info type must equal "image" or "gif"
        // exactly.
        if (getSlideInfo() != null) {
            FileUploadResponse info = getSlideInfo();
            if (Objects.equals(info != null ? info.getType() : null, "image")) {
                return true;
            }
            FileUploadResponse info2 = getSlideInfo();
            if (Objects.equals(info2 != null ? info2.getType() : null, "gif")) {
                return true;
            }
        }
        return false;
    }

    public final boolean isRead() {
        return this.read;
    }

    public final boolean isVideo() {
        if (!TextUtils.isEmpty(this.slideContentType)) {
            if (kotlin.text.StringsKt.contains(this.slideContentType, "video", false)) {
                return true;
            }
        }
        // Same fallback as isImage, but the parsed type must be exactly "video".
        if (getSlideInfo() != null) {
            FileUploadResponse info = getSlideInfo();
            if (Objects.equals(info != null ? info.getType() : null, "video")) {
                return true;
            }
        }
        return false;
    }

    public final void setNameOverride(String nameOverride) {
        this.nameOverride = nameOverride;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SmsMessageWithSlide) {
                SmsMessageWithSlide smsMessageWithSlide = (SmsMessageWithSlide) obj;
                // nameOverride, resolvedNumber and slideInfo are left out, so two wrappers of the
                // same row compare equal even after different display setup.
                if (this.id == smsMessageWithSlide.id && Objects.equals(this.serverId, smsMessageWithSlide.serverId) && Objects.equals(this.number, smsMessageWithSlide.number) && this.status == smsMessageWithSlide.status && Objects.equals(this.message, smsMessageWithSlide.message) && this.sentTimestamp == smsMessageWithSlide.sentTimestamp && Objects.equals(this.deliveryTimestamp, smsMessageWithSlide.deliveryTimestamp) && this.read == smsMessageWithSlide.read && this.type == smsMessageWithSlide.type && Objects.equals(this.slideId, smsMessageWithSlide.slideId) && Objects.equals(this.slideType, smsMessageWithSlide.slideType) && Objects.equals(this.slideContent, smsMessageWithSlide.slideContent) && Objects.equals(this.slideFileTransferStatus, smsMessageWithSlide.slideFileTransferStatus) && Objects.equals(this.slideIsDeleted, smsMessageWithSlide.slideIsDeleted) && Objects.equals(this.slideLocalFilePath, smsMessageWithSlide.slideLocalFilePath) && Objects.equals(this.slideContentType, smsMessageWithSlide.slideContentType) && Objects.equals(this.slideFileName, smsMessageWithSlide.slideFileName) && Objects.equals(this.slideFileSize, smsMessageWithSlide.slideFileSize)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final FileUploadResponse getSlideInfo() {
        // Parsing happens on first access; while the result stays null, because the type is not 2
        // or parsing failed, every call tries again.
        if (this.slideInfo == null) {
            loadSlideInfo();
        }
        return this.slideInfo;
    }

    @Override
    public int hashCode() {
        // Uses the same fields in the same order as equals, so equal objects get equal hash codes;
        // each step folds in the next field with factor 31, and null counts as 0.
        int result = this.id * 31;
        result = (result + (this.serverId != null ? this.serverId.hashCode() : 0)) * 31;
        result = ((result + (this.number != null ? this.number.hashCode() : 0)) * 31 + Integer.hashCode(this.status)) * 31;
        result = ((result + (this.message != null ? this.message.hashCode() : 0)) * 31 + Long.hashCode(this.sentTimestamp)) * 31;
        result = (result + (this.deliveryTimestamp != null ? this.deliveryTimestamp.hashCode() : 0)) * 31;
        result = ((result + (this.read ? 1 : 0)) * 31 + Integer.hashCode(this.type)) * 31;
        result = (result + (this.slideId != null ? this.slideId.hashCode() : 0)) * 31;
        result = (result + (this.slideType != null ? this.slideType.hashCode() : 0)) * 31;
        result = (result + (this.slideContent != null ? this.slideContent.hashCode() : 0)) * 31;
        result = (result + (this.slideFileTransferStatus != null ? this.slideFileTransferStatus.hashCode() : 0)) * 31;
        result = (result + (this.slideIsDeleted != null ? this.slideIsDeleted.hashCode() : 0)) * 31;
        result = (result + (this.slideLocalFilePath != null ? this.slideLocalFilePath.hashCode() : 0)) * 31;
        result = (result + (this.slideContentType != null ? this.slideContentType.hashCode() : 0)) * 31;
        result = (result + (this.slideFileName != null ? this.slideFileName.hashCode() : 0)) * 31;
        return result + (this.slideFileSize != null ? this.slideFileSize.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Lists the constructor fields only; nameOverride, resolvedNumber and the parsed info are
        // not shown.
        return "SmsMessageWithSlide(id=" + this.id + ", serverId=" + this.serverId + ", number=" + this.number + ", status=" + this.status + ", message=" + this.message + ", sentTimestamp=" + this.sentTimestamp + ", deliveryTimestamp=" + this.deliveryTimestamp + ", isRead=" + this.read + ", type=" + this.type + ", slideId=" + this.slideId + ", slideType=" + this.slideType + ", slideContent=" + this.slideContent + ", slideFileTransferStatus=" + this.slideFileTransferStatus + ", slideIsDeleted=" + this.slideIsDeleted + ", slideLocalFilePath=" + this.slideLocalFilePath + ", slideContentType=" + this.slideContentType + ", slideFileName=" + this.slideFileName + ", slideFileSize=" + this.slideFileSize + ")";
    }
}
