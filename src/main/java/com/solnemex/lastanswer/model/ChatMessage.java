/*
 * Holds one chat message as public fields. The empty constructor lets instances be created blank
 * and filled field by field, while the full constructor sets all nine fields.
 */
package com.solnemex.lastanswer.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChatMessage {

    /**
     * The capitalized name differs from the other fields and is kept as-is.
     */
    public boolean FromMobile;
    public String chatid;
    public String customer_mobile;
    public String message;

    public String support_email;
    /**
     * Boxed Long, so it stays null on instances made with the empty constructor.
     */
    public Long time;
    public boolean hasMedia;
    public boolean isChatClosed;
    public boolean isVideo;

    public ChatMessage() {

    }

    /**
     * The Nullable and NotNull markers are hints for tools only; nothing here checks the values at
     * runtime.
     */
    public ChatMessage(boolean fromMobile, @Nullable String chatid, @Nullable String customer_mobile, @NotNull String message, @NotNull String support_email, @NotNull Long time, boolean hasMedia, boolean isChatClosed, boolean isVideo) {
        FromMobile = fromMobile;
        this.chatid = chatid;
        this.customer_mobile = customer_mobile;
        this.message = message;
        this.support_email = support_email;
        this.time = time;
        this.hasMedia = hasMedia;
        this.isChatClosed = isChatClosed;
        this.isVideo = isVideo;
    }
}
