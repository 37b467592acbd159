/*
 * Fixed set of message kinds as plain enum constants, covering signals such as subscribe, ping and
 * pong, status, restart and stop.
 */
package com.calbetia.graph.messages;

public enum MessageEnum {
    SUBSCRIBE,
    UNSUBSCRIBE,
    PAUSERESUME,
    RESTART,
    RESTARTING,
    PULSE,
    STOP,
    PING,
    PONG,
    STATUS,
    OUTOFSTATE,
    SYNC_ACCOUNT,
    RECONNECT,
    CHECKSTATE,
    GET_ACCOUNTS,
    SEND_ACCOUNT_GRAPH_SNAPSHOT,
    DEBUG,
    CLEAR,
	REPORT_TO_MONITOR
}
