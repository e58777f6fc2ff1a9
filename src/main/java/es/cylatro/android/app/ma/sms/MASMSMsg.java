package es.cylatro.android.app.ma.sms;

import java.util.Comparator;

/**
 * This class encapsulates a SMS (Short Message Service) message used in conversations.
 */
public class MASMSMsg {
    private String msgBody;
    private long msgTimestamp;
    private String convRecipient;
    /**
     * Contact ID of the conversation; zero until setContactID is called.
     */
    private long convContactID;
    /**
     * False until set, so a message is treated as incoming by default.
     */
    private boolean isOutgoingMsg;

    /**
     * Shared, stateless comparator; it reads only timestamps, so messages with equal timestamps
     * compare as 0 and keep no defined order among themselves.
     */
    public static Comparator<MASMSMsg> msgComparator = new Comparator<MASMSMsg>() {
        /**
         * Compare two objects. Orders the conversation messages so that the more recent ones come first.
         */
        @Override
        public int compare(MASMSMsg object1, MASMSMsg object2) {
            long timestamp1 = object1.getTimestamp();
            long timestamp2 = object2.getTimestamp();

            // Returns 1 when the first message is older, so sorting with this comparator puts the
            // newest timestamp first. Comparing with < and == rather than subtracting avoids the
            // int overflow a long difference cast to int could cause.
            return timestamp1 < timestamp2 ? 1 : timestamp1 == timestamp2 ? 0 : -1;
        }
    };

    /**
     * This method sets the body of this SMS message.
     * @param body The body of this message.
     */
    public void setBody(String body) {
        this.msgBody = body;
    }

    /**
     * This method returns the set message body.
     * @return The message body.
     */
    public String getBody() {
        return this.msgBody;
    }

    /**
     * This method sets the timestamp of this SMS message.
     * @param timestamp The timestamp of this message.
     */
    public void setTimestamp(long timestamp) {
        this.msgTimestamp = timestamp;
    }

    /**
     * This method returns the set message timestamp.
     * @return The message timestamp.
     */
    public long getTimestamp() {
        return this.msgTimestamp;
    }

    /**
     * This method returns the SMS conversation recipient phone.
     * @return The SMS conversation recipient phone.
     */
    public String getConvRecipient() {
        return this.convRecipient;
    }

    /**
     * This method sets the SMS conversation recipient phone.
     * @param recipient The SMS conversation recipient phone.
     */
    public void setConvRecipient(String recipient) {
        this.convRecipient = recipient;
    }

    /**
     * This method sets the SMS conversation contact ID.
     * @param contactID The SMS conversation contact ID.
     */
    public void setContactID(long contactID) {
        this.convContactID = contactID;
    }

    /**
     * This method returns the SMS conversation contact ID.
     * @return The SMS conversation contact ID.
     */
    public long getContactID() {
        return this.convContactID;
    }

    /**
     * This method returns whether the set message is an outgoing one.
     * @return {@code true} when the message is outgoing.
     */
    public boolean isOutgoingMsg() {
        return isOutgoingMsg;
    }

    /**
     * This method sets whether the set message is an outgoing one.
     * @param isOutgoingMsg {@code true} when the messages is outgoing.
     */
    public void setOutgoingMsg(boolean isOutgoingMsg) {
        this.isOutgoingMsg = isOutgoingMsg;
    }
}
