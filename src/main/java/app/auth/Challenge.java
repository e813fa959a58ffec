/*
 * Holds one challenge's data in final fields: nonce, subject, user id, a floating-point start
 * time, a long elapsed value, a generation counter and a clock. It defines value equality over all
 * seven fields. Only the constructor sets them, and the getters and toString just read them back.
 */
package app.auth;

import util.Equality;

public final class Challenge {
    public final String nonce;
    public final String subject;
    public final String userId;
    public final double begunAt;
    public final long elapsedAt;
    public final long generation;
    public final MembershipClock clock;

    public Challenge(String nonce, String subject, String userId,
                     double begunAt, long elapsedAt, long generation,
                     MembershipClock clock) {
        this.nonce = nonce;
        // Of the seven constructor arguments, only subject is checked for null. hashCode depends
        // on this because it calls subject.hashCode() directly, while userId may be null and is
        // hashed as 0.
        if (subject == null) throw new NullPointerException();
        this.subject = subject;
        this.userId = userId;
        this.begunAt = begunAt;
        this.elapsedAt = elapsedAt;
        this.generation = generation;
        this.clock = clock;
    }

    public final double getBegunAt() { return begunAt; }
    public final MembershipClock getClock() { return clock; }
    public final long getElapsedAt() { return elapsedAt; }
    public final String getSubject() { return subject; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Challenge)) return false;
        Challenge c = (Challenge) o;
        // Comparing begunAt with Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0.
        // This agrees with Double.hashCode in hashCode, so equal objects get equal hashes.
        return nonce.equals(c.nonce) &&
               Equality.areEqual(this.subject, c.subject) &&
               Equality.areEqual(this.userId, c.userId) &&
               Double.compare(begunAt, c.begunAt) == 0 &&
               elapsedAt == c.elapsedAt &&
               generation == c.generation &&
               clock.equals(c.clock);
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order equals checks them, multiplying by 31 at each step.
        // Int overflow wraps around without error.
        int h = nonce.hashCode();
        h = h * 31 + subject.hashCode();
        h = h * 31 + (userId == null ? 0 : userId.hashCode());
        h = h * 31 + Double.hashCode(begunAt);
        h = h * 31 + Long.hashCode(elapsedAt);
        h = h * 31 + Long.hashCode(generation);
        h = h * 31 + clock.hashCode();
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Challenge(nonce=").append(nonce);
        sb.append(", subject=").append(subject);
        sb.append(", userId=").append(userId);
        sb.append(", begunAt=").append(begunAt);
        sb.append(", elapsedAt=").append(elapsedAt);
        sb.append(", generation=").append(generation);
        sb.append(", clock=").append(clock);
        sb.append(")");
        return sb.toString();
    }
}
