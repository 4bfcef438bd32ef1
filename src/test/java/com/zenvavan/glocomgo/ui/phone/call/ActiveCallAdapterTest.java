/*
 * Binds two call rows of ActiveCallAdapter by hand into a plain parent and clicks their buttons.
 * Each click must reach the listener with that row's own call id, and hold must ask for the
 * opposite of the row's current hold state. A row bound before a removal must still report its own
 * call.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActiveCallAdapterTest {

    /**
     * Listener calls recorded in order as one string each; JUnit builds a new test instance, so a
     * new list, per test.
     */
    private final List<String> actions = new ArrayList<>();

    /**
     * Builds a call item whose number is 20 followed by the id, so id 3 gives 203.
     */
    private static CallItem call(int id, boolean onHold) {
        CallItem item = new CallItem();
        item.setCallId(id);
        item.setName("Call " + id);
        item.setNumber("20" + id);
        item.setOnHold(onHold);
        item.setAvatar(R.drawable.ic_avatar);
        return item;
    }

    @Test
    public void rowsHoldResumeHangUpAndOpenTheirOwnCall() {
        ActiveCallAdapter adapter = new ActiveCallAdapter(RuntimeEnvironment.getApplication());
        List<CallItem> items = new ArrayList<>();
        items.add(call(3, false));
        items.add(call(5, true));
        adapter.setItems(items);
        adapter.setListener(new ActiveCallAdapter.ActiveCallListener() {
            @Override
            public void hangUp(int callId) {
                actions.add("hangup " + callId);
            }

            @Override
            public void setHold(int callId, boolean hold) {
                actions.add("hold " + callId + " " + hold);
            }

            @Override
            public void onCallClicked(int callId) {
                actions.add("open " + callId);
            }
        });
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Holders are created and bound directly, with no RecyclerView, so row 0 holds call 3 and
        // row 1 holds call 5.
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        RecyclerView.ViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 1);

        // Call 3 is not on hold, so hold asks for true; call 5 is, so it asks for false.
        first.itemView.findViewById(R.id.list_item_active_call_hold).performClick();
        second.itemView.findViewById(R.id.list_item_active_call_hold).performClick();
        second.itemView.findViewById(R.id.list_item_active_call_hangup).performClick();
        // A click on the row itself opens that row's call.
        first.itemView.performClick();
        assertEquals("[hold 3 true, hold 5 false, hangup 5, open 3]", actions.toString());

        adapter.removeCall(3);
        assertEquals(1, adapter.getItemCount());
        // The row left keeps the position it was bound at (1), past the shorter list.
        second.itemView.findViewById(R.id.list_item_active_call_hangup).performClick();
        // The click must still name call 5 after call 3 is removed.
        assertEquals("hangup 5", actions.get(actions.size() - 1));
    }
}
