/*
 * Lease of a duration anchored to a clock snapshot. remainingDuration reports how much is left at
 * a later snapshot, and drops to zero whenever the readings cannot be compared. Equality and
 * hashing cover the anchor and the duration.
 */
package app.auth;

import util.Equality;

/**
 * 剩余时长由单调时钟 elapsed 单调减少。
 */
public final class OfflineMembershipLease {
    public final MembershipClock anchor;
    public final double duration;

    public OfflineMembershipLease(MembershipClock anchor, double duration) {
        this.anchor = anchor;
        this.duration = duration;
    }

    public double remainingDuration(MembershipClock now) {
      // An empty or different boot id means the elapsed readings cannot be compared, so nothing
      // remains.
      if (this.anchor.boot.length() == 0 || !now.boot.equals(this.anchor.boot)) {
            return 0.0;
        }
        double elapsedChange = now.elapsed - this.anchor.elapsed;
        // The negated <= MAX_VALUE test rejects NaN and infinity; a negative change means elapsed
        // went backwards.
        if (!(Math.abs(elapsedChange) <= Double.MAX_VALUE) || elapsedChange < 0.0) {
            return 0.0;
        }
        // duration must be finite and lie in (0, 86400].
        if (!(Math.abs(this.duration) <= Double.MAX_VALUE) || this.duration <= 0.0 || this.duration > 86400.0) {
            return 0.0;
        }
        if (!(Math.abs(now.wall) <= Double.MAX_VALUE) || !(Math.abs(this.anchor.wall) <= Double.MAX_VALUE)) {
            return 0.0;
        }
        // Wall and elapsed must advance together within 5.0. Example: elapsed grows by 100 while
        // wall grows by 200, a gap of 100, so the lease yields 0.
        if (Math.abs((now.wall - this.anchor.wall) - elapsedChange) > 5.0) {
            return 0.0;
        }
        // Example: duration 3600 and elapsedChange 600 leave 3000.
        double remaining = this.duration - elapsedChange;
        if (remaining < 0.0) {
            return 0.0;
        }
        return remaining > 86400.0 ? 86400.0 : remaining;
    }

    @Override
    public String toString() {
        return "OfflineMembershipLease(anchor=" + this.anchor + ", duration=" + this.duration + ")";
    }

    @Override
    public int hashCode() {
        int result = this.anchor.hashCode();
        result = result * 31 + Double.hashCode(this.duration);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OfflineMembershipLease)) {
            return false;
        }
        OfflineMembershipLease otherLease = (OfflineMembershipLease) other;
      if (!Equality.areEqual(this.anchor, otherLease.anchor)) {
            return false;
        }
      if (Double.compare(this.duration, otherLease.duration) != 0) {
            return false;
        }
        return true;
    }
}
