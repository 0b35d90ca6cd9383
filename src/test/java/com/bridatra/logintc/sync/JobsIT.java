/*
 * Runs the built jar as a child process for each command-line mode and checks its exit code and
 * output text. Before any test, startServers makes a self-signed keystore and an LDIF with extra
 * users, then starts three in-memory LDAP servers, three admin API servers and tinyproxy, waiting
 * until each one accepts connections. All tests share one temp folder, used as the jar's working
 * directory, so config files, key.bin and the server logs carry over between tests. exec sends
 * every run's output to the same two files, so runs must not overlap. sync ties a run to its job
 * by reading the job id from the output and filtering the API server log.
 */
package com.bridatra.logintc.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the built jar, run as a user runs it, against the LDAP server that unboundid-ldapsdk
 * ships, the admin API stand-in in stubs/ and tinyproxy, all started as the README starts them.
 */
class JobsIT {

    /**
     * Uses the running JVM's java for every child process, so they all run on the same Java as the
     * tests.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Made absolute because the jar runs with the temp folder as its working directory.
     */
    private static final String JAR = new File("target/logintc-sync.jar").getAbsolutePath();
    private static final String KEY = "test-api-key";
    /**
     * The %s is filled with the temp folder; server.p12 is the keystore startServers creates, so
     * the jar trusts the servers' self-signed certificate.
     */
    private static final String TRUST = "-Djavax.net.ssl.trustStore=%s/server.p12";

    /**
     * Static, so one folder serves the whole class and files written by one test remain for the
     * tests after it.
     */
    @TempDir
    static Path dir;
    /**
     * Every server process started, kept so stopServers can destroy them all.
     */
    private static final List<Process> servers = new ArrayList<>();
    /**
     * Output of the plain-HTTP API server on port 18080, which sync reads to find the lines of its
     * job.
     */
    private static File apiLog = null;

    /** A finished run of the jar. */
    private static class Run {
        /**
         * Exit code of the run.
         */
        int code;
        /**
         * Everything the run wrote to standard output.
         */
        String out;
        /**
         * Everything the run wrote to standard error.
         */
        String err;
    }

