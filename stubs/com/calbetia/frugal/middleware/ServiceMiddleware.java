// Stand-in for the frugal runtime's middleware type (outside code that no registry serves); the
// graph server hands on none.
package com.calbetia.frugal.middleware;

public interface ServiceMiddleware {
}
