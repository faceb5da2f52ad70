/*
 * Plain data holder for the signed-in user's id and email.
 */
package model;

/**
 * The signed-in Feedly user's profile: the user ID that stream, tag and category ids are built
 * from, and the email shown as "logged in as".
 */
public class FeedlyProfile {
	public String id;
	public String email;
}
