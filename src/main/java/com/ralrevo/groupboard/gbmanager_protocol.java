/*
 * Two integer codes for a port number request and its reply.
 */
package com.ralrevo.groupboard;

class gbmanager_protocol
{
        static final int        GET_PORT_NUMBER = 8,
				REPLY_PORT_NUMBER = 39;
}
