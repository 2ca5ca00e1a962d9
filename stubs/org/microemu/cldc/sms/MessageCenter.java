/*
 * Stand-in for the messaging device (see javax.wireless.messaging): a message connection that
 * records each message it sends, and the messages it makes.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;
import javax.wireless.messaging.TextMessage;

/**
 * Opening a name gives a fresh connection whose new messages carry that name as their address, and
 * send appends each message to the shared sent list and prints it rather than transmitting it as a
 * WMA connection does.
 */
public class MessageCenter implements org.microemu.cldc.ClosedConnection, MessageConnection {
    /** Every message sent, in order. */
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        MessageCenter connection = new MessageCenter();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        SentMessage message = new SentMessage(MULTIPART_MESSAGE.equals(type));
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (message.getAddress() == null)
            throw new IOException("no address");
        sent.addElement(message);
        System.out.println("sent " + message.getAddress() + ": " + message);
    }

    public void close() {
    }

    /** A text or multipart message. */
    static class SentMessage implements TextMessage, MultipartMessage {
        private final boolean multipart;
        private String address;
        private String text;
        private String subject;
        private final Vector parts = new Vector();

        SentMessage(boolean multipart) {
            this.multipart = multipart;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getSubject() {
            return subject;
        }

        public void addMessagePart(MessagePart part) throws SizeExceededException {
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] result = new MessagePart[parts.size()];
            parts.copyInto(result);
            return result;
        }

        /**
         * Ignores the id, unlike WMA, which stores it.
         */
        public void setStartContentId(String contentId) {
        }

        public String toString() {
            return multipart ? subject + " (" + parts.size() + " parts)" : text;
        }
    }
}