    @BeforeAll
    static void startServers() throws Exception {
        // One key pair, with CN and SAN both localhost, serves as the key of every TLS server and
        // as the jar's truststore, so host checks on localhost pass.
        exec(null, System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-keystore", dir + "/server.p12", "-storetype", "PKCS12", "-storepass", "changeit");

        // 150 more users under ou=bulk, to be read across pages of 100.
        StringBuilder ldif = new StringBuilder(Files.readString(Path.of("stubs/users.ldif")));
        // The ou=bulk entry comes before its children because an LDIF import needs each parent
        // entry first.
        ldif.append("\ndn: ou=bulk,dc=example,dc=com\nobjectClass: organizationalUnit\nou: bulk\n");
        for (int i = 0; i < 150; i++) {
            ldif.append(String.format("\ndn: uid=bulk%d,ou=bulk,dc=example,dc=com\nobjectClass: inetOrgPerson\nuid: bulk%d\n"
                    + "cn: Bulk %d\nsn: %d\nmail: bulk%d@example.com\n", i, i, i, i, i));
        }
        Files.writeString(dir.resolve("all.ldif"), ldif);
        // Plain LDAP on port 3389 with the bulk users; every config written by config points here
        // unless edited.
        startLdap(3389, dir + "/all.ldif");
        // LDAPS on port 13636, holding only the base users.
        startLdap(13636, "stubs/users.ldif", "--useSSL", "--keyStorePath", dir + "/server.p12", "--keyStorePassword", "changeit");
        // StartTLS on port 13390, holding only the base users.
        startLdap(13390, "stubs/users.ldif", "--useStartTLS", "--keyStorePath", dir + "/server.p12", "--keyStorePassword", "changeit");

        apiLog = dir.resolve("api.log").toFile();
        // The API server used by most syncs; its arguments are the port, the API key and the ids
        // d1, d2 and d3 that the configs name as domain_id.
        start(18080, apiLog, JAVA, "-cp", JAR, "stubs/AdminApiServer.java", "18080", KEY, "d1", "d2", "d3");
        // HTTPS API server on 18443 using the test keystore, reached only through the proxy.
        start(18443, dir.resolve("apis.log").toFile(), JAVA, "-cp", JAR, "stubs/AdminApiServer.java",
                "--keystore", dir + "/server.p12", "changeit", "18443", KEY, "d1");
        // A separate server on port 80, which keeps its own jobs, so a job made on 18080 is
        // unknown there.
        start(80, dir.resolve("api80.log").toFile(), JAVA, "-cp", JAR, "stubs/AdminApiServer.java", "80", KEY, "d1");
        // Port 18888 with Basic credentials proxyuser/proxypass; LogLevel Connect writes the
        // CONNECT lines that the proxy test looks for.
        Files.writeString(dir.resolve("tinyproxy.conf"), "Port 18888\nListen 127.0.0.1\nLogLevel Connect\nBasicAuth proxyuser proxypass\n");
        // With -d tinyproxy stays in the foreground, so it remains the started process and destroy
        // can stop it.
        start(18888, dir.resolve("proxy.log").toFile(), "tinyproxy", "-d", "-c", dir + "/tinyproxy.conf");
    }

    @AfterAll
    static void stopServers() {
        // Stops each started server; the temp folder and its logs are then removed by JUnit.
        servers.forEach(Process::destroy);
    }

    /**
     * Runs the in-memory LDAP server tool from the jar's classpath; the extra bind DN cn=sync with
     * password secret matches the bind_dn and bind_password the configs use, and tls holds the
     * options for LDAPS or StartTLS.
     */
    private static void startLdap(int port, String ldif, String... tls) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", JAR, "com.unboundid.ldap.listener.InMemoryDirectoryServerTool",
                "--baseDN", "dc=example,dc=com", "--port", String.valueOf(port), "--ldifFile", ldif,
                "--additionalBindDN", "cn=sync,dc=example,dc=com", "--additionalBindPassword", "secret"));
        command.addAll(Arrays.asList(tls));
        // Each LDAP server logs to ldap<port>.log in the temp folder.
        start(port, dir.resolve("ldap" + port + ".log").toFile(), command.toArray(new String[0]));
    }

    /**
     * Starts the command with stderr merged into log, then tries to connect up to 300 times, 100
     * ms apart, so about 30 s, returning at the first connection; the probe socket is closed at
     * once by try-with-resources.
     */
    private static void start(int port, File log, String... command) throws Exception {
        servers.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start());
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // On timeout the log contents go into the message, to show why the server did not come up.
        throw new IllegalStateException("Not listening on " + port + ": " + Files.readString(log.toPath()));
    }

    /**
     * Runs a command in the temp folder and waits for it; output goes to files, not pipes, so a
     * child writing a lot never blocks on a full pipe, but each run overwrites the same out and
     * err files.
     */
    private static Run exec(String stdin, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(dir.resolve("out").toFile()).redirectError(dir.resolve("err").toFile()).start();
        if (stdin != null) {
            process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // Closed even with no input, so a child reading stdin sees end of input instead of
        // waiting.
        process.getOutputStream().close();
        Run run = new Run();
        // waitFor must return before the files are read, or the output could be partial.
        run.code = process.waitFor();
        run.out = Files.readString(dir.resolve("out"));
        run.err = Files.readString(dir.resolve("err"));
        return run;
    }

    /** Runs the jar in the temp folder, trusting the test keystore. */
    private static Run jar(String stdin, String... args) throws Exception {
        // Each run trusts the test keystore, the only certificate the TLS servers present.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, String.format(TRUST, dir),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-jar", JAR));
        command.addAll(Arrays.asList(args));
        return exec(stdin, command.toArray(new String[0]));
    }

    /** The value that an --encrypt-secret run printed. */
    private static String encryptedValue(Run run) {
        // Takes the line right after "Encrypted value:"; if that text is absent the split leaves
        // one element and indexing [1] throws, failing the test.
        return run.out.split("Encrypted value:\n")[1].split("\n")[0];
    }

    /**
     * Writes a config into the temp folder: an [ldap] section for the port 3389 server followed by
     * the extra ldap lines, then a [logintc] section pointing at the 18080 server over plain HTTP
     * followed by the extra logintc lines; returns the bare name, which the jar resolves in its
     * working directory.
     */
    private static String config(String name, String ldap, String logintc) throws IOException {
        Files.writeString(dir.resolve(name), "[ldap]\nhost = localhost:3389\nencryption = none\n"
                + "base_dn = ou=people,dc=example,dc=com\nbind_dn = cn=sync,dc=example,dc=com\n"
                + "attr_username = uid\nattr_name = displayName\nattr_email = mail\n" + ldap
                + "\n[logintc]\nhost = http://localhost:18080\nsecure = false\n" + logintc);
        return name;
    }

    /** Replaces text in a config written by config. */
    private static String edit(String name, String from, String to) throws IOException {
        // Replaces every occurrence and rewrites the file in place, so later tests that reuse the
        // name see the edited file; returns the name so calls nest.
        Files.writeString(dir.resolve(name), Files.readString(dir.resolve(name)).replace(from, to));
        return name;
    }

    private static String ldapConfig(String name, String ldap) throws IOException {
        // No logintc credentials, so such configs suit dry runs and local validation.
        return config(name, "bind_password = secret\nfilter = (objectClass=inetOrgPerson)\n" + ldap, "");
    }

    private static String syncConfig(String name, String filter, String domain) throws IOException {
        // Adds the API key and domain id a real sync needs.
        return config(name, "bind_password = secret\nfilter = " + filter + "\n", "api_key = " + KEY + "\ndomain_id = " + domain + "\n");
    }

    @Test
    void helpAndUnknownOption() throws Exception {
        // Help exits 0, while an unknown option exits 1 and prints the error and usage on stdout.
        Run help = jar(null, "--help");
        assertEquals(0, help.code);
        assertTrue(help.out.contains("--encrypt-migrate") && help.out.contains("ENCRYPTION:"), help.out);
        Run unknown = jar(null, "--bogus");
        assertEquals(1, unknown.code);
        assertTrue(unknown.out.startsWith("Error: Unrecognized option: --bogus") && unknown.out.contains("usage:"), unknown.out);
    }

    @Test
    void version() throws Exception {
        Run run = jar(null, "--version");
        assertEquals(0, run.code);
        // The version must be three dot-separated numbers, with only trailing whitespace allowed.
        assertTrue(run.out.matches("LoginTC Sync Tool \\d+\\.\\d+\\.\\d+\\s*"), run.out);
    }

    @Test
    void encryptSecretIsDecryptedFromConfig() throws Exception {
        // The secret comes on stdin; the run creates key.bin in the working folder, which later
        // runs in the same folder use to decrypt.
        Run run = jar("secret\n", "--encrypt-secret");
        assertEquals(0, run.code, run.err);
        assertTrue(dir.resolve("key.bin").toFile().exists());
        String encrypted = encryptedValue(run);
        String cfg = config("encrypted.cfg", "bind_password_encrypted = " + encrypted + "\nfilter = (uid=jdoe)\n", "");
        Run dryRun = jar(null, "--dry-run", cfg);
        assertEquals(0, dryRun.code, dryRun.out);
        assertTrue(dryRun.out.contains("Fetched 1 user(s)"), dryRun.out);
        // Since the bind password is stored encrypted, the run must not warn about unencrypted
        // secrets.
        assertFalse(dryRun.err.contains("WARNING"), dryRun.err);

        // A blank line counts as no value and exits 1.
        Run empty = jar("\n", "--encrypt-secret");
        assertEquals(1, empty.code);
        assertTrue(empty.err.contains("ERROR: No value provided."), empty.err);
        // Dropping the first two characters of the encrypted value must fail decryption, and the
        // message names both the key and its section.
        String tampered = config("tampered.cfg", "bind_password_encrypted = " + encrypted.substring(2) + "\nfilter = (uid=jdoe)\n", "");
        Run bad = jar(null, "--dry-run", tampered);
        assertEquals(1, bad.code);
        assertTrue(bad.out.contains("Unable to decrypt bind_password_encrypted in section [ldap]"), bad.out);
    }

    @Test
    void encryptMigrateReplacesEachPlainSecret() throws Exception {
        // Three plain secrets, one in [ldap] and two in [logintc], for the migration to replace.
        String cfg = config("migrate.cfg", "bind_password = secret\nfilter = (uid=jdoe)\n",
                "api_key = " + KEY + "\nproxy_pass = proxypass\n");
        Run run = jar(null, "--encrypt-migrate", cfg);
        assertEquals(0, run.code, run.err);
        String migrated = Files.readString(dir.resolve(cfg));
        assertTrue(migrated.contains("bind_password_encrypted") && migrated.contains("api_key_encrypted")
                && migrated.contains("proxy_pass_encrypted") && !migrated.contains("proxypass") && !migrated.contains(KEY), migrated);
        // A second migration finds nothing and must leave the file byte for byte the same.
        Run again = jar(null, "--encrypt-migrate", cfg);
        assertTrue(again.out.contains("No unencrypted secrets found"), again.out);
        assertEquals(migrated, Files.readString(dir.resolve(cfg)));
        // The migrated file must still decrypt and fetch the one user.
        assertTrue(jar(null, "--dry-run", cfg).out.contains("Fetched 1 user(s)"));

        // A missing config file is reported on stderr with exit code 1.
        Run missing = jar(null, "--encrypt-migrate", "missing.cfg");
        assertEquals(1, missing.code);
        assertTrue(missing.err.contains("ERROR: Configuration file not found: missing.cfg"), missing.err);
    }

    @Test
    void dryRunPrintsUsersWithDefaultsAndNormalizedAliases() throws Exception {
        // normalize_alias names alias1 and ALIAS2 in different case; the expected rows show
        // default name and email filling gaps and MISSING! in place of absent alias values.
        String cfg = ldapConfig("aliases.cfg", "attr_alias1 = userPrincipalName\nattr_alias2 = logonName\n"
                + "attr_alias3 = employeeNumber\nattr_phone = telephoneNumber\nnormalize_alias = alias1, ALIAS2\n");
        Run run = jar(null, "--dry-run", "--default-name", "Nameless", "--default-email", "nobody@example.com", cfg);
        assertEquals(0, run.code, run.out);
        assertTrue(run.out.contains("Fetched 5 user(s)"), run.out);
        assertTrue(run.out.contains("Username | Name         | Email                   | Alias1 (Opt) | Alias2 (Opt) | Alias3 (Opt) | Phone (Opt)\n"), run.out);
        assertTrue(run.out.contains("jdoe     | John Doe     | john.doe@example.com    | jdoe         | jdoe         | 1001         | +1 555 0101"), run.out);
        assertTrue(run.out.contains("bwong    | Bob Wong     | bob.wong@example.com    | MISSING!     | MISSING!     | MISSING!     | +1 555 0103"), run.out);
        assertTrue(run.out.contains("cnomail  | Carol Nomail | nobody@example.com"), run.out);
        assertTrue(run.out.contains("dlee     | Nameless     | dana.lee@example.com"), run.out);
        // The plain bind_password is listed by section and key on stderr.
        assertTrue(run.err.contains("WARNING: Configuration file has unencrypted secrets:\n  - [ldap] bind_password\n"), run.err);
    }

    @Test
    void dryRunReadsEveryPage() throws Exception {
        // Moves base_dn to ou=bulk, so the search must return all 150 bulk users across pages of
        // 100.
        String cfg = edit(config("bulk.cfg", "bind_password = secret\nfilter = (uid=*)\n", ""), "ou=people", "ou=bulk");
        Run run = jar(null, "--dry-run", cfg);
        assertEquals(0, run.code, run.out);
        assertTrue(run.out.contains("Fetched 150 user(s)") && run.out.contains("bulk149 "), run.out);
    }

    @Test
    void dryRunOverSslAndStartTls() throws Exception {
        // Each string swaps the host line and the encryption line together, keeping port and mode
        // matched.
        for (String server : new String[] {"localhost:13636\nencryption = ssl", "localhost:13390\nencryption = starttls"}) {
            String cfg = edit(ldapConfig("tls.cfg", ""), "localhost:3389\nencryption = none", server);
            Run run = jar(null, "--dry-run", cfg);
            assertTrue(run.out.contains("Fetched 5 user(s)"), server + run.out);
        }
    }

    @Test
    void referralIsFollowedUnlessIgnored() throws Exception {
        // Points base_dn at ou=partners; following the referral there finds the 5 users, while
        // --ignore-referral finds none and still exits 0.
        String cfg = edit(ldapConfig("referral.cfg", ""), "ou=people", "ou=partners");
        assertTrue(jar(null, "--dry-run", cfg).out.contains("Fetched 5 user(s)"));
        Run ignored = jar(null, "--dry-run", "--ignore-referral", cfg);
        assertEquals(0, ignored.code, ignored.out);
        assertTrue(ignored.out.contains("Fetched 0 user(s)"), ignored.out);
    }

    @Test
    void wrongBindPasswordFails() throws Exception {
        // A wrong bind password fails the bind with LDAP result code 49.
        String cfg = config("wrong.cfg", "bind_password = wrong\nfilter = (uid=*)\n", "");
        Run run = jar(null, "--dry-run", cfg);
        assertEquals(1, run.code);
        assertTrue(run.out.contains("Error: LDAPException(resultCode=49 (invalid credentials)"), run.out);
    }

    @Test
    void localValidationFailsOnMissingFields() throws Exception {
        // Local validation lists the table, marks cnomail's empty email as MISSING! and exits 1.
        Run run = jar(null, "--local-validation", ldapConfig("validate.cfg", ""));
        assertEquals(1, run.code);
        assertTrue(run.out.contains("cnomail  | Carol Nomail | MISSING!"), run.out);
        assertTrue(run.out.contains("Error: One or more users have missing fields. Synchronization failed."), run.out);
    }

    /** Runs a sync and returns the stand-in's lines for its job. */
    private static String sync(String cfg, String... options) throws Exception {
        // Options go before the config path, which is always the last argument.
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.add(cfg);
        Run run = jar(null, args.toArray(new String[0]));
        assertEquals(0, run.code, run.out);
        // A job id is 40 lowercase hex characters; find both checks it is there and fills group 1.
        Matcher id = Pattern.compile("Async Job created with id: ([0-9a-f]{40})").matcher(run.out);
        assertTrue(run.out.contains("Synchronizing users...") && id.find(), run.out);
        assertTrue(run.out.contains("Status: ") && run.out.endsWith("Job completed successfully.\n"), run.out);
        StringBuilder lines = new StringBuilder();
        // Reading the whole log each time is fine because only lines tagged with this job's id are
        // kept.
        for (String line : Files.readAllLines(apiLog.toPath())) {
            if (line.startsWith("[job " + id.group(1) + "]")) {
                // 47 is the length of the tag: "[job " is 5, the id 40 and "] " 2, so only the
                // event text is kept.
                lines.append(line.substring(47)).append('\n');
            }
        }
        return lines.toString();
    }

    @Test
    void syncAddsThenRemovesAndDeletesUsersWhoLeft() throws Exception {
        // Steps run in order on domain d1, each one building on the users the previous sync left
        // in place.
        String all = syncConfig("all.cfg", "(mail=*)", "d1");
        String added = sync(all, "--sync-token-mode", "issue_token_with_email", "--group", "vpn", "--email-notification", "admin@example.com");
        assertTrue(added.contains("Created user bwong (Bob Wong, bob.wong@example.com)\nAdded user bwong to domain d1\n"
                + "Issued token to user bwong and emailed it to bob.wong@example.com\nPut user bwong in group vpn\n"), added);
        assertTrue(added.contains("Sent notification to admin@example.com: added [asmith, bwong, dlee, jdoe], removed []"), added);

        String left = syncConfig("left.cfg", "(&(mail=*)(!(uid=bwong)))", "d1");
        // With bwong gone and no limit given, the one removal exceeds the limit of 0 and nothing
        // is done, yet the run still ends successfully.
        assertTrue(sync(left, "--sync-mode", "remove").contains("1 remove action(s) exceed maxRemoveActions 0: none is made"));
        // A limit of 1 allows the single removal, and the job reports exactly one action.
        assertEquals("Removed user bwong from domain d1\ncompleted 1 action(s)\n", sync(left, "--sync-mode", "remove", "--max-remove-limit", "1"));
        String gone = syncConfig("gone.cfg", "(&(mail=*)(!(uid=bwong))(!(uid=dlee)))", "d1");
        // Delete mode with -r 1 removes dlee from the organization as the single allowed action.
        assertEquals("Deleted user dlee from the organization\ncompleted 1 action(s)\n", sync(gone, "--sync-mode", "delete", "-r", "1"));
    }

    @Test
    void failedJobAndItsStatus() throws Exception {
        // cnomail has no email, so the d2 job fails, yet the run exits 0 and prints the job's
        // error code and message.
        Run run = jar(null, syncConfig("nomail.cfg", "(objectClass=inetOrgPerson)", "d2"));
        assertEquals(0, run.code, run.out);
        assertTrue(run.out.contains("Job completed in failure. (invalid_user, User cnomail has no email.)"), run.out);

        // The id is the 40 characters right after the creation message.
        String jobId = run.out.split("Async Job created with id: ")[1].substring(0, 40);
        Run status = jar(null, "--job-status", jobId, "nomail.cfg");
        assertEquals(0, status.code, status.out);
        // Only the leading "20" of the creation date is checked, because the date differs on each
        // run.
        assertTrue(status.out.startsWith(String.format("Job ID: %s\nJob Type: SyncUsersJob\nJob Status: Failed\nJob Date Created: 20", jobId)), status.out);
        assertTrue(status.out.contains("Job Error Code: invalid_user\nJob Error Message: User cnomail has no email.\n"), status.out);
        // A well-formed id the server does not know yields "Job not found." and exit 1.
        Run unknown = jar(null, "--job-status", "0123456789012345678901234567890123456789", "nomail.cfg");
        assertTrue(unknown.code == 1 && unknown.out.startsWith("Error: Job not found."), unknown.out);
        // An id of the wrong length is rejected as invalid before any request.
        Run malformed = jar(null, "--job-status", "0123", "nomail.cfg");
        assertTrue(malformed.code == 1 && malformed.out.startsWith("Error: Invalid jobId specified."), malformed.out);
        // An address without a port keeps its last digits and goes to port 80.
        Run byAddress = jar(null, "--job-status", jobId, edit("nomail.cfg", "localhost:18080", "127.0.0.1"));
        // Here the port 80 server gets the request and does not know the job created on 18080, so
        // the run reports it not found.
        assertTrue(byAddress.code == 1 && byAddress.out.startsWith("Error: Job not found."), byAddress.out);
    }

    @Test
    void syncConfigErrors() throws Exception {
        // A sync config with no domain_id fails naming the missing property.
        Run noDomain = jar(null, config("nodomain.cfg", "bind_password = secret\nfilter = (uid=jdoe)\n", "api_key = " + KEY + "\n"));
        assertEquals(1, noDomain.code);
        assertTrue(noDomain.out.contains("Error: Configuration section [logintc] is missing property domain_id"), noDomain.out);
        // An unknown sync mode fails before the missing domain_id in the same config is reported.
        Run badMode = jar(null, "--sync-mode", "add", "nodomain.cfg");
        assertTrue(badMode.code == 1 && badMode.out.startsWith("Error: Invalid mode specified. [add_only|remove|delete]."), badMode.out);
        // The API's 401 status and message reach the output through LoginTCException.
        Run wrongKey = jar(null, config("wrongkey.cfg", "bind_password = secret\nfilter = (uid=jdoe)\n", "api_key = wrong\ndomain_id = d3\n"));
        assertEquals(1, wrongKey.code);
        assertTrue(wrongKey.out.contains("LoginTCException: 401 Missing or invalid API key."), wrongKey.out);
    }

    @Test
    void syncOverHttpsThroughAuthenticatedProxy() throws Exception {
        // Both secrets are encrypted with the key.bin already in the folder, so the run can
        // decrypt them.
        String encrypted = encryptedValue(jar("proxypass\n", "--encrypt-secret"));
        String apiKey = encryptedValue(jar(KEY + "\n", "--encrypt-secret"));
        String proxied = config("proxied.cfg", "bind_password = secret\nfilter = (uid=jdoe)\n", "api_key_encrypted = " + apiKey
                + "\ndomain_id = d1\nproxy_host = localhost\nproxy_port = 18888\nproxy_user = proxyuser\nproxy_pass_encrypted = " + encrypted + "\n");
        // The host line loses its scheme and the secure line is removed, pointing the sync at the
        // HTTPS server on 18443.
        edit(proxied, "host = http://localhost:18080\nsecure = false\n", "host = localhost:18443\n");
        Run run = jar(null, proxied);
        assertTrue(run.out.endsWith("Job completed successfully.\n"), run.out);
        // The CONNECT line in the proxy log shows the request went through the proxy as a tunnel.
        assertTrue(Files.readString(dir.resolve("proxy.log")).contains("CONNECT localhost:18443"));
        assertTrue(Files.readString(dir.resolve("apis.log")).contains("Added user jdoe to domain d1"));

        // Renaming proxy_user to no_user drops the proxy user from the config, and the run must
        // then exit 1 with a LoginTCException.
        Run refused = jar(null, edit(proxied, "proxy_user", "no_user"));
        assertEquals(1, refused.code);
        assertTrue(refused.out.contains("Error: com.bridatra.logintc.LoginTC$LoginTCException"), refused.out);
    }

}
