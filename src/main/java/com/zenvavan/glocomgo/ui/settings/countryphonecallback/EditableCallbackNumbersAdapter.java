/*
 * Lists callback numbers for editing; each row shows a label, a number and an icon, with edit,
 * delete and drag controls shown only in edit mode. The adapter holds the current list, the edit
 * flag and two listeners supplied at construction, and passes all of these to the row holder on
 * each bind. The holder wires the edit and delete icons to EditClickListener and
 * DeleteClickListener for that row's number, and the drag handle to the DragListener. setItems and
 * setEditMode redraw every row, while moveItem reorders in place and reports a single move.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.ViewIds;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class EditableCallbackNumbersAdapter extends
        RecyclerView.Adapter<EditableCallbackNumbersAdapter.CallbackNumberViewHolder> {
    /**
     * Starts as an empty list and is replaced whole by setItems; moveItem swaps entries within
     * whatever list was last given.
     */
    private List<? extends CallbackNumber> items;
    private boolean editMode;
    private final DragListener dragListener;
    private final NumberActionListener clickListener;

    /**
     * Returns the adapter's own list, not a copy, so the caller sees the order produced by
     * moveItem.
     */
    @NonNull
    public final List<CallbackNumber> getItems() {
        return (List<CallbackNumber>) this.items;
    }

    @Override
    public void onBindViewHolder(EditableCallbackNumbersAdapter.CallbackNumberViewHolder holder,
                                 int position) {
        // Intrinsics checks throw when a Kotlin non-null parameter receives null, here the holder.
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        holder.bind(this.items.get(position), this.editMode, this.dragListener, this.clickListener);
    }

    @Override
    public EditableCallbackNumbersAdapter.CallbackNumberViewHolder
    onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View inflatedView =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_edit_phone_number, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(inflatedView, "view");
        View view = inflatedView;
        return new EditableCallbackNumbersAdapter.CallbackNumberViewHolder(view);
    }

    /**
     * Swaps the two positions and tells RecyclerView that one item moved. For neighbouring
     * positions such as 2 and 3, a swap gives the same order as a move. For 1 and 4, the swap
     * exchanges rows 1 and 4 and leaves rows 2 and 3 in place. Collections.swap writes through
     * set, so the list must support it.
     */
    public void moveItem(int fromPosition, int toPosition) {
        Logger.logDebug(
                EditableCallbackNumbersAdapter.class.getSimpleName(),
                "fromPosition: " + fromPosition + ", toPosition: " + toPosition);
        Collections.swap(this.items, fromPosition, toPosition);
        this.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Redraws every row so each holder shows or hides its controls for the new mode.
     */
    public final void setEditMode(boolean value) {
        this.editMode = value;
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself rather than a copy, then redraws all rows.
     */
    public final void setItems(@NonNull List<? extends CallbackNumber> value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.items = value;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Both listeners are required and fixed for the adapter's life. The list starts empty, so
     * getItemCount returns 0 before setItems.
     */
    public EditableCallbackNumbersAdapter(@NonNull DragListener dragListener, @NonNull NumberActionListener clickListener) {
        super();
        Intrinsics.checkParameterIsNotNull(dragListener, "dragListener");
        Intrinsics.checkParameterIsNotNull(clickListener, "clickListener");
        this.dragListener = dragListener;
        this.clickListener = clickListener;
        this.items = CollectionsKt.emptyList();
    }

    public interface NumberActionListener {
        void onEditClick(@NonNull CallbackNumber number);

        void onDeleteClick(@NonNull CallbackNumber number);
    }

    public interface DragListener {
        void onStartDrag(@NonNull RecyclerView.ViewHolder viewHolder);
    }

    public static final class CallbackNumberViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shows the edit, delete and drag icons together in edit mode and hides all three
         * otherwise; GONE means they take no space in the row.
         */
        private final void setControlsVisible(boolean value) {
            if (value) {
                View rootView = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                ImageView imageView = rootView.findViewById(ViewIds.editImageView);
                Intrinsics.checkExpressionValueIsNotNull(imageView, "itemView.editImageView");
                imageView.setVisibility(View.VISIBLE);
                rootView = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                imageView = rootView.findViewById(ViewIds.deleteImageView);
                Intrinsics.checkExpressionValueIsNotNull(imageView, "itemView.deleteImageView");
                imageView.setVisibility(View.VISIBLE);
                rootView = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                imageView = rootView.findViewById(ViewIds.dragImageView);
                Intrinsics.checkExpressionValueIsNotNull(imageView, "itemView.dragImageView");
                imageView.setVisibility(View.VISIBLE);
            } else {
                View rootView = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                ImageView imageView = rootView.findViewById(ViewIds.editImageView);
                Intrinsics.checkExpressionValueIsNotNull(imageView, "itemView.editImageView");
                imageView.setVisibility(View.GONE);
                rootView = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                imageView = rootView.findViewById(ViewIds.deleteImageView);
                Intrinsics.checkExpressionValueIsNotNull(imageView, "itemView.deleteImageView");
                imageView.setVisibility(View.GONE);
                rootView = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                imageView = rootView.findViewById(ViewIds.dragImageView);
                Intrinsics.checkExpressionValueIsNotNull(imageView, "itemView.dragImageView");
                imageView.setVisibility(View.GONE);
            }
        }

        /**
         * The label view, number view and icon view are skipped when the layout lacks them. The
         * edit and delete icons are used without a null check.
         */
        @SuppressLint({"ClickableViewAccessibility"})
        public final void bind(@NonNull CallbackNumber callbackPhoneNumber, boolean editMode, DragListener dragListener, NumberActionListener clickListener) {
            View rootView;
            Intrinsics.checkParameterIsNotNull(callbackPhoneNumber, "callbackPhoneNumber");
            rootView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
            CharSequence text;
            TextView textView = rootView.findViewById(ViewIds.labelTextView);
            if (textView != null) {
                text = callbackPhoneNumber.getLabel();
                textView.setText(text);
            }

            rootView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
            textView = rootView.findViewById(ViewIds.numberTextView);
            if (textView != null) {
                text = callbackPhoneNumber.getNumber();
                textView.setText(text);
            }

            // An icon id of 0 selects the question-mark drawable. Setting a resource in either
            // branch also replaces whatever a recycled row showed before.
            if (callbackPhoneNumber.getIconResId() == 0) {
                rootView = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                CircleImageView placeholderIconView = rootView.findViewById(ViewIds.iconImageView);
                if (placeholderIconView != null) {
                    placeholderIconView.setImageResource(R.drawable.ic_question_mark);
                }
            } else {
                rootView = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                CircleImageView iconView = rootView.findViewById(ViewIds.iconImageView);
                if (iconView != null) {
                    iconView.setImageResource(callbackPhoneNumber.getIconResId());
                }
            }

            // New listeners are created on every bind, so a recycled row acts on the number it now
            // shows, not one it showed earlier.
            this.setControlsVisible(editMode);
            rootView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
            ((ImageView) rootView.findViewById(ViewIds.editImageView)).setOnClickListener((View.OnClickListener) (new EditClickListener(clickListener, callbackPhoneNumber)));
            rootView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
            ((ImageView) rootView.findViewById(ViewIds.deleteImageView)).setOnClickListener((View.OnClickListener) (new DeleteClickListener(clickListener, callbackPhoneNumber)));
            rootView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
            ImageView dragView = rootView.findViewById(ViewIds.dragImageView);
            if (dragView != null) {
                // Touching the drag handle starts dragging this row
                dragView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View view, MotionEvent event) {
                        // Only ACTION_DOWN starts a drag. Returning true for every event consumes
                        // all touches on the handle, so the handle's own onTouchEvent never runs.
                        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            DragListener listener = dragListener;
                            if (listener != null) {
                                listener.onStartDrag(CallbackNumberViewHolder.this);
                            }
                        }

                        return true;
                    }
                });
            }

        }

        public CallbackNumberViewHolder(@NonNull View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }
}
