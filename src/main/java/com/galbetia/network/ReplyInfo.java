/*
 * Holds one reply's id, text, author details and time. The constructor sets them and getters read
 * them, with no setters declared, though the fields are package-private.
 */
package com.galbetia.network;

public class ReplyInfo
{
    String Id;
    String Text;
    String NickName;
    String UserUrl;
    String UserId;
    String Time;

    public String getId() {
        return Id;
    }
    public String getText() {
        return Text;
    }
    public String getNickName() {
        return NickName;
    }
    public String getUserUrl() {
        return UserUrl;
    }
    public String getUserId() {
        return UserId;
    }
    public String getTime() {
        return Time;
    }
    /**
     * Argument order differs from field order: text comes fifth, after the three user values, so
     * callers must pass it there.
     */
    public ReplyInfo(String id, String nickName, String userUrl, String userId, String text, String time)
    {
        Id = id;
        NickName = nickName;
        UserUrl = userUrl;
        UserId = userId;
        Text = text;
        Time = time;
    }
}
