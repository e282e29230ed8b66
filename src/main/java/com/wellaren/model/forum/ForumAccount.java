/*
 * Holds the per-module state that AccountStore fills in: config from refreshModule and user from
 * refreshAccount. The feature checks read the config flags and answer false while config is null.
 * An account whose config was never fetched therefore shows every optional feature off.
 */
package com.wellaren.model.forum;

/**
 * One forum module as this app sees it: the forum's config (null until fetched) and the
 * signed-in user (null for a guest). The config flags are "1" for on.
 */
public final class ForumAccount {
    public final long moduleId;
    public Config config;
    public User user;

    public ForumAccount(final long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        // Comparing from the "1" side makes a null flag false without a null check. Any other
        // value, such as "" or "true", counts as off.
        return config != null && "1".equals(config.guestSearchEnabled);
    }

    public boolean isPeopleDisabled() {
        return config != null && "1".equals(config.peopleDisabled);
    }

    public boolean supportsMessages() {
        return config != null && "1".equals(config.messagesEnabled);
    }

    public boolean supportsConversations() {
        return config != null && "1".equals(config.conversationsEnabled);
    }

    public static final class Config {
        public String guestPeopleEnabled;
        public String signUpEnabled;
        public String guestSearchEnabled;
        public String peopleDisabled;
        public String messagesEnabled;
        public String conversationsEnabled;
    }

    public static final class User {
        public String userName;
        public String userId;
        public String avatarUrl;
    }
}
