/*
 * Plots live call quality statistics for one call on four line charts. onCreate reads the call id
 * from the intent, sets up each chart's axes, hides the graphs behind a progress bar and registers
 * with EventBus; onDestroy unregisters. Each CallInfo event on the main thread looks up the
 * matching CallStatsReport from pwService. On the first usable event it replays all of the
 * report's samples into the charts, and after that it appends only the newest sample. addEntries
 * sends one sample to the four charts, and addEntry either creates a chart's data sets on first
 * use or appends a point to the existing ones.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.calllog.CallStatsReport;
import com.zenvavan.glocomgo.utils.Logger;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;

/**
 * Shows live statistics charts (bitrate, jitter, kbps, packet loss) for a call.
 */
public class CallStatsActivity extends AppCompatActivity {
    public static final String TAG = CallStatsActivity.class.getSimpleName();

    private TextView codecText;
    private View progressBar, graphsWrapper;
    private LineChart packetLossChart, jitterChart, bpsChart, bitrateChart;
    /**
     * Call id read from EXTRA_CALL_ID, or 0 if the extra is missing; onEvent ignores any CallInfo
     * whose getId() differs from it.
     */
    private int callId;
    /**
     * Stays 0 until a report with samples has been replayed. onEvent uses it only to choose
     * between replaying every sample and appending just the last one.
     */
    private int sampleCount = 0;

