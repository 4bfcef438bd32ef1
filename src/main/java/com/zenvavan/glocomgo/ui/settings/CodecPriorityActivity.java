/*
 * Lets the user reorder the codecs reported by the service and switch them on or off. The codecs
 * are kept as one list of CodecInfo that the activity and its adapter share by reference. At
 * startup the list is built from the service and the JSON stored under CODEC_PRIORITIES, then
 * written back at once. Dragging a handle reorders enabled codecs, and tapping a row offers a
 * popup to disable a codec (priority 0) or enable it (priority 128). Each change writes the list
 * to preferences and asks the service to apply the new priorities. A tip dialog is shown on the
 * first visit only.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

import androidx.core.view.MotionEventCompat;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.pjsip.utils.PjSipException;

public class CodecPriorityActivity extends AppCompatActivity {

    /**
     * The same list instance is given to the adapter, so the adapter's edits are exactly what
     * savePriorities writes.
     */
    private List<CodecInfo> codecs;
    private CodecAdapter adapter;
    /**
     * Created in onCreate before the adapter exists. The row touch listeners use it to start drags
     * by hand.
     */
    protected ItemTouchHelper touchHelper;
    private Gson gson = App.getInstance().gson;
    /**
     * Set by any move and checked in onDestroy, which then saves once more.
     */
    private boolean orderChanged;

    /**
     * Gson maps the three fields to JSON keys of the same names, so the stored CODEC_PRIORITIES
     * string is an array of objects with codecName, codecId and priority.
     */
    public static class CodecInfo {
        @SerializedName("codecName")
        public String codecName;

        @SerializedName("codecId")
        public String codecId;

        @SerializedName("priority")
        public int priority;

        public CodecInfo(String name, String id, int priority) {
            this.codecName = name;
            this.codecId = id;
            this.priority = priority;
        }

        /**
         * Any positive priority counts as enabled; zero or a negative value means the codec is
         * off.
         */
        public boolean isEnabled() {
            return this.priority > 0;
        }

        /**
         * Two entries match when their codec ids are equal, whatever their names or priorities.
         * The contains and indexOf calls in onCreate rely on this to pair stored entries with the
         * service's entries.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;

            CodecInfo codec = (CodecInfo) o;
            return this.codecId.equals(codec.codecId);
        }
    }

    private class CodecAdapter extends RecyclerView.Adapter<CodecAdapter.CodecViewHolder> {

        private LayoutInflater inflater;
        private Context context;
        private List<CodecInfo> codecs;

        public CodecAdapter(Context context, List<CodecInfo> codecs) {
            this.context = context;
            this.codecs = codecs;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(CodecViewHolder holder, int position) {
            holder.nameText.setText(codecs.get(position).codecName);
            if (codecs.get(position).isEnabled()) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color));
                holder.descText.setTextColor(context.getResources().getColor(R.color.text_color));
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.descText.setVisibility(View.GONE);
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.text_gray));
                holder.descText.setTextColor(context.getResources().getColor(R.color.text_gray));
                holder.descText.setVisibility(View.VISIBLE);
                holder.dragHandle.setVisibility(View.INVISIBLE);
            }

            // Returning false lets the touch go on to other handlers. The position check skips
            // holders that are no longer bound to an adapter position.
            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // start dragging on touch down for enabled codecs
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN
                            && holder.getAdapterPosition() != RecyclerView.NO_POSITION
                            && codecs.get(holder.getAdapterPosition()).isEnabled()) {
                        touchHelper.startDrag(holder);
                    }
                    return false;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup offers one action, the opposite of the codec's current state.
                    // Choosing it writes the new priority, saves, and redraws every row so the
                    // colours and handles update.
                    if (codecs.get(holder.getAdapterPosition()).isEnabled()) {
                        PopupMenu popup = new PopupMenu(context, v);
                        popup.getMenu().add(context.getString(R.string.disable_codec));
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                codecs.get(holder.getAdapterPosition()).priority = 0;
                                savePriorities();
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                        popup.show();
                    } else {
                        PopupMenu popup = new PopupMenu(context, v);
                        popup.getMenu().add(context.getString(R.string.enable_codec));
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                codecs.get(holder.getAdapterPosition()).priority = 128;
                                savePriorities();
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                        popup.show();
                    }
                }
            });
        }

        @Override
        public CodecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CodecViewHolder(inflater.inflate(R.layout.list_item_codec, parent, false));
        }

        @Override
        public int getItemCount() {
            return this.codecs.size();
        }

        /**
         * Moves one item by swapping it with each neighbour in turn, so the items in between shift
         * by one. For example, moving from 1 to 3 swaps (1,2) and then (2,3): the item from 1
         * lands at 3, and the items that were at 2 and 3 move up to 1 and 2.
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(codecs, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(codecs, i, i - 1);
                }
            }
            // Marks the list as reordered so that onDestroy saves it again.
            notifyItemMoved(fromPosition, toPosition);
            orderChanged = true;
        }

        public class CodecViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public TextView descText;
            public ImageView dragHandle;

            public CodecViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.codec_name);
                descText = itemView.findViewById(R.id.codec_desc);
                dragHandle = itemView.findViewById(R.id.drag_handle);
            }
        }
    }

    /**
     * The priorities are saved to preferences first, and then the service is asked to apply them.
     * A PjSipException from the service is only printed, and the saved JSON stays as written.
     */
    private void savePriorities() {
        App.getInstance().preferences.edit()
                .putString("CODEC_PRIORITIES", gson.toJson(codecs)).apply();
        try {
            App.getInstance().pwService.updateCodecPriorities();
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codec_priority);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        RecyclerView rv = findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // drag up or down, no swipe
        touchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback
                        (3, 0) {
                    // Long-press dragging is turned off because drags start from the handle's
                    // touch listener. The drag flags value 3 is UP (1) plus DOWN (2).
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }

                    // This is called each time the dragged row passes another, so the list is
                    // reordered and saved during the drag rather than only when it ends.
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        savePriorities();
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    }
                });
        touchHelper.attachToRecyclerView(rv);
        codecs = new ArrayList<>();

        String codecsGson = App.getInstance().preferences.getString("CODEC_PRIORITIES", "");
        // With a saved list, the service's getCodecPriorities2 list is checked for any codec whose
        // id also appears in the saved list, and one match is enough to switch to the service's
        // getCodecPriorities list. With no match, the saved order and priorities are kept, and
        // each saved entry takes its name from the supported codec with the same id.
        if (!TextUtils.isEmpty(codecsGson)) {
            CodecInfo[] list = gson.fromJson(codecsGson, CodecInfo[].class);
            List<CodecInfo> preferenceList = Arrays.asList(list);

            boolean enabled = false;
            List<CodecInfo> codecList = App.getInstance().pwService.getCodecPriorities2();
            for (int i = 0; i < codecList.size(); i++) {
                if (preferenceList.contains(codecList.get(i))) {
                    enabled = true;
                    break;
                }
            }

            if (enabled) {
                codecs = App.getInstance().pwService.getCodecPriorities();
            } else {
                // Arrays.asList gives a fixed-size list backed by the array, so swapping elements
                // works but adding or removing them does not.
                codecs = Arrays.asList(list);
                List<CodecInfo> supportedCodecs = App.getInstance().pwService.getCodecPriorities();
                for (int i = 0; i < codecs.size(); i++) {   // take the names from the supported codecs
                    int index = supportedCodecs.indexOf(codecs.get(i));
                    if (index >= 0) {
                        CodecInfo info = supportedCodecs.get(index);
                        codecs.get(i).codecName = info.codecName;
                    }
                }
            }
        } else {
            // With nothing saved, the service's list is the starting order.
            codecs = App.getInstance().pwService.getCodecPriorities();
        }

        // The chosen list is saved at once, so the stored JSON matches what is shown even before
        // any edit.
        App.getInstance().preferences.edit()
                .putString("CODEC_PRIORITIES", gson.toJson(codecs)).apply();

        adapter = new CodecAdapter(this, codecs);
        rv.setAdapter(adapter);

        // The flag is set before the dialog appears, so the tip shows only on the first visit.
        // Because the dialog is not cancelable, only its button dismisses it.
        if (!App.getInstance().preferences.getBoolean("CODEC_PRIORITIES_INFO_SHOWN", false)) {
            App.getInstance().preferences.edit()
                    .putBoolean("CODEC_PRIORITIES_INFO_SHOWN", true).apply();
            AlertDialog.Builder alBuild = new AlertDialog.Builder(this, R.style.AlertDialog);
            alBuild.setTitle(R.string.tip);
            alBuild.setMessage(R.string.codecs_priority_desc);
            alBuild.setNeutralButton(R.string.ok, null);
            alBuild.setCancelable(false);
            alBuild.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves once more on exit when any row was moved while the screen was open.
        if (orderChanged) {
            savePriorities();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
