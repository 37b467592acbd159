// Stand-in for the frugal runtime's processor factory (outside code that no registry serves).
package com.calbetia.frugal.processor;

import org.apache.thrift.transport.TTransport;

public class FProcessorFactory {
    private final FProcessor processor;

    public FProcessorFactory(FProcessor processor) {
        this.processor = processor;
    }

    public FProcessor getProcessor(TTransport transport) {
        return processor;
    }
}
