/*
 * ApiCompat's accessibility wrappers: a selected row or column is announced as selected, not as
 * a heading.
 */
package com.syviria.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {
    @Test
    public void selectedRowAndColumnAreSelectedNotHeadings() {
        for (CollectionItemInfo info : new CollectionItemInfo[] {
                ApiCompat.createCollectionItemInfoRow(2, true),
                ApiCompat.createCollectionItemInfoColumn(3, true)}) {
            assertTrue(info.isSelected());
            assertFalse(info.isHeading());
        }
    }
}
