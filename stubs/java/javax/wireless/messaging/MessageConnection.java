/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves and MicroEmulator
 * lacks: the members the game calls. MicroEmulator opens no "sms://" connection, so every send
 * fails and the game's billing stays unpaid. It is not part of the game's jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
  String TEXT_MESSAGE = "text";

  Message newMessage(String type);

  void send(Message msg) throws IOException;
}
