package com.privenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privenia.host.Device;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmotionCopyTest {
    private final Device device = new Device();
    private WeChartActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = ChatTest.start(device);
    }

    private void pick(ViewPager pager, int gridId, int position) {
        GridView grid = pager.findViewById(gridId);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private int focusedDot(int dotId) {
        return shadowOf(((ImageView) activity.findViewById(dotId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emoticonsFromPagesOneAndThreeAreInsertedSentAndDrawn() {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        Device.touch(activity.findViewById(R.id.more_action));
        Device.settle(100);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_select).getVisibility());
        assertEquals(24, ((GridView) pager.findViewById(R.id.emoGrid)).getCount());
        pick(pager, R.id.emoGrid, 0);
        pager.setCurrentItem(2);
        Device.settle(100);
        assertEquals(R.drawable.page_focused, focusedDot(R.id.page2_select));
        assertEquals(R.drawable.page_unfocused, focusedDot(R.id.page0_select));
        pick(pager, R.id.emoGrid3, 5);
        EditText input = activity.findViewById(R.id.et_msgInfo);
        assertEquals(EmotionResources.texts1[0] + EmotionResources.texts3[5], input.getText().toString());
        assertEquals(2, ChatTest.images(input));

        List<View> shown = ChatTest.say(activity, input.getText().toString());
        assertEquals(2, ChatTest.images(shown.get(0).findViewById(R.id.tv_show_tomsg)));
        assertEquals(2, ChatTest.images(shown.get(1).findViewById(R.id.tv_show_comemsg)));

        Device.touch(activity.findViewById(R.id.more_action));
        assertEquals(View.GONE, pager.getVisibility());
    }

    @Test
    public void aLongPressOnABubbleCopiesItsText() {
        TextView reply = ChatTest.say(activity, "复制这句").get(1).findViewById(R.id.tv_show_comemsg);
        Device.longPress(reply);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(reply.getText().toString(), clipboard.getText().toString());
        assertFalse(popup.isShowing());
    }
}
