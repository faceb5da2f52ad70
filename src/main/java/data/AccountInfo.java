/*
 * Plain mutable holder for one account's server, username and password.
 */
package data;

public class AccountInfo {
	public String server;
	public String username;
	public String password;
}
