/*
 * Builds a bare activity only to reach the app's versionName, which VersionParser splits into its
 * first three dotted segments and a date part. getCompareTheSame is true when the server's version
 * is not newer than the local one. It pads missing or empty segments with 0 and then compares
 * segment by segment as integers, so any single higher server segment means an update.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash's update gate: FlashPictureActivity asks for an update when getCompareTheSame is false. */
@RunWith(RobolectricTestRunner.class)
public class VersionParserTest {

    @Test
    public void localVersionFromTheManifestIsComparedOnThreePaddedSegments() {
        // A plain Activity is enough here, because it only serves as the context from which the
        // version is read.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // the manifest's versionName is "1.0.0.20261215"
        String local = VersionParser.getVersionCode(activity);
        assertEquals("1.0.0", local);
        assertEquals("20261215", VersionParser.getVersionDate(activity));

        // same or older server version: no update
        assertTrue(VersionParser.getCompareTheSame(local, "1.0.0"));
        assertTrue(VersionParser.getCompareTheSame(local, "0.9.9"));
        // short versions are padded with ".0" segments, a trailing dot included
        assertTrue(VersionParser.getCompareTheSame(local, "1"));
        assertTrue(VersionParser.getCompareTheSame(local, "1.0."));
        // newer on any segment: update
        assertFalse(VersionParser.getCompareTheSame(local, "1.0.1"));
        assertFalse(VersionParser.getCompareTheSame(local, "1.1"));
        assertFalse(VersionParser.getCompareTheSame(local, "2."));
        // segments compare as numbers, not as text
        assertTrue(VersionParser.getCompareTheSame("1.10.0", "1.9.0"));
    }
}
