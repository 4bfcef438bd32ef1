/*
 * Shows the pinned chats in a dialog, lets the user reorder them by dragging, and sends the moved
 * chat's new place to the server as a timestamp. Room's pinned-chat LiveData feeds the adapter.
 * The ItemTouchHelper callback only animates moves and records the first and last positions of a
 * drag. When the drag ends it posts a PwEvents.PinReorderChatSession on EventBus, or, while
 * disconnected, moves the row back. The fragment listens on EventBus between onStart and onStop
 * for the server's reply, and it finds views through a cache that is emptied in onDestroyView.
 */
package com.zenvavan.glocomgo.ui.chat.reorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ViewIds;
import com.zenvavan.glocomgo.pw.model.PinReorderChatSessionResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.service.ConnectionStatus;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dialog fragment used to adjust the order of pinned chat items.  It
 * supports drag‑and‑drop reordering via an {@link ItemTouchHelper}.
 * Pin order changes are transmitted to the server on drop when the PW
 * connection is active.
 */
public final class ReorderDialogFragment extends DialogFragment implements ReorderAdapter.OnDragStartListener {
    /**
     * Log tag for the drag and drop messages below.
     */
    private final String tag = "ReorderDialogFragment";

    // Adapter and helper instances
    private final ReorderAdapter adapter = new ReorderAdapter(this);
    /**
     * Built while the fragment is constructed; the callback reaches the adapter through the
     * fragment only when a drag happens, and the helper is attached to the list in
     * setupRecyclerView.
     */
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(createTouchCallback());

