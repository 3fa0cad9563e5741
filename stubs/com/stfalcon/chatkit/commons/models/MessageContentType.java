/* Stand-in for ChatKit (com.stfalcon.chatkit, not served here): marks a message that may carry a custom
   content type, drawn by the holder registered with MessageHolders.registerContentType. */
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
}
