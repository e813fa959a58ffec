/*
 * Unchecked argument error for challenges that adds nothing to IllegalArgumentException.
 */
package app.auth;

public final class ChallengeException extends IllegalArgumentException {
}
