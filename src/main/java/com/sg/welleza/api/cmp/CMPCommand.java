package com.sg.welleza.api.cmp;

/**
 * One CMP exchange run on a connection for a user.
 */
public interface CMPCommand {

	void setConnection(CMPConnection conn);

	void setUserInfo(UserInfo userInfo);

	/**
	 * Both setters are expected to have been called first.
	 */
	void execute() throws CMPException;
}