    private final ItemTouchHelper.Callback createTouchCallback() {
        // The first argument holds the drag-direction flags from ItemTouchHelper; the swipe flags
        // are 0, so swipe gestures are not started.
        return new ItemTouchHelper.SimpleCallback(51, 0) {
            // Track the initial and final positions of the dragged item.
            private int fromPosition;
            // Holds the target of the latest onMove step and is still set when the drag ends.
            private int toPosition;
            // Position where the current drag began; -1 means no move has happened since the last
            // drag ended.
            private int initialPosition = -1;

            // Reads the adapter list in its pre-drag order, since onMove only notifies the adapter
            // and never reorders the list, so get(from) is the dragged chat and get(to) or get(to
            // + 1) is its new neighbour as it sat before the drag. With timestamps [50, 40, 30,
            // 20, 10]: moving 0 to 2 gives 20 + 1 = 21, moving 3 to 1 gives 40 + 1 = 41, and
            // moving 1 to 4 gives 10 - 1 = 9.
            private void updatePinnedOrder(int from, int to) {
                long newTimestamp;
                // Determine new timestamp based on drag direction and neighbour positions.
                if (to == adapter.getItems().size() - 1) {
                    // Dropped at the very bottom: one less than the bottom-most item's timestamp.
                    newTimestamp = adapter.getItems().get(to).updatedTimestamp - 1;
                } else if (from < to) {
                    // Dragged downwards: set a value larger than the successor.
                    newTimestamp = adapter.getItems().get(to + 1).updatedTimestamp + 1;
                } else if (from > to) {
                    // Dragged upwards: set a value larger than the item at the target position.
                    newTimestamp = adapter.getItems().get(to).updatedTimestamp + 1;
                } else {
                    // Equal positions leave nothing to send, and -1 marks that case for the check
                    // below.
                    newTimestamp = -1L;
                }
                if (newTimestamp == -1L) {
                    return;
                }
                // Update the moved chat on the server.
                ChatWithRelations chat = adapter.getItems().get(from);
                Logger.log("ReorderAdapter", "sendPin: session: " + chat.sessionId + ", newTimestamp: " + newTimestamp);
                // Only the event is posted here, and the adapter list is not reordered locally; a
                // PinReorderChatSessionResponse posted on EventBus is handled by
                // onPinChatSessionReorderResponse.
                EventBus.getDefault().post(new PwEvents.PinReorderChatSession(chat.sessionId, newTimestamp));
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press anywhere on a row also starts a drag, besides the handle press
                // routed through onDragStart.
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Handle the end of a drag.
                if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
                    Logger.log(tag, "initFrom: " + initialPosition + ", toPosition: " + toPosition);
                    ConnectionStatus connectionStatus = App.getInstance().connectionStatus;
                    if (connectionStatus.isPwConnected()) {
                        // A drag that never moved leaves initialPosition at -1, and one that came
                        // back to its start has equal positions; neither sends anything.
                        if (initialPosition != -1 && initialPosition != toPosition) {
                            updatePinnedOrder(initialPosition, toPosition);
                        }
                    } else {
                        String message = getString(R.string.check_network_connection);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.check_network_connection)");
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        if (initialPosition != -1) {
                            // Without a connection the row is moved back from its drop slot to its
                            // start, which matches the adapter list because that list was never
                            // reordered.
                            adapter.notifyItemMoved(toPosition, initialPosition);
                        }
                    }
                    // Reset so that the next drag records its own start in onMove.
                    initialPosition = -1;
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
                throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
                Intrinsics.checkNotNullParameter(target, "target");
                // onMove fires once for each slot crossed, so a drag from 0 to 3 calls it with
                // 0→1, 1→2 and 2→3; only the first call sets initialPosition, and toPosition ends
                // as 3.
                fromPosition = viewHolder.getAdapterPosition();
                toPosition = target.getAdapterPosition();
                if (initialPosition == -1) {
                    initialPosition = fromPosition;
                }
                // Only the displayed rows move; returning true tells ItemTouchHelper the move was
                // accepted.
                adapter.notifyItemMoved(fromPosition, toPosition);
                Logger.log(tag, "initFrom: " + initialPosition + ", from: " + fromPosition + ", to: " + toPosition);
                return true;
            }
        };
    }

    /**
     * Configure the RecyclerView with the adapter and attach the ItemTouchHelper.
     */
    private final void setupRecyclerView() {
        // Assign adapter and layout manager
        RecyclerView reorderRecyclerView = (RecyclerView) this.findViewCachedById(ViewIds.reorderRecyclerView);
        Intrinsics.checkNotNullExpressionValue(reorderRecyclerView, "reorderRecyclerView");
        // The lookup is repeated for each setter, and once the first call has cached the
        // RecyclerView the later calls return the same instance.
        reorderRecyclerView.setAdapter(this.adapter);
        reorderRecyclerView = (RecyclerView) this.findViewCachedById(ViewIds.reorderRecyclerView);
        Intrinsics.checkNotNullExpressionValue(reorderRecyclerView, "reorderRecyclerView");
        reorderRecyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        // Attach drag and drop support
        this.itemTouchHelper.attachToRecyclerView((RecyclerView) this.findViewCachedById(ViewIds.reorderRecyclerView));
    }

    /**
     * Setup the toolbar with a navigation icon. Dismisses
     * the dialog when the back arrow is pressed.
     */
    private final void setupToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewCachedById(ViewIds.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbar, "toolbar");
        toolbar.setTitle(this.getString(R.string.reorder_pinned_chats));
        toolbar = (Toolbar) this.findViewCachedById(ViewIds.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbar, "toolbar");
        toolbar.setSubtitle(this.getString(R.string.reorder_subtitle_hint));
        ((Toolbar) this.findViewCachedById(ViewIds.toolbar)).setNavigationIcon(R.drawable.ic_arrow_back);
        ((Toolbar) this.findViewCachedById(ViewIds.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // getDialog can return null, for example when the fragment is not shown as a
                // dialog, hence the check.
                Dialog dialog = ReorderDialogFragment.this.getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register the fragment to listen for PW events
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregister from EventBus to avoid leaks
        if (EventBus.getDefault().isRegistered(this)) {
            // Responses that arrive while the fragment is stopped are therefore not delivered to
            // it.
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Setup toolbar and RecyclerView
        this.setupToolbar();
        this.setupRecyclerView();
    }

    public final ReorderAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observe pinned chats from Room and update adapter when data changes
        App.roomDb.getChatDao().getPinnedChats().observe(this, new Observer<List<ChatWithRelations>>() {
            @Override
            public final void onChanged(List<ChatWithRelations> it) {
                // Each emission replaces the whole adapter list, so any order shown only through
                // notifyItemMoved is redrawn from the new data.
                Intrinsics.checkNotNullExpressionValue(it, "it");
                // loadAttachments runs on every chat before the list reaches the adapter, so rows
                // are bound from chats that have already had that call.
                for (ChatWithRelations value : it) {
                    value.loadAttachments();
                }
                ReorderDialogFragment.this.getAdapter().setItems(it);
            }
        });
    }

    @Override
    public void onDragStart(ReorderAdapter.ChatViewHolder viewHolder) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        // Starts a drag at once for the row whose handle was pressed, without a long press.
        this.itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Handles responses from the PW server when pins are reordered.  If
     * the server reports the action as not supported (error code 1000),
     * alert the user and dismiss the dialog on confirmation.
     *
     * @param reorderResponse the server response
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onPinChatSessionReorderResponse(PinReorderChatSessionResponse reorderResponse) {
        Intrinsics.checkNotNullParameter(reorderResponse, "reorderResponse");
        // Only a failed response with this error code shows the alert; successful responses and
        // other error codes are ignored here.
        if (!reorderResponse.isSuccessful() && reorderResponse.getErrorCode() == 1000) {
            (new AlertDialog.Builder(this.getContext(), R.style.AlertDialog)).setTitle(R.string.action_not_supported).setMessage(R.string.action_not_yet_supported).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int id) {
                    // Confirming the alert closes the whole reorder dialog, not just the alert.
                    ReorderDialogFragment.this.dismiss();
                }
            }).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.dialog_fragment_reorder, container, false);
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    /**
     * Maps view ids to views found under getView(); findViewCachedById fills it lazily and
     * onDestroyView empties it.
     */
    private HashMap viewCache;

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    public View findViewCachedById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // If the root view is not there, null is returned and nothing is cached; otherwise the
        // found view is stored, so later calls for the same id skip findViewById. A null result is
        // stored too, but it reads back as a miss and is looked up again.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the view is destroyed stops the cache from returning views of the old
        // hierarchy when the fragment's view is created again.
        this.clearViewCache();
    }
}
