package com.ralrevo.groupboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

// Job 1: the app starts with its tabs and every tab's view
public class StartUpTest extends AppTest
{
	@Test
	public void starts_with_tabs_and_not_connected_whiteboard()
	{
		Groupboard gb = launch();
		assertEquals(5, gb.tabs.getTabCount());
		String[] labels = {"Whiteboard", "Connect", "Chat", "Options", "Admin"};
		for (int i = 0; i < 5; i++)
			assertEquals(labels[i], ((TextView) gb.tabs.getChildTabViewAt(i)).getText().toString());
		assertEquals(View.GONE, gb.tabs.getChildTabViewAt(4).getVisibility());
		for (int i = 0; i < 5; i++)
		{
			gb.set_view(i);
			idle();
			assertTrue(gb.viewFactory.getTabView(i).isShown());
		}
		gb.set_view(0);
		idle();
		WhiteboardView wb = gb.viewFactory.getWhiteboardView();
		assertFalse(gb.connected || gb.connecting);
		assertTrue(wb.getWidth() > 0);
		// the drawing-options button at the bottom left opens the panel
		touch(wb, android.view.MotionEvent.ACTION_DOWN, 10, wb.getHeight() - 10);
		idle();
		assertNotNull(gb.viewFactory.getDrawingToolsView().getParent());
		assertTrue(gb.viewFactory.getDrawingToolsView().isShown());
	}
}
