/*
 * Each count is a boxed Long, so a figure that is absent stays null instead of reading as zero.
 */
package com.wellaren.data.forum;

/**
 * A forum's statistics; a figure the server did not give is null.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
