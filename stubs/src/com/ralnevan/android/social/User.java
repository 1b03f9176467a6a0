/*
 * Stand-in for the platform SDK's social user (no platform server can be had): the player that the
 * sign-in stand-in (JPLoginController) signed in.
 */
package com.ralnevan.android.social;

public class User {

	private final String id;
	private final String nickname;
	private final int grade;

	public User(String id, String nickname, int grade) {
		this.id = id;
		this.nickname = nickname;
		this.grade = grade;
	}

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public int getGrade() {
		return grade;
	}
}
