/*
 * Whiteboard packet codes, held as static int constants and not listed in numeric order. Every
 * code lies between MIN_PACKET and MAX_PACKET, so the two bounds can be used to range-check a
 * received code.
 */
package com.ralrevo.groupboard;

class whiteboard_protocol
{
	/**
	 * MIN_PACKET shares the value 1 with LINE, so the lowest valid code is LINE itself.
	 */
	static final int	MIN_PACKET = 1,
						LINE = 1,
						CIRCLE = 2,
						TEXT = 3,
						FREEHAND = 4,
				    	CLEAR = 5,
				    	NEWUSER = 6,
				    	DELUSER = 7,
				    	UPLOAD_PIC = 8,
						DOWNLOAD_PIC = 9,
						BACKGROUND_PIC = 10,
				    	RECTANGLE = 11,
						FILLED_CIRCLE = 12,
						FILLED_RECTANGLE = 13,
						SPRAYCAN = 14,
						SET_BOARD = 15,
						ENTER_BOARD = 16,
						ERROR = 17,
						TOO_MANY_USERS = 18,
						WRONG_PASSWORD = 19,
						SHOW_ADVERT = 20,
						GET_BAN_LIST = 21,
						REPLY_BAN_LIST = 22,
						SET_BAN_LIST = 23,
						GET_GALLERY_INDEX = 24,
						REPLY_GALLERY_INDEX = 25,
						GET_BACKGROUND_INDEX = 26,
						REPLY_BACKGROUND_INDEX = 27,
						DELETE_GALLERY_PIC = 28,
						DELETE_BACKGROUND_PIC = 29,
						IS_ADMIN = 30,
						DISABLE_CLEAR = 31,
						ENABLE_CLEAR = 32,
						UPLOAD_BACKGROUND_PIC = 33,
						UPLOAD_BACKGROUND_OKAY = 34,
						GET_BOARD_INFO = 35,
						REPLY_BOARD_INFO = 36,
						SET_BOARD_INFO = 37,
						DISABLE_DRAW = 38,
						ENABLE_DRAW = 39,
						COMPRESSED_LINES = 40,
						INSERT_PANEL = 42,
						DISABLE_LOAD = 43,
						ENABLE_LOAD = 44, 
						DELETE_ITEM = 45,
						MOVE_ITEM = 46,
						REMOVED_ITEM = 47,
						REMOVED_COMPRESSED_LINES = 48,
						POINTER = 49,
						USER_PW_LOGIN = 54,
						CHECK_DOC_HOST = 51,
						REMOVED_LINE = 52,
						PAN = 53,
						IMAGE = 55,
						SOLID_POLYGON = 68,
						POLYGON = 67,
						HIGHLIGHTER = 63,
						FILL = 64,
						HATCHED_POLYGON = 69,
						SET_PANEL = 65,
						CLEAR_PANEL = 66;
	
	
	/**
	 * MAX_PACKET equals the largest code declared above, HATCHED_POLYGON at 69.
	 */
	static final int	MAX_PACKET = 69,
				MAX_COMPRESSED_DATA = 4;
}
