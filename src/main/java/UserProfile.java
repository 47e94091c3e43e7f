/**
 * A user whose kept data UserCache.resetRecord clears; null stands for whoever used the program
 * before.
 */
public final class UserProfile {
}
