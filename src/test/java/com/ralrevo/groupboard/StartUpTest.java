/*
 * Launches the app without joining a board and checks its five tabs: the labels in order, the
 * Admin tab hidden, every tab's view shown in turn, a laid-out whiteboard and a drawing-tools
 * panel that opens.
 */
package com.ralrevo.groupboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

// The app starts with its tabs and every tab's view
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
			assertTrue(tab(gb, i).isShown());
		tab(gb, 0);
		assertFalse(gb.connected || gb.connecting);
		// A width above zero shows the layout has run.
		assertTrue(wb(gb).getWidth() > 0);
		// the drawing-options button at the bottom left opens the panel
		DrawingToolsView p = panel(gb);
		assertNotNull(p.getParent());
		assertTrue(p.isShown());
	}
}
