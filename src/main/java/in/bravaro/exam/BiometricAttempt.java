package in.bravaro.exam;

final class BiometricAttempt {
    private int generation;
    private boolean running;

    int begin() {
        // Each begin() bumps the generation, so results from an earlier or cancelled attempt no
        // longer match.
        running = true; return ++generation;
    }

    boolean accepts(int attempt, boolean foreground, boolean gateShown) {
        return attempt == generation && running && foreground && gateShown;
    }

    boolean finish(int attempt) {
        // A stale attempt cannot stop the current one.
        if (attempt != generation) return false;
        running = false; return true;
    }

    void cancel() { generation++; running = false; }
    boolean isRunning() { return running; }
}
