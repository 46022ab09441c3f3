/*
 * Stand-in for the UserVoice feedback SDK's NewConfigInterface (the app's fork of the SDK is
 * not served by any registry): what the app tells the feedback screen, its topic, forum and
 * colour.
 */
package com.uservoice.uservoicesdk;

public interface NewConfigInterface {
    int getTopicID();

    int getForumID();

    int getPrimaryColor();
}
