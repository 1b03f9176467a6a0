/*
 * Returns a username and password chosen by two static flags: with isHanoi off the base pair is
 * used. With it on, isPunch picks between the VN and VN_PUNCH pairs.
 */
package jp.obtarel.dot;

public class Credentials {
    static public Boolean isHanoi = false;
    static public Boolean isPunch = false;

    static public String getUsername() {
        if (!isHanoi) {
            return "USERNAME";
        } else if (isPunch) {
            return "USERNAME_VN_PUNCH";
        } else {
            return "USERNAME_VN";
        }
    }

    static public String getPassword() {
        if (!isHanoi) {
            return "PASSWORD";
        } else if (isPunch) {
            return "PASSWORD_VN_PUNCH";
        } else {
            return "PASSWORD_VN";
        }
    }
}
