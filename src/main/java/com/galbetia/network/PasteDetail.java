/*
 * Full detail of one paste, setting fields inherited from PasteInfo and adding a shared flag.
 * PMObject.CreateDetailPasteInfo fills it from JSON. GetBundle and the Bundle constructor copy all
 * thirteen values the constructor sets, under the same key names the JSON uses, so a detail can
 * pass through a Bundle and be restored.
 */
package com.galbetia.network;

import android.os.Bundle;

public class PasteDetail extends PasteInfo
{
  boolean IsShared;

  public boolean isShared()
  {
    return IsShared;
  }

  /**
   * The argument order differs from the assignment order: userId comes third, before targetId and
   * pasteId.
   */
  public PasteDetail(String nickName, String userUrl, String userId, String targetId, String pasteId,
      int contentType, String contentUrl, String desc, int replyNumber, int aweNumber, boolean isAwesome, boolean isShared,
      String time)
  {
    mNickname = nickName;
    mUserURL = userUrl;
    TargetId = targetId;
    PasteId = pasteId;
    mUserId = userId;
    ContentType = contentType;
    ContentUrl = contentUrl;
    Desc = desc;
    ReplyNumber = replyNumber;
    AweNumber = aweNumber;
    IsAwesome = isAwesome;
    IsShared = isShared;
    Time = time;
  }

  /**
   * A missing key leaves a string null, an int 0 and a boolean false.
   */
  public PasteDetail(Bundle bundle)
  {
    mNickname = bundle.getString("nickName");
    mUserURL = bundle.getString("userUrl");
    TargetId = bundle.getString("targetID");
    PasteId = bundle.getString("pasteID");
    mUserId = bundle.getString("userID");
    ContentType = bundle.getInt("type");
    ContentUrl = bundle.getString("url");
    Desc = bundle.getString("desc");
    ReplyNumber = bundle.getInt("replyNum");
    AweNumber = bundle.getInt("awesome");
    IsAwesome = bundle.getBoolean("isAwesome");
    IsShared = bundle.getBoolean("isShared");
    Time = bundle.getString("time");
  }

  public Bundle GetBundle()
  {
    Bundle bundle = new Bundle();
    bundle.putString("nickName", mNickname);
    bundle.putString("userUrl", mUserURL);
    bundle.putString("targetID", TargetId);
    bundle.putString("pasteID", PasteId);
    bundle.putString("userID", mUserId);
    bundle.putInt("type", ContentType);
    bundle.putString("url", ContentUrl);
    bundle.putString("desc", Desc);
    bundle.putInt("replyNum", ReplyNumber);
    bundle.putInt("awesome", AweNumber);
    bundle.putBoolean("isAwesome", IsAwesome);
    bundle.putBoolean("isShared", IsShared);
    bundle.putString("time", Time);

    return bundle;
  }
}
