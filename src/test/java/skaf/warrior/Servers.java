package skaf.warrior;

/**
 * Starts the servers of stubs/servers.sh (prosody and the RPC stand-in) once per test JVM and stops
 * them when the JVM ends.
 */
final class Servers {

    static synchronized void start() throws Exception {
        if (System.getProperty("warrior.servers.started") != null) return;
        run("start");
        System.setProperty("warrior.servers.started", "true");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try { Servers.run("stop"); } catch (Exception ignored) {}
            }
        });
    }

    private static void run(String command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/servers.sh", command).inheritIO();
        builder.environment().put("WARRIOR_HOST", System.getProperty("warrior.xmpp.host"));
        Process p = builder.start();
        if (p.waitFor() != 0) throw new IllegalStateException("stubs/servers.sh " + command + " failed");
    }
}
