/*
 * Bundle for one notification entry: an id, type and conversationType codes, a title, a timestamp,
 * and references to a Message, a Channel, a ChannelConversation and a ChannelConversationUser.
 * Each field is set through its own setter. The class has no getters and no equals override, so
 * instances compare by reference.
 */
package io.garronex.model;

public class NotificationItem {

    private long id;
    private int type;
    private int conversationType;
    private String title;
    private long timeStamp;
    private Message message;
    private Channel channel;
    private ChannelConversation channelConversation;
    private ChannelConversationUser channelConversationUser;

    public void setId(long id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setChannelConversation(ChannelConversation channelConversation) {
        this.channelConversation = channelConversation;
    }

    public void setChannelConversationUser(ChannelConversationUser channelConversationUser) {
        this.channelConversationUser = channelConversationUser;
    }
}
