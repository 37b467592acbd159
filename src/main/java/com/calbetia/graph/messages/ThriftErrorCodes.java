/*
 * Error codes whose ordinal serves as the numeric code, as ThriftGetCommitlog does with
 * HANDLER_ERROR.
 */
package com.calbetia.graph.messages;

public enum ThriftErrorCodes { 
    NOT_A_CODE,          // 0
    TIMEOUT,             // 1
    UNAUTHORIZED,        // 2
    BAD_REQUEST,         // 3
    UNAVAILABLE,         // 4
    DATABASE_ERROR,      // 5
    STRUCTURE_VIOLATION, // 6
    HANDLER_ERROR,       // 7
    WAIT,                // 8
    WARG                 // 9
}
