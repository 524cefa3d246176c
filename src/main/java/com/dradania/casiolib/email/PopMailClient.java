package com.dradania.casiolib.email;

import android.content.Context;

import java.util.Date;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

/**
 * Checks a POP3 account for new mail. POP3 keeps no read flags and no arrival time, so every
 * message in the maildrop may be new and its date is the one it was sent with.
 */
public class PopMailClient extends MailClientBase {

    public PopMailClient(Context aContext) {
        super(aContext);
    }

    @Override
    protected String getProtocol(boolean aSsl) {
        return aSsl ? "pop3s" : "pop3";
    }

    @Override
    protected Message[] getCandidateMessages(Folder aInbox) throws MessagingException {
        return aInbox.getMessages();
    }

    @Override
    protected Date getDate(Message aMessage) throws MessagingException {
        return aMessage.getSentDate();
    }
}
