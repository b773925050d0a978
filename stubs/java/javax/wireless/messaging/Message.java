/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves and MicroEmulator
 * lacks: the interface alone, so that the game compiles and runs. It is not part of the game's jar.
 */
package javax.wireless.messaging;

public interface Message
{
}
