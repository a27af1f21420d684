/*
 * Holds one shape's id, item id, line count, colour and text with dx and dy offset arrays, stored
 * exactly as passed.
 */
package com.ralrevo.groupboard;

class	CompressedShape {
	int id, item_id, num_lines, col;
	int dx[], dy[];
	String text;

	CompressedShape(int _id, int _item_id, int _num_lines, int _dx[], int _dy[], int _col, String _text) {
		id = _id;
		item_id = _item_id;
		num_lines = _num_lines;
		dx = _dx;
		dy = _dy;
		col = _col;
		text = _text;
	}
}
