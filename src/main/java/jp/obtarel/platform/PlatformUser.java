package jp.obtarel.platform;

import com.ralnevan.android.social.User;

/**
 * The signed-in platform user: id, nickname and grade, read from the SDK's User.
 */
public class PlatformUser {
	private final User mUser;

	public PlatformUser(User user) {
		mUser = user;
	}

	public String getId() {
		return mUser.getId();
	}

	public String getNickname() {
		return mUser.getNickname();
	}

	public int getGrade() {
		return mUser.getGrade();
	}
}
