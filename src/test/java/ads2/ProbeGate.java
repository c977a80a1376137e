package ads2;

/**
 * Keeps the connection-speed probe from starting in tests: it calls fixed outside addresses, which
 * tests must not reach. Marking a probe as in flight makes probe() return at once.
 */
public final class ProbeGate {
    private ProbeGate() { }

    public static void close() {
        ConnectionSpeedProbe.getProbeInFlight().set(true);
    }
}
