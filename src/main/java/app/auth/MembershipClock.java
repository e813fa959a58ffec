/*
 * Immutable snapshot of a monotonic elapsed reading, a wall-clock reading and a boot identifier
 * string. OfflineMembershipLease compares two snapshots to measure how much time has passed.
 * Equality and hashing cover all three fields.
 */
package app.auth;

/**
 * 单调时钟、墙钟与启动标识组成的时钟快照。
 */
public final class MembershipClock {

    public final double elapsed;

    public final double wall;
    public final String boot;

    public MembershipClock(double elapsed, double wall, String boot) {
        this.elapsed = elapsed;
        this.wall = wall;
        this.boot = boot;
    }

    @Override
    public String toString() {
        return "MembershipClock(elapsed=" + this.elapsed + ", wall=" + this.wall + ", boot=" + this.boot + ")";
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(this.elapsed);
        result = result * 31 + Double.hashCode(this.wall);
        // boot must not be null, or hashCode and equals throw NullPointerException.
        result = result * 31 + this.boot.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MembershipClock)) {
            return false;
        }
        MembershipClock otherClock = (MembershipClock) other;
      // Double.compare is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0, which
      // keeps equals consistent with Double.hashCode.
      if (Double.compare(this.elapsed, otherClock.elapsed) != 0) {
            return false;
        }
      if (Double.compare(this.wall, otherClock.wall) != 0) {
            return false;
        }
        return this.boot.equals(otherClock.boot);
    }
}
