/*
 * Square avatar view that stacks a letter fallback, an image loaded through Glide and a presence
 * badge, all inflated from one layout. onMeasure forces a square from the smaller side, scales the
 * letter text and shrinks the badge on small views; onLayout then resizes the badge by the scale
 * factor and centers it where the circle inscribed in the square meets the lower-right diagonal.
 * Image setters either show a resource directly, hiding the letter, or hand a URL, URI or file to
 * Glide.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.glocomgo.StyleableAttrIds;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.File;

public class ContactIconView extends FrameLayout {
    private TextView letterView;
    private ImageView avatarView;

    private float aspectRatio;
    private boolean aspectRatioEnabled;
    private int dominantMeasurement;
    private Object uri;
    /**
     * 1 keeps the badge's layout size; a larger factor makes each side width / factor in onLayout.
     */
    private int presenceIconScaleFactor = 1;
    private View presenceView;

    public ContactIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        inflateViews();
    }

    private void readAttributes(AttributeSet attributeSet) {
        // Indices are positions in StyleableAttrIds.contactIconView; defaults are ratio 1.0,
        // disabled, and measurement 0.
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, StyleableAttrIds.contactIconView);
        aspectRatio = a.getFloat(0, 1.0f);
        aspectRatioEnabled = a.getBoolean(1, false);
        dominantMeasurement = a.getInt(2, 0);
        a.recycle();
    }

    private void inflateViews() {
        removeAllViews();
        // Attached directly to this frame; the three views looked up below are later used without
        // null checks.
        LayoutInflater.from(getContext()).inflate(R.layout.view_contact_icon, this, true);
        letterView = findViewById(R.id.view_contact_icon_letter);
        avatarView = findViewById(R.id.view_contact_icon_avatar);
        presenceView = findViewById(R.id.view_contact_icon_status);
    }

    public void resetAvatar() {
        Context context = getContext();
        if (AppUtils.isActivityAlive(context)) {
            letterView.setVisibility(VISIBLE);
            avatarView.setImageResource(R.drawable.ic_transparent);
            GlideUtils.with(context).clear(avatarView);
        }
    }

    public float getAspectRatio() { return aspectRatio; }

    public boolean getAspectRatioEnabled() { return aspectRatioEnabled; }

    public int getDominantMeasurement() { return dominantMeasurement; }

    public ImageView getImageView() {
        return avatarView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = getWidth();
        int halfWidth = width / 2;
        // sqrt(2 * h * h) is the center-to-corner distance, so subtracting h leaves the diagonal
        // gap between circle and corner; halving its square and taking the root gives the offset
        // along each axis. Width 100: h 50, 70.71 - 50 = 20.71, offset 14.
        double hypotenuse = Math.sqrt(halfWidth * halfWidth * 2) - halfWidth;
        int sideOfSquare = (int) Math.sqrt(hypotenuse * hypotenuse / 2);
        // A factor above 1 sizes the badge to width / factor, e.g. 100 / 4 = 25, once per size:
        // setting its layout params asks for another layout pass. The width read below still
        // comes from the previous pass.
        if (presenceIconScaleFactor > 1 && presenceView.getLayoutParams().width != width / presenceIconScaleFactor) {
            int size = width / presenceIconScaleFactor;
            ViewGroup.LayoutParams params = presenceView.getLayoutParams();
            params.height = size;
            params.width = size;
            presenceView.setLayoutParams(params);
        }

        int presenceViewWidth = presenceView.getWidth();
        // Centers the badge on the point width - offset on both axes, which lies on the circle;
        // width 100 and a 20 px badge give 100 - 14 - 10 = 76.
        int presenceIconPosition  = width - sideOfSquare - presenceViewWidth/2;

        // The badge moves only when it fits fully inside the view, here 76 + 20 = 96 < 100;
        // otherwise it keeps its layout position.
        if ((presenceIconPosition + presenceViewWidth < width)) {
            presenceView.setX(presenceIconPosition);
            presenceView.setY(presenceIconPosition);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Only the sizes are used, not the modes, and the children are measured exactly at the
        // smaller side: 120 by 80 becomes 80 by 80.
        int finalMeasuredSize = Math.min(originalWidth, originalHeight);

        int letterViewSize = finalMeasuredSize / 10;

        // The int is taken as scaled pixels, so an 80 px view gets 8 sp text.
        letterView.setTextSize(letterViewSize);

        // Views under 50 dp wide get a fixed 15 dp badge; a scale factor above 1 resizes it again
        // in onLayout.
        if (originalWidth < AppUtils.dpToPx(50)) {
            ViewGroup.LayoutParams params = presenceView.getLayoutParams();
            params.height = AppUtils.dpToPx(15);
            params.width = AppUtils.dpToPx(15);
            presenceView.setLayoutParams(params);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(finalMeasuredSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalMeasuredSize, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (aspectRatioEnabled) {
            requestLayout();
        }
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    public void setAvatarUrl(String avatarUrl) {
        Context context = getContext();
        if (!TextUtils.isEmpty(avatarUrl) && AppUtils.isActivityAlive(context)) {
            GlideUtils.with(context).load(AppUtils.getAvatarGlideUrl(avatarUrl)).into(avatarView);
        }
    }

    public void setDominantMeasurement(int dominantMeasurement) {
        // Only 0 and 1 are accepted; anything else throws before the field changes.
        if (dominantMeasurement != 1 && dominantMeasurement != 0) {
            throw new IllegalArgumentException("Invalid measurement type.");
        }
        this.dominantMeasurement = dominantMeasurement;
        requestLayout();
    }

    public void setGroupImage(Uri groupImage) {
        File file = new File(groupImage.getPath());
        if (file.exists()) {
            // Keying the cache on the file's modification time makes Glide reload the file after
            // it is rewritten instead of reusing the cached image.
            Glide.with(getContext())
                    .load(file)
                    .signature(new MediaStoreSignature(null, file.lastModified(),  0))
                    .into(avatarView);
        } else {
            setImageResource(R.drawable.ic_groupicon);
        }

    }

    public void setImageResource(int id) {
        letterView.setVisibility(GONE);
        avatarView.setImageResource(id);
    }

    /**
     * Sets the single-letter text on top of the image view.
     *
     * @param letter The letter to show.
     */
    public void setLetter(String letter) {
        // Only the first character is kept, upper-cased; digits and null or empty input all show
        // "#": "anna" gives "A", "5551" gives "#".
        if (letter != null && letter.length() != 0) {

            letter = letter.substring(0, 1).toUpperCase();
            if (TextUtils.isDigitsOnly(letter)) {
                letterView.setText("#");
            } else {
                letterView.setText(letter);
            }
        } else {
            letterView.setText("#");
        }
    }

    /**
     * The badge background must be a LevelListDrawable; the level picks which of its states is
     * shown, and any other drawable type makes the cast throw.
     */
    public void setPresenceIcon(int iconState) {
        ((LevelListDrawable) presenceView.getBackground()).setLevel(iconState);
    }

    public void setPresenceIconScaleFactor(int presenceIconScaleFactor) {
        // Zero and negatives are ignored, which keeps onLayout from dividing by zero.
        if (presenceIconScaleFactor <= 0) return;
        this.presenceIconScaleFactor = presenceIconScaleFactor;
        requestLayout();
    }

    public void setUri(Object uri) {
        if (uri == null || ((uri instanceof String) && TextUtils.isEmpty((String) uri))) return;

        this.uri = uri;

        // An Integer is taken as a drawable resource id and shown directly; anything else goes to
        // Glide with a circle crop.
        if (uri instanceof Integer) {
            letterView.setVisibility(GONE);
            avatarView.setImageResource((Integer) uri);
        } else {
            Context context = getContext();
            if (AppUtils.isActivityAlive(context)) {
                GlideUtils.with(context).load(uri).transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop()).into(avatarView);
            }
        }
    }
}
