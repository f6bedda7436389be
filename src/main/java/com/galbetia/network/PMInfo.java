/*
 * Holds a user's id, a URL and a nickname. PMObject fills the URL from "userUrl", "picture" or a
 * built icon address, depending on the response.
 */
package com.galbetia.network;

public class PMInfo
{
  String       mUserId;
  String       mUserURL;
  String       mNickname;

  public PMInfo(String userId, String userUrl, String nickName)
  {
    mUserId = userId;
    mUserURL = userUrl;
    mNickname = nickName;
  }

  /**
   * All three fields stay null.
   */
  public PMInfo()
  {
  }

  public String GetUserId()
  {
    return mUserId;
  }

  public String GetUserURL()
  {
    return mUserURL;
  }

  public String GetNickname()
  {
    return mNickname;
  }

}
