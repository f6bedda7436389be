/*
 * Holds one paste entry's data and converts it to and from an Android Bundle so it can be passed
 * between components. The nickname, user URL and user id live in fields inherited from PMInfo, and
 * the rest are declared here. GetBundle and the Bundle constructor use the same thirteen string
 * keys, so a bundle written by one rebuilds the same field values in the other.
 */
package com.galbetia.network;

import android.os.Bundle;

public class PasteInfo extends PMInfo
{
    int Series;
    String TargetId;
    String PasteId;
    int ContentType;
    String ContentUrl;
    String Desc;
    int ReplyNumber;
    /**
     * AweNumber is a count, while IsAwesome is a separate flag, and each is filled from its own
     * argument or key.
     */
    int AweNumber;
    boolean IsAwesome;
    String Time;
    ///////////////////GETTER///////////////
    public int getSeries()
    {
        return Series;
    }
    public String getNickName()
    {
        return mNickname;
    }
    public String getUserUrl()
    {
        return mUserURL;
    }
    public String getUserId()
    {
        return mUserId;
    }
    public String getTargetId()
    {
        return TargetId;
    }
    public String getPasteId()
    {
        return PasteId;
    }
    public int getContentType()
    {
        return ContentType;
    }
    public String getContentUrl()
    {
        return ContentUrl;
    }
    public String getDesc()
    {
        return Desc;
    }
    public int getReplyNumber()
    {
        return ReplyNumber;
    }
    public int getAweNumber()
    {
        return AweNumber;
    }
    public boolean isAwesome()
    {
        return IsAwesome;
    }
    public String getTime()
    {
        return Time;
    }

    /**
     * Leaves the ints at 0, the strings null and the flag false until the fields are set directly.
     */
    public PasteInfo()
    {
    	
    }
    /**
     * Parameters are positional: userId comes between userUrl and targetId, and awesome sets the
     * count AweNumber, not the IsAwesome flag. Swapping two String or int arguments still compiles
     * but stores values in the wrong fields.
     */
    public PasteInfo(int series,
			String nickName,
			String userUrl,
			String userId,
			String targetId,
			String pasteId,
			int type,
			String url,
			String desc,
			int replyNum,
			int awesome,
			boolean isAwesome,
			String time)
    {
        Series = series;
        mNickname = nickName;
        mUserURL = userUrl;
        TargetId = targetId;
        PasteId = pasteId;
        mUserId = userId;
        ContentType = type;
        ContentUrl = url;
        Desc = desc;
        ReplyNumber = replyNum;
        AweNumber = awesome;
        IsAwesome = isAwesome;
        Time = time;
    }
    /**
     * Keys must match GetBundle exactly, including the case in "targetID". A missing key gives 0,
     * null or false from Bundle rather than an exception.
     */
    public PasteInfo(Bundle b)
    {
        Series = b.getInt("series");
        mNickname = b.getString("nickName");
        mUserURL = b.getString("userUrl");
        TargetId = b.getString("targetID");
        PasteId = b.getString("pasteID");
        mUserId = b.getString("userID");
        ContentType = b.getInt("type");
        ContentUrl = b.getString("url");
        Desc = b.getString("desc");
        ReplyNumber = b.getInt("replyNum");
        AweNumber = b.getInt("awesome");
        IsAwesome = b.getBoolean("isAwesome");
        Time = b.getString("time");
    }
    /**
     * Builds a new Bundle on each call, so later edits to the returned bundle do not change this
     * object.
     */
    public Bundle GetBundle()
    {
        Bundle b = new Bundle();
        b.putInt("series", Series);
        b.putString("nickName", mNickname);
        b.putString("userUrl", mUserURL);
        b.putString("targetID", TargetId);
        b.putString("pasteID", PasteId);
        b.putString("userID", mUserId);
        b.putInt("type", ContentType);
        b.putString("url", ContentUrl);
        b.putString("desc", Desc);
        b.putInt("replyNum", ReplyNumber);
        b.putInt("awesome", AweNumber);
        b.putBoolean("isAwesome", IsAwesome);
        b.putString("time", Time);
        return b;
    }
}
