/*
 * Pairs one MediaAttachment with a mutable selection flag, which MediaFileAdapter flips on taps
 * and reads when drawing each grid item.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

public final class MediaPickerFileModel {

    private MediaAttachment mediaFile;
    private boolean isSelected;

    public MediaPickerFileModel(MediaAttachment mediaFile, boolean isSelected) {
        this.mediaFile = mediaFile;
        this.isSelected = isSelected;
    }

    public final MediaAttachment getMediaFile() {
        return mediaFile;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public final void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;

        if (this == other) {
            result = true;
        } else if (other instanceof MediaPickerFileModel) {
            MediaPickerFileModel otherModel = (MediaPickerFileModel) other;

            // Attachments are compared with MediaAttachment.equals, which the shown class does not
            // override, so two models are equal only when they hold the same attachment object and
            // the same flag.
            result = (mediaFile == null ? otherModel.mediaFile == null : mediaFile.equals(otherModel.mediaFile)) &&
                    isSelected == otherModel.isSelected;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals with the usual 31 multiplier; for example, a
        // selected model hashes to the attachment's hash times 31 plus 1.
        int result = 0;
        result = result * 31 + (mediaFile != null ? mediaFile.hashCode() : 0);
        result = result * 31 + (isSelected ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MediaPickerFileModel(" + "mediaFile=" + mediaFile + ", isSelected=" + isSelected + ")";
    }
}
