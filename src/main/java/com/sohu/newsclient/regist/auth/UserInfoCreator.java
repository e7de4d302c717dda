/*
 * A Parcelable creator for UserBaseInfo. The untyped createFromParcel and newArray delegate to
 * typed helpers that build one instance from a Parcel or an empty array of the given size.
 */
package com.sohu.newsclient.regist.auth;

import android.os.Parcel;
import android.os.Parcelable;

final class UserInfoCreator implements Parcelable.Creator {
	public UserBaseInfo createUserInfo(Parcel source) {
		return new UserBaseInfo(source);
	}

	public UserBaseInfo[] newUserInfoArray(int size) {
		return new UserBaseInfo[size];
	}

	@Override
	public Object[] newArray(int size) {
		return newUserInfoArray(size);
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return createUserInfo(source);
	}
}
