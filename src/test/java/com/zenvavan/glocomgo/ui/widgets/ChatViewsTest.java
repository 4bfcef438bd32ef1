/*
 * Builds chat widgets outside any layout. CircleProgressBar gets an attribute set made by
 * Robolectric, and the test checks that each cpb_ attribute reaches its getter. It also checks
 * that loading a URI through GlideUtils.with gives the app's GlideRequestBuilder.
 */
package com.zenvavan.glocomgo.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import org.robolectric.RuntimeEnvironment;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.utils.GlideRequestBuilder;
import com.zenvavan.glocomgo.utils.GlideRequestManager;
import com.zenvavan.glocomgo.utils.GlideUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void progressBarReadsEachAttributeFromItsLayout() {
        // Values are given as strings, as in XML, and parsed by each attribute's format, so 42.5
        // stays fractional and the colour reads as ARGB 0xff00ff00.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cpb_progress, "42.5")
                .addAttribute(R.attr.cpb_max, "200")
                .addAttribute(R.attr.cpb_min, "10")
                .addAttribute(R.attr.cpb_color, "#ff00ff00")
                .build();

        CircleProgressBar bar = new CircleProgressBar(context, attrs);

        // A delta of 0 demands the exact float.
        assertEquals(42.5f, bar.getProgress(), 0f);
        assertEquals(200, bar.getMax());
        assertEquals(10, bar.getMin());
        assertEquals(0xff00ff00, bar.getColor());
    }

    @Test
    public void imagesLoadThroughTheAppsRequestManager() {
        GlideRequestManager manager = GlideUtils.with(context);

        // Only the type of the returned builder is checked; nothing is loaded.
        assertTrue(manager.load(Uri.parse("content://media/1")) instanceof GlideRequestBuilder);
    }
}
