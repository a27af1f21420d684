package com.ralrevo.groupboard;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

/**
 * Makes each of the activity's views once and hands back the same one; the Save screen is made
 * anew each time, as it fills itself from the settings.
 */
class ViewFactory
{
	private final Groupboard gb;
	private final HashMap<Class<?>, View> views = new HashMap<Class<?>, View>();

	ViewFactory(Groupboard gb)
	{
		this.gb = gb;
	}

	private <T extends View> T make(Class<T> c)
	{
		View v = views.get(c);
		if (v == null)
		{
			try
			{
				v = c.getConstructor(Context.class).newInstance(gb);
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
			views.put(c, v);
		}
		return c.cast(v);
	}

	WhiteboardView getWhiteboardView() { return make(WhiteboardView.class); }
	ConnectView getConnectView() { return make(ConnectView.class); }
	ChatView getChatView() { return make(ChatView.class); }
	OptionsView getOptionsView() { return make(OptionsView.class); }
	AdminView getAdminView() { return make(AdminView.class); }
	DrawingToolsView getDrawingToolsView() { return make(DrawingToolsView.class); }
	EditBanlistView getEditBanlistView() { return make(EditBanlistView.class); }
	EditBoardInfoView getEditBoardInfoView() { return make(EditBoardInfoView.class); }
	FindView getFindView() { return make(FindView.class); }
	LoadView getLoadView() { return make(LoadView.class); }
	SaveView getSaveView() { return new SaveView(gb); }

	// The view of tab n: Whiteboard, Connect, Chat, Options, Admin
	View getTabView(int n)
	{
		switch (n)
		{
		case 1:
			return getConnectView();
		case 2:
			return getChatView();
		case 3:
			return getOptionsView();
		case 4:
			return getAdminView();
		default:
			return getWhiteboardView();
		}
	}
}
