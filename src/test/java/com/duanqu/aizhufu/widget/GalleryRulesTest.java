/*
 * Checks how CustomImageGallery builds its two rows, stopLayout and moveLayout, from the ids given
 * to setData. It also checks that updateBitmap ignores ids beyond the count passed there.
 */
package com.duanqu.aizhufu.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.duanqu.aizhufu.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

    @Test
    public void bothRowsHaveOneSpacerEachSideAndIdsPastTheCountAreIgnored() {
        CustomImageGallery gallery = new CustomImageGallery(RuntimeEnvironment.getApplication());
        gallery.setWidth(320);
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        HashMap<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();
        for (int id = 1; id <= 3; id++) {
            icons.put(id, icon);
        }
        // Three ids, a count of 3, and an icon for every id.
        gallery.setData(new int[] { 1, 2, 3 }, 3, icons);
        // spacer, columns with a gap between each two, spacer
        ViewGroup still = (ViewGroup) ((ViewGroup) gallery.findViewById(R.id.stopLayout)).getChildAt(0);
        // The still row is 1 + 3 + 1 = 5 children. The moving row is a spacer, 3 columns with 2
        // gaps between them, and a spacer: 1 + 5 + 1 = 7.
        assertEquals(1 + 3 + 1, still.getChildCount());
        ViewGroup moving = (ViewGroup) ((ViewGroup) gallery.findViewById(R.id.moveLayout)).getChildAt(0);
        assertEquals(1 + 5 + 1, moving.getChildCount());

        // With count 2, id 3 lies past the count. There is no assertion: the test passes if the
        // update for id 3 is ignored without an exception.
        gallery.setData(new int[] { 1, 2, 3 }, 2, icons);
        gallery.updateBitmap(icon, 3);
        gallery.updateBitmap(icon, 2);
    }
}
