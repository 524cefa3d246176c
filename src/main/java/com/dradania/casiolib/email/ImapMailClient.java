package com.dradania.casiolib.email;

import android.content.Context;

import java.util.Date;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.search.FlagTerm;

/**
 * Checks an IMAP account for new mail: the unread messages of the inbox, dated by their arrival
 * at the server.
 */
public class ImapMailClient extends MailClientBase {

    public ImapMailClient(Context aContext) {
        super(aContext);
    }

    @Override
    protected String getProtocol(boolean aSsl) {
        return aSsl ? "imaps" : "imap";
    }

    @Override
    protected Message[] getCandidateMessages(Folder aInbox) throws MessagingException {
        return aInbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
    }

    @Override
    protected Date getDate(Message aMessage) throws MessagingException {
        return aMessage.getReceivedDate();
    }
}
