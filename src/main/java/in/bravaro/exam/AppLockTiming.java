package in.bravaro.exam;

public final class AppLockTiming {
    private AppLockTiming() {}
    public static boolean shouldLock(long lastActive, long now, int minutes) {
        return lastActive > 0 && now - lastActive >= normalize(minutes) * 60_000L;
    }
    /**
     * Only 20 is kept; every other value, including 0 or 30, becomes 10.
     */
    public static int normalize(int minutes) { return minutes == 20 ? 20 : 10; }
}
