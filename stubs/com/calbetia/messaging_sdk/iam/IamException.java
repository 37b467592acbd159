// Stand-in for the messaging SDK's identity error (outside code that no registry serves).
package com.calbetia.messaging_sdk.iam;

public class IamException extends Exception {
    public IamException(String message) {
        super(message);
    }
}
