/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves and MicroEmulator
 * lacks: the members the game calls. It is not part of the game's jar.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
  void setPayloadText(String text);
}
