package com.ralrevo.groupboard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * The activity's handler on the main looper. While paused it keeps the messages it receives and
 * hands them to the activity, in order, on resume().
 */
class PausableHandler extends Handler
{
	private final Groupboard gb;
	private final ArrayList<Message> held = new ArrayList<Message>();
	private boolean paused = false;

	PausableHandler(Groupboard gb)
	{
		super(Looper.getMainLooper());
		this.gb = gb;
	}

	void pause()
	{
		paused = true;
	}

	// A held message may pause the handler again; the rest then stay held. Called off the main
	// looper, the work is done on it.
	void resume()
	{
		if (Looper.myLooper() != getLooper())
		{
			post(new Runnable() { public void run() { resume(); } });
			return;
		}
		paused = false;
		while (!paused && !held.isEmpty())
			gb.handle_message(held.remove(0));
	}

	boolean is_paused()
	{
		return paused;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (paused)
			held.add(Message.obtain(msg));		// the looper recycles msg after this returns
		else
			gb.handle_message(msg);
	}
}
