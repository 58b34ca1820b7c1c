/*
 * Declares an empty class with no fields, methods or behavior of its own.
 */
package io.garronex.receiver;

public class GCMMessageHandler {
}