    /**
     * Appends y1, and also y2 unless type is "bitrate", as the next point of lineChart. The
     * bitrate chart holds one magenta series; every other type holds a blue TX series at index 0
     * and a red RX series at index 1. The first call only builds the data sets, each starting with
     * a point at x=0. Later calls add points, so each new x equals the number of points already in
     * that series.
     */
    private void addEntry(String type, LineChart lineChart, float y1, float y2, String label) {
        Logger.log(TAG, "addEntry " + type + " yTx=" + y1 + " yRx=" + y2);

        if (type.equals("bitrate")) {
            // Points can only be appended to an existing data set; the else branch builds one on
            // the first call.
            if (lineChart.getData() != null &&
                    lineChart.getData().getDataSetCount() > 0) {
                LineDataSet set1 = (LineDataSet) lineChart.getData()
                        .getDataSetByIndex(0);

                // Keeps the x-axis 20 slots ahead of the data. For example, with 5 points already
                // present the axis maximum becomes 25 and the new point lands at x=5.
                lineChart.setMaxVisibleValueCount(set1.getValues().size() + 20);
                lineChart.getXAxis().setAxisMaximum((float) set1.getValues().size() + 20);
                set1.getValues().add(new Entry((float) set1.getValues().size(), y1));
                // The legend shows the latest value, for example "Opus bitrate callback (curr.
                // 32.0)".
                set1.setLabel(label + " (curr. " + y1 + ")");

                // The data, the chart and the view are all notified, in this order, so the new
                // entry is counted into the axis range and then redrawn.
                lineChart.getData().notifyDataChanged();
                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            } else {
                // First sample for this chart: a single magenta series with no circles, icons or
                // value labels; y2 is not used.
                ArrayList<Entry> yVals1 = new ArrayList<>();
                yVals1.add(new Entry(0, y1));
                LineDataSet set1 = new LineDataSet(yVals1, label);
                set1.setDrawIcons(false);
                set1.setDrawCircles(false);
                set1.setColor(Color.MAGENTA);
                set1.setLineWidth(1f);
                set1.setDrawValues(false);

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1); // add the datasets

                // create a data object with the datasets
                LineData data = new LineData(dataSets);

                // set data
                lineChart.setData(data);
            }
        } else {     if (lineChart.getData() != null &&
                lineChart.getData().getDataSetCount() > 1) {
            // Two data sets exist only after the creation branch below has run once. After that,
            // both series are appended in step, each at an x equal to its own size.
            LineDataSet set1 = (LineDataSet) lineChart.getData()
                    .getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) lineChart.getData()
                    .getDataSetByIndex(1);
            lineChart.setMaxVisibleValueCount(set1.getValues().size() + 20);
            lineChart.getXAxis().setAxisMaximum((float) set1.getValues().size() + 20);
            set1.getValues().add(new Entry((float) set1.getValues().size(), y1));
            set2.getValues().add(new Entry((float) set2.getValues().size(), y2));
            // Labels become, for example, "Max. jitter TX (curr. 12.0)" and "Max. jitter RX (curr.
            // 9.0)".
            set1.setLabel(label + " TX (curr. " + y1 + ")");
            set2.setLabel(label + " RX (curr. " + y2 + ")");

            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
            lineChart.invalidate();
        } else {
            // First sample: builds the TX (blue) and RX (red) series, each starting at x=0. They
            // are added in this order so that index 0 is TX and index 1 is RX for later appends.
            ArrayList<Entry> yVals1 = new ArrayList<>();
            yVals1.add(new Entry(0, y1));
            LineDataSet set1 = new LineDataSet(yVals1, label + " TX");
            set1.setDrawIcons(false);
            set1.setDrawCircles(false);
            set1.setColor(Color.BLUE);
            set1.setLineWidth(1f);
            set1.setDrawValues(false);

            ArrayList<Entry> yVals2 = new ArrayList<>();
            yVals2.add(new Entry(0, y2));
            LineDataSet set2 = new LineDataSet(yVals2, label + " RX");
            set2.setDrawIcons(false);
            set2.setDrawCircles(false);
            set2.setColor(Color.RED);
            set2.setLineWidth(1f);
            set2.setDrawValues(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            dataSets.add(set2);

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            lineChart.setData(data);
        }
        }
    }

    /**
     * Sends one sample to all four charts. The bitrate chart gets 0 for its unused second value.
     */
    private void addEntries(float jitterTx, float jitterRx, float kbpsTx, float kbpsRx, float lossTx, float lossRx, float bitrate) {
        addEntry("bitrate", bitrateChart, (bitrate), 0, "Opus bitrate callback");
        addEntry("jitter", jitterChart, jitterTx, jitterRx, "Max. jitter");
        addEntry("kbps", bpsChart, kbpsTx, kbpsRx, "Avg. kbps");
        addEntry("loss", packetLossChart, lossTx, lossRx, "Packet loss %");
    }

    /**
     * Launches the screen for callId under the EXTRA_CALL_ID key that onCreate reads back.
     */
    public static void start(Activity activity, int callId) {
        Intent intent = new Intent(activity, CallStatsActivity.class);
        intent.putExtra("EXTRA_CALL_ID", callId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");

        callId = getIntent().getIntExtra("EXTRA_CALL_ID", 0);

        setContentView(R.layout.activity_call_stats);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        progressBar = findViewById(R.id.activity_call_stats_progress_bar);
        graphsWrapper = findViewById(R.id.activity_call_stats_graphs_wrapper);

        codecText = findViewById(R.id.activity_call_stats_codec);
        bitrateChart = findViewById(R.id.activity_call_stats_bitrate_tx);
        bpsChart = findViewById(R.id.activity_call_stats_bps_tx);
        packetLossChart = findViewById(R.id.activity_call_stats_packet_loss_tx);
        jitterChart = findViewById(R.id.activity_call_stats_jitter);

        // The bitrate chart starts hidden, and the graphs stay invisible behind the progress bar
        // until the first CallInfo event arrives.
        bitrateChart.setVisibility(View.GONE);
        graphsWrapper.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // All four charts get the same setup below. Touch, drag and pinch zoom are on. The x-axis
        // sits at the bottom with a step of 1 and a starting maximum of 60, which addEntry later
        // moves. The left y-axis is fixed to 0 to 100, and the right axis is off.
        bitrateChart.setDrawGridBackground(false);
        bitrateChart.getDescription().setEnabled(false);
        bitrateChart.setTouchEnabled(true);
        bitrateChart.setDragEnabled(true);
        bitrateChart.setScaleEnabled(true);
        bitrateChart.setPinchZoom(true);
        bitrateChart.setMaxVisibleValueCount(30);

        XAxis xAxis = bitrateChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setGranularity(1f);
        xAxis.setAxisMaximum(60f);

        YAxis leftAxis = bitrateChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);

        bitrateChart.getAxisRight().setEnabled(false);
        bitrateChart.getXAxis().setDrawGridLines(false);

        jitterChart.setDrawGridBackground(false);
        jitterChart.getDescription().setEnabled(false);
        jitterChart.setTouchEnabled(true);
        jitterChart.setDragEnabled(true);
        jitterChart.setScaleEnabled(true);
        jitterChart.setPinchZoom(true);
        jitterChart.setMaxVisibleValueCount(30);

        XAxis xAxis2 = jitterChart.getXAxis();
        xAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis2.enableGridDashedLine(10f, 10f, 0f);
        xAxis2.setGranularity(1f);
        xAxis2.setAxisMaximum(60f);

        YAxis leftAxis2 = jitterChart.getAxisLeft();
        leftAxis2.removeAllLimitLines();
        leftAxis2.setAxisMaximum(100f);
        leftAxis2.setAxisMinimum(0f);
        leftAxis2.enableGridDashedLine(10f, 10f, 0f);
        leftAxis2.setDrawZeroLine(false);
        leftAxis2.setDrawLimitLinesBehindData(true);

        jitterChart.getAxisRight().setEnabled(false);
        jitterChart.getXAxis().setDrawGridLines(false);

        bpsChart.setDrawGridBackground(false);
        bpsChart.getDescription().setEnabled(false);
        bpsChart.setTouchEnabled(true);
        bpsChart.setDragEnabled(true);
        bpsChart.setScaleEnabled(true);
        bpsChart.setPinchZoom(true);
        bpsChart.setMaxVisibleValueCount(30);

        XAxis xAxis3 = bpsChart.getXAxis();
        xAxis3.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis3.enableGridDashedLine(10f, 10f, 0f);
        xAxis3.setGranularity(1f);
        xAxis3.setAxisMaximum(60f);

        YAxis leftAxis3 = bpsChart.getAxisLeft();
        leftAxis3.removeAllLimitLines();
        leftAxis3.setAxisMaximum(100f);
        leftAxis3.setAxisMinimum(0f);
        leftAxis3.enableGridDashedLine(10f, 10f, 0f);
        leftAxis3.setDrawZeroLine(false);
        leftAxis3.setDrawLimitLinesBehindData(true);

        bpsChart.getAxisRight().setEnabled(false);
        bpsChart.getXAxis().setDrawGridLines(false);

        packetLossChart.setDrawGridBackground(false);
        packetLossChart.getDescription().setEnabled(false);
        packetLossChart.setTouchEnabled(true);
        packetLossChart.setDragEnabled(true);
        packetLossChart.setScaleEnabled(true);
        packetLossChart.setPinchZoom(true);
        packetLossChart.setMaxVisibleValueCount(30);

        XAxis xAxis4 = packetLossChart.getXAxis();
        xAxis4.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis4.enableGridDashedLine(10f, 10f, 0f);
        xAxis4.setGranularity(1f);
        xAxis4.setAxisMaximum(60f);

        YAxis leftAxis4 = packetLossChart.getAxisLeft();
        leftAxis4.removeAllLimitLines();
        leftAxis4.setAxisMaximum(100f);
        leftAxis4.setAxisMinimum(0f);
        leftAxis4.enableGridDashedLine(10f, 10f, 0f);
        leftAxis4.setDrawZeroLine(false);
        leftAxis4.setDrawLimitLinesBehindData(true);

        packetLossChart.getAxisRight().setEnabled(false);
        packetLossChart.getXAxis().setDrawGridLines(false);

        // Registering last means onEvent cannot run before every view field above has been
        // assigned; onDestroy unregisters to match.
        EventBus.getDefault().register(this);

        // Reconnect is turned on for the life of this screen and turned off again in onDestroy, in
        // each case only when pwService exists.
        if (App.getInstance().pwService != null)
            App.getInstance().pwService.setReconnectEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        if (App.getInstance().pwService != null)
            App.getInstance().pwService.setReconnectEnabled(false);
    }

    /**
     * Delivered on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallInfo callInfo) {
        Logger.log(TAG, "onEvent CallStats");
        // The graphs are revealed on any CallInfo event, before the id check, so an event for
        // another call also removes the progress bar.
        graphsWrapper.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        if (callInfo.getId() != callId) return;

        if (App.getInstance().pwService == null) return;
        // Reports are keyed by callInfo.getCallId(), while the filter above compares
        // callInfo.getId() with callId. A missing service or report leaves the charts unchanged.
        CallStatsReport r = App.getInstance().pwService.getEntryMap().get(callInfo.getCallId());
        if (r == null) return;
        codecText.setText(r.getTitle());
        // The bitrate chart is shown only when the report title contains the lowercase text
        // "opus".
        if (!r.getTitle().contains("opus")) {
            bitrateChart.setVisibility(View.GONE);
        } else {
            bitrateChart.setVisibility(View.VISIBLE);
        }
        // First time: replays the whole sample history. If the report has no samples yet,
        // sampleCount stays 0 and the next event tries the replay again.
        if (sampleCount == 0) {
            for (CallStatsReport.Sample s : r.getSamples()) {
                addEntries(s.getFirst(), s.getSecond(), s.getThird(), s.getFourth(), s.getFifth(), s.getSixth(), s.getSeventh());
            }
            sampleCount = r.getSamples().size();
        } else {
            // Later events plot only the last sample in the report, one point per chart per event,
            // however many samples were added since the previous event.
            CallStatsReport.Sample s = r.getSamples().get(r.getSamples().size() - 1);
            addEntries(s.getFirst(), s.getSecond(), s.getThird(), s.getFourth(), s.getFifth(), s.getSixth(), s.getSeventh());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow enabled in onCreate just closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
