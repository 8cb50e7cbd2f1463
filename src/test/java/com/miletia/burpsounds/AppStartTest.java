/*
 * Starts the app under Robolectric through Host and checks the first screen. It expects the
 * toolbar, player bar and ad views to exist, the list to show three sounds, and the bar to read
 * "No track". It also expects the playlist file to have been written to app storage by then.
 */
package com.miletia.burpsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the launcher activity that the manifest names, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void opensTheSoundList() {
        Host host = new Host();
        Audio525753 activity = host.start().get();

        // Only the presence of these views is checked, not their visibility.
        for (int id : new int[]{R.id.toolbar, R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.seekbar,
                R.id.time_current, R.id.time_total, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.contentAdLayout}) {
            assertNotNull(activity.findViewById(id));
        }

        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(activity.getFileStreamPath("Audio525753_playlist.json").exists());
    }
}
