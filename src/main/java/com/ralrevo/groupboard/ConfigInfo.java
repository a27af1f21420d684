/*
 * Bundles whether the board is already connected, whether it is free, and which tab is current.
 */
package com.ralrevo.groupboard;

class	ConfigInfo {
	public boolean already_connected;
	public boolean is_free_board;
	public int current_tab;

	public ConfigInfo(boolean connected, int curr, boolean free) {
		already_connected = connected;
		current_tab = curr;
		is_free_board = free;
	}
}
