package in.bravaro.exam;

public final class BackgroundLockPolicy {
    public static final long TIMEOUT_MS = 600_000L;

    private BackgroundLockPolicy() {
    }

    public static boolean shouldLock(long backgroundedAt, long now) {
        // A timestamp of zero means never backgrounded; the lock applies from exactly 600,000 ms.
        return backgroundedAt > 0 && now - backgroundedAt >= TIMEOUT_MS;
    }
}
