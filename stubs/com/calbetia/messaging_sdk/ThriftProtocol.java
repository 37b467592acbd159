// Stand-in for the messaging SDK's protocol choice (outside code that no registry serves).
package com.calbetia.messaging_sdk;

public enum ThriftProtocol { BINARY, COMPACT }
