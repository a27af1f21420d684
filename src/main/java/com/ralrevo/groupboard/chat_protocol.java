/*
 * Chat packet codes kept as static constants, bounded by MIN_PACKET 70 and MAX_PACKET 74.
 */
package com.ralrevo.groupboard;

class chat_protocol
{
    static final int
        CHANGE_NAME = 70,
        CHAT_TO_ALL = 71,
        CHAT_TO_USER = 72,
        BAN_CLIENT = 73,
        BAN_CLIENT_REASON = 74,
        MESSAGE = 74,
        MIN_PACKET = 70,
        MAX_PACKET = 74;
}
