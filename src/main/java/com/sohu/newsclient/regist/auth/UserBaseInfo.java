/*
 * Holds the account fields a sign-in returns and flattens them into an Android Parcel as five
 * strings, so the object can be passed in an Intent or Bundle.
 */
package com.sohu.newsclient.regist.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account the news server returns after a third-party sign-in.
 */
public class UserBaseInfo implements Parcelable {

	public static final Parcelable.Creator CREATOR = new UserInfoCreator();

	public String nick;
	public String headUrl;
	public String userId;
	public String pid;
	public String token;

	public UserBaseInfo() {
	}

	/**
	 * Reads the strings in the order writeToParcel writes them; reordering either side would shift
	 * values into the wrong fields.
	 */
	UserBaseInfo(Parcel source) {
		nick = source.readString();
		headUrl = source.readString();
		userId = source.readString();
		pid = source.readString();
		token = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nick);
		dest.writeString(headUrl);
		dest.writeString(userId);
		dest.writeString(pid);
		dest.writeString(token);
	}
}
