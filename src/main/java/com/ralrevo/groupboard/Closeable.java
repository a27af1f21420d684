package com.ralrevo.groupboard;

/*
 * views and dialogs which can be closed at any time should implement this interface.
 */

interface Closeable {
	/**
	 * Views and dialogs implement this so their owner can dismiss them from whatever state they
	 * are in.
	 */
	void			close();
}
