// Stand-in for the frugal runtime's processor interface (outside code that no registry serves).
package com.calbetia.frugal.processor;

import com.calbetia.frugal.protocol.FProtocol;

import org.apache.thrift.TException;

public interface FProcessor {
    /** Reads one request (header block and message) from in and writes its reply to out. */
    void process(FProtocol in, FProtocol out) throws TException;
}
