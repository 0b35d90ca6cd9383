/*
 * Runs a command-line tool that reads an INI configuration, fetches users from LDAP, prints them
 * as a table and submits them to LoginTC as an asynchronous sync job, polling it until done. Side
 * modes encrypt one secret, migrate config secrets to encrypted keys, or show an existing job's
 * status, and each ends the JVM. The static fields hold state that main sets and the helpers read:
 * options for help output, ini for every config lookup, and flags that fetchUsers passes to the
 * LDAP wrapper. Every usage overload prints help and calls System.exit, so any call to it ends the
 * run.
 */
package com.bridatra.logintc.sync;

import com.bridatra.logintc.LoginTC;
import com.bridatra.logintc.resource.AsyncJob;
import com.bridatra.logintc.resource.Domain;
import com.bridatra.logintc.resource.User;
import com.bridatra.logintc.util.PrettyPrinter;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

public class Main {

    /**
     * Shared formatter for job timestamps; the pattern ends in Z, so with the UTC zone set below
     * every date prints with offset +0000, e.g. 2020-01-02T03:04:05+0000.
     */
    private static final SimpleDateFormat DATE_FORMAT_ISO8601 = initializeSimpleDateFormat();

    private static SimpleDateFormat initializeSimpleDateFormat() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return dateFormat;
    }

    /**
     * Built at the start of main; usage prints help from it, so it must be set before any usage
     * call.
     */
    private static Options options = null;
    private static Wini ini = null;
    /**
     * The four fields below are set from command-line flags in main and read later by fetchUsers.
     */
    private static Boolean dryRun       = false;
    private static Boolean followReferral = true;
    private static String defaultName   = null;
    private static String defaultEmail  = null;

    /**
     * Order matters: help, version, encrypt-secret, encrypt-migrate and job-status are checked
     * first and each exits, so only a plain sync run reaches the option parsing, user fetch,
     * optional validation, sync and polling below.
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        options = new Options();
        options.addOption("d", "dry-run", false, "Fetch users from LDAP but don't sync them.");
        options.addOption("e", "default-email", true, "Specify a default email to be used when the email is missing.");
        options.addOption("h", "help", false, "Display this help message.");
        options.addOption("i", "ignore-referral", false, "Ignore LDAP referrals.");
        options.addOption("j", "job-status", true, "jobId. Get job status.");
        options.addOption("l", "email-notification", true, "E.g. john.doe@example.com. An email confirming new and removed will be sent to the specific email address. The email address must match an existing administrators email or it will be ignored.");
        options.addOption("m", "sync-mode", true, "[add_only|remove|delete]. add_only will only add users and not remove or delete. In remove mode users are removed from the domain, while in delete mode users are also deleted from the organization. Default is add_only.");
        options.addOption("n", "default-name", true, "Specify a default name to be used when the name is missing.");
        options.addOption("r", "max-remove-limit", true, "Maximum number of remove actions (either remove from domain or delete) that can be performed. If the limit is reach no remove actions are made. Default is 0.");
        options.addOption("t", "sync-token-mode", true, "[do_not_issue_token|issue_token_with_email|issue_token_without_email]. do_not_issue_token will not issue tokens for newly added users. In issue_token_with_email mode newly added users are issued a token with an email, while in issue_token_without_email mode no email is sent. Default is do_not_issue_token.");
        options.addOption("a", "local-validation", false, "Perform local user data validation and fail if there is missing data.");
        options.addOption("g", "group", true, "Add all users to LoginTC group.");
        options.addOption("v", "version", false, "Display the version number.");
        options.addOption("s", "encrypt-secret", false, "Encrypt a single sensitive value for use in configuration file.");
        options.addOption("c", "encrypt-migrate", true, "Migrate configuration file to use encrypted secrets.");

        CommandLineParser parser = new PosixParser();
        CommandLine line = null;
        String jobId   = null;
        Domain.SyncMode mode = Domain.SyncMode.ADD_ONLY;
        Domain.SyncTokenMode tokenMode = Domain.SyncTokenMode.DO_NOT_ISSUE_TOKEN;
        Integer maxRemoveActions = 0;
        String emailNotification = null;
        String logintcGroup = null;
        Boolean localValidation = false;

        try {
            // A parse failure goes to usage, which exits, so line is never null past this block.
            line = parser.parse(options, args);
        } catch( ParseException exp ) {
            usage(exp.getLocalizedMessage());
        }

        // Help exits with status 0, unlike error paths, which exit with 1.
        if (line.hasOption("help")) {
            usage(0);
        }
        if (line.hasOption("version")) {
            System.out.println("LoginTC Sync Tool " + Main.class.getPackage().getImplementationVersion());
            System.exit(0);
        }

        // Positional arguments; the configuration file is taken as the last one.
        List<String> argList = line.getArgList();

        // Handle --encrypt-secret: encrypt a single value interactively
        if (line.hasOption("encrypt-secret")) {
            try {
                AesGcmEncryptor cryptor = AesGcmEncryptor.getInstance();
                Console console = System.console();
                String value;

                // System.console() is null when there is no terminal, e.g. piped input; then the
                // value is read with a Scanner, which echoes it.
                if (console != null) {
                    char[] chars = console.readPassword("Enter value to encrypt: ");
                    value = new String(chars);
                    // Overwrites the char array that readPassword returned once it has been copied
                    // into the String.
                    Arrays.fill(chars, ' ');
                } else {
                    System.out.print("Enter value to encrypt: ");
                    Scanner scanner = new Scanner(System.in);
                    value = scanner.nextLine();
                    scanner.close();
                }

                // Blank or whitespace-only input is rejected before encryption.
                if (value == null || value.trim().isEmpty()) {
                    System.err.println("ERROR: No value provided.");
                    System.exit(1);
                }

                String encrypted = cryptor.encrypt(value);
                System.out.println();
                System.out.println("Encrypted value:");
                System.out.println(encrypted);
                System.out.println();
                System.out.println("Copy the above value to your configuration file.");
                System.exit(0);
            } catch (Exception e) {
                System.err.println("ERROR: Encryption failed: " + e.getMessage());
                System.exit(1);
            }
        }

        // Handle --encrypt-migrate: encrypt secrets in config file
        if (line.hasOption("encrypt-migrate")) {
            try {
                AesGcmEncryptor cryptor = AesGcmEncryptor.getInstance();
                // This path is read from the option itself, not from the positional arguments, so
                // migration needs no separate config file argument.
                String configPath = line.getOptionValue("encrypt-migrate");

                if (configPath == null || configPath.trim().isEmpty()) {
                    System.err.println("ERROR: Configuration file path required for --encrypt-migrate option.");
                    // usage(1) exits, so encryptConfigFile is never called with a blank path.
                    usage(1);
                }

                encryptConfigFile(configPath, cryptor);
                System.exit(0);
            } catch (Exception e) {
                System.err.println("ERROR: Migration failed: " + e.getMessage());
                System.exit(1);
            }
        }

        // Every remaining mode needs the configuration file.
        if (argList.size() == 0) {
            usage("configuration file required");
        }

        try {
            // Uses the last positional argument, e.g. "a.ini b.ini" loads b.ini; read errors exit
            // through usage.
            ini = new Wini(new File(argList.get(argList.size() - 1)));
        } catch (InvalidFileFormatException e) {
            usage(e.getLocalizedMessage());
        } catch (IOException e) {
            usage(e);
        }

        // Warn about unencrypted secrets
        checkUnencryptedSecrets(ini, argList.get(argList.size() - 1));

        if (line.hasOption("job-status")) {
            jobId = line.getOptionValue("job-status", null);
            // Lowercasing first makes the check case-insensitive: the id must be exactly 40 hex
            // digits, upper or lower case.
            if (jobId == null || !jobId.toLowerCase().matches("[0123456789abcdef]{40}")) {
                usage("Invalid jobId specified.");
            }

            // Status lookup needs only the [logintc] section; LDAP settings and domain_id are not
            // read in this mode.
            LoginTC ltc = getLoginTCClient(ini);
            try {
                AsyncJob job = ltc.getAsyncJob(jobId);
                if (job != null) {
                    System.out.println(String.format("Job ID: %s", job.getId()));
                    System.out.println(String.format("Job Type: %s", job.getType()));
                    System.out.println(String.format("Job Status: %s", job.getStatus()));
                    // Absent dates print as "Unknown"; the ternary avoids formatting null.
                    System.out.println(String.format("Job Date Created: %s", getOrDefault(job.getDtCreated() == null ? null : DATE_FORMAT_ISO8601.format(job.getDtCreated()), "Unknown")));
                    System.out.println(String.format("Job Date Started: %s", getOrDefault(job.getDtStarted() == null ? null : DATE_FORMAT_ISO8601.format(job.getDtStarted()), "Unknown")));
                    System.out.println(String.format("Job Date Completed: %s", getOrDefault(job.getDtCompleted() == null ? null : DATE_FORMAT_ISO8601.format(job.getDtCompleted()), "Unknown")));
                    System.out.println(String.format("Job Actions (approx.): %s of %s", getOrDefault(job.getCompletedActions(), "Unknown"), getOrDefault(job.getTotalActions(), "Unknown")));
                    System.out.println(String.format("Job Error Code: %s", getOrDefault(job.getErrorCode(), "N/A")));
                    System.out.println(String.format("Job Error Message: %s", getOrDefault(job.getErrorMessage(), "N/A")));
                    System.exit(0);
                } else {
                    usage("Job not found.");
                }
            } catch (LoginTC.LoginTCException e) {
                usage(e);
            }
        }

        // These flags are read only after job-status has had its chance to exit.
        if (line.hasOption("dry-run")) {
            dryRun = true;
        }
        if (line.hasOption("ignore-referral")) {
            followReferral = false;
        }
        if (line.hasOption("default-name")) {
            defaultName = line.getOptionValue("default-name", null);
        }
        if (line.hasOption("default-email")) {
            defaultEmail = line.getOptionValue("default-email", null);
        }
        if (line.hasOption("sync-mode")) {
            // A null result marks an unrecognized mode string and ends the run.
            mode = Domain.SyncMode.fromString(line.getOptionValue("sync-mode"));
            if (mode == null) {
                usage("Invalid mode specified. [add_only|remove|delete].");
            }
        }
        if (line.hasOption("sync-token-mode")) {
            tokenMode = Domain.SyncTokenMode.fromString(line.getOptionValue("sync-token-mode"));
            if (tokenMode == null) {
                usage("Invalid mode specified. [do_not_issue_token|issue_token_with_email|issue_token_without_email].");
            }
        }
        if (line.hasOption("max-remove-limit")) {
            try {
                // Non-numeric text becomes null so one check rejects it together with negatives:
                // "abc" and "-1" both fail, "0" passes.
                maxRemoveActions = Integer.valueOf(line.getOptionValue("max-remove-limit"));
            } catch (NumberFormatException e) {
                maxRemoveActions = null;
            }
            if (maxRemoveActions == null || maxRemoveActions < 0) {
                usage("Invalid max-remove-limit specified.");
            }
        }
        if (line.hasOption("email-notification")) {
            emailNotification = line.getOptionValue("email-notification");
        }
        if (line.hasOption("group")) {
            logintcGroup = line.getOptionValue("group");
        }

        System.out.println("Fetching users...");
        // Needs ini loaded and the static flags above set, since fetchUsers reads both.
        List<User> users = fetchUsers();
        System.out.println("Fetched " + users.size() + " user(s)");
        // The table is printed only when at least one user was fetched.
        if (users.size() > 0) {
            printUsers(users);
        }

        // Validation runs after printing, so the table already shows which fields are absent
        // before the run fails.
        if (line.hasOption("local-validation")) {
            localValidation = true;
        }

        if (localValidation) {
            Boolean valid = true;
            for (User user : users) {
                // Any one user lacking email, name or username fails the whole run; alias and
                // phone fields are optional.
                if (user == null || user.getEmail() == null || user.getName() == null || user.getUsername() == null) {
                    valid = false;
                    break;
                }
            }
            if (!valid) {
                usage("One or more users have missing fields. Synchronization failed.");
            }
        }

        try {
            // A dry run stops after fetch, print and validation without contacting LoginTC.
            if (!dryRun) {
                System.out.println("Synchronizing users...");
                LoginTC ltc = getLoginTCClient(ini);
                // domain_id is read only here, so dry runs and job-status lookups work without it.
                AsyncJob job = ltc.syncDomainUsers(getDomainId(ini), users, mode, tokenMode, maxRemoveActions, emailNotification, logintcGroup);
                System.out.println(String.format("Async Job created with id: %s", job.getId()));
                jobId = job.getId();

                AsyncJob.AsyncJobStatus status;
                // Polls every 3 seconds, printing progress, until the status reports done; there
                // is no cap on the number of polls.
                do {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ie) {
                        // An interrupted sleep ends the run through usage.
                        usage(ie);
                    }
                    job = ltc.getAsyncJob(jobId);
                    status = job.getStatus();
                    String completedActions = defaultValue(job.getCompletedActions(), "Unknown");
                    String totalActions = defaultValue(job.getTotalActions(), "Unknown");
                    System.out.println(String.format("Status: %s. Completed %s of %s action(s) (approx.).", status, completedActions, totalActions));
                } while (!status.isDone());

                // Only FAILED and COMPLETED print a final message; other done statuses print
                // nothing here.
                switch(status) {
                    case FAILED:
                        String errorCode = defaultValue(job.getErrorCode(), "Unknown");
                        String errorMsg = defaultValue(job.getErrorMessage(), "Unknown");
                        System.out.println(String.format("Job completed in failure. (%s, %s)", errorCode, errorMsg));
                        break;
                    case COMPLETED:
                        System.out.println("Job completed successfully.");
                }
            }
        } catch (LoginTC.LoginTCException e) {
            usage(e);
        }
    }

    /**
     * Returns toString() of a non-null value, else the fallback, e.g. null becomes "Unknown".
     */
    private static String defaultValue(Object value, String defaultValue) {
        if (value != null) {
            return value.toString();
        } else {
            return defaultValue;
        }
    }

    /**
     * Checks the required [ldap] keys, reads optional attribute names and normalize_alias, then
     * builds an LDAPWrapper with the static defaults and fetches with the followReferral flag; any
     * LDAP, IO or security error exits through usage.
     */
    @SuppressWarnings("unchecked")
    private static List<User> fetchUsers() {
        Map<String, String> section = ini.get("ldap");

        String[] requiredSettings = new String[]{
            "host",
            "encryption",
            "base_dn",
            "bind_dn",
            "attr_username",
            "attr_name",
            "attr_email",
            "filter"
        };

        // A missing section exits on the first setting, so the section.get calls below never run
        // on null.
        for (String setting : requiredSettings) {
            if (section == null || !section.containsKey(setting)) {
                usage("Configuration section [ldap] is missing property " + setting);
            }
        }

        String host = section.get("host");
        String encryption = section.get("encryption");
        String baseDN = section.get("base_dn");
        String bindDN = section.get("bind_dn");
        // The encrypted key wins over the plain one; if neither exists the run exits.
        String bindPass = getConfigValue(section, "bind_password", "bind_password_encrypted", "ldap");
        String attrUsername = section.get("attr_username");
        String attrName = section.get("attr_name");
        String attrEmail = section.get("attr_email");
        String filter = section.get("filter");

        // Optional attribute names stay null when their keys are absent.
        String attrAlias1 = null;
        String attrAlias2 = null;
        String attrAlias3 = null;
        String attrPhone = null;

        Boolean normalizeAlias1 = false;
        Boolean normalizeAlias2 = false;
        Boolean normalizeAlias3 = false;

        if (section.containsKey("attr_alias1")) {
            attrAlias1 = section.get("attr_alias1");
        }
        if (section.containsKey("attr_alias2")) {
            attrAlias2 = section.get("attr_alias2");
        }
        if (section.containsKey("attr_alias3")) {
            attrAlias3 = section.get("attr_alias3");
        }
        if (section.containsKey("attr_phone")) {
            attrPhone = section.get("attr_phone");
        }
        if (section.containsKey("normalize_alias")) {
            String normalizeAliasStr = section.get("normalize_alias");
            // Splits on commas with any surrounding spaces and drops duplicates, e.g. "alias1 ,
            // ALIAS3, alias1" yields ALIAS1 and ALIAS3; an unknown name makes fromString throw
            // IllegalArgumentException.
            List<NormalizeAlias> normalizeAliases = Arrays.stream(normalizeAliasStr.split("\\s*,\\s*"))
                .map(s -> NormalizeAlias.fromString(s))
                .distinct()
                .collect(Collectors.toList());
            if (normalizeAliases.contains(NormalizeAlias.ALIAS1)) {
                normalizeAlias1 = true;
            }
            if (normalizeAliases.contains(NormalizeAlias.ALIAS2)) {
                normalizeAlias2 = true;
            }
            if (normalizeAliases.contains(NormalizeAlias.ALIAS3)) {
                normalizeAlias3 = true;
            }
        }

        LDAPWrapper ldap = new LDAPWrapper(LDAPWrapper.Encryption.fromString(encryption), host, baseDN, bindDN,
                bindPass, attrUsername, attrName, attrEmail, attrAlias1, attrAlias2, attrAlias3, attrPhone, filter,
                defaultName, defaultEmail, normalizeAlias1, normalizeAlias2, normalizeAlias3);
        List<User> users = null;
        try {
            users = ldap.fetchUsers(followReferral);
        } catch (LDAPException e) {
            usage(e);
        } catch (IOException e) {
            usage(e);
        } catch (GeneralSecurityException e) {
            usage(e);
        }

        return users;
    }

    /**
     * Builds a string table whose first row is the header and passes it to PrettyPrinter along
     * with the text "MISSING!".
     */
    private static void printUsers(List<User> users) {
        // Username, name and email columns are always shown; each optional column is added if any
        // user has that field.
        int columns = 3;
        int alias1 = 0;
        int alias2 = 0;
        int alias3 = 0;
        int phone = 0;
        for (User user : users) {
            // Each 0/1 flag makes its column count once, e.g. three users where two have a phone
            // give 3 + 1 = 4 columns.
            if (user.getAlias1() != null && alias1 == 0) {
                columns++;
                alias1 = 1;
            }
            if (user.getAlias2() != null && alias2 == 0) {
                columns++;
                alias2 = 1;
            }
            if (user.getAlias3() != null && alias3 == 0) {
                columns++;
                alias3 = 1;
            }
            if (user.getPhone() != null && phone == 0) {
                columns++;
                phone = 1;
            }
        }

        // Row 0 is the header, rows 1 to n are users; users without a shown optional field leave a
        // null cell.
        String[][] table = new String[users.size() + 1][columns];
        int x = 0;
        table[0][x++] = "Username";
        table[0][x++] = "Name";
        table[0][x++] = "Email";
        if (alias1 != 0) {
            table[0][x++] = "Alias1 (Opt)";
        }
        if (alias2 != 0) {
            table[0][x++] = "Alias2 (Opt)";
        }
        if (alias3 != 0) {
            table[0][x++] = "Alias3 (Opt)";
        }
        if (phone != 0) {
            table[0][x++] = "Phone (Opt)";
        }

        int y = 1;
        for (User user : users) {
            // x restarts per row so cells line up with the header, which uses the same
            // optional-column order.
            x = 0;
            table[y][x++] = user.getUsername();
            table[y][x++] = user.getName();
            table[y][x++] = user.getEmail();
            if (alias1 != 0) {
                table[y][x++] = user.getAlias1();
            }
            if (alias2 != 0) {
                table[y][x++] = user.getAlias2();
            }
            if (alias3 != 0) {
                table[y][x++] = user.getAlias3();
            }
            if (phone != 0) {
                table[y][x++] = user.getPhone();
            }
            y++;
        }

        PrettyPrinter pp = new PrettyPrinter(System.out, "MISSING!");
        pp.print(table);
    }

    /**
     * Prints the exception's toString() and exits with 1.
     */
    private static void usage(Exception ex) {
        System.out.println("Error: " + ex.toString() + "\n");
        usage(1);
    }

    /**
     * Prints the message and exits with 1.
     */
    private static void usage(String message) {
        System.out.println("Error: " + message + "\n");
        usage(1);
    }

    /**
     * Prints option help and encryption notes, then exits with the given code; it never returns,
     * so callers' later statements only satisfy the compiler.
     */
    private static void usage(int returnValue) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("logintc-sync [options] file", options);
        System.out.println();
        System.out.println("ENCRYPTION:");
        System.out.println("  Encrypt a single value:");
        System.out.println("    java -jar logintc-sync.jar --encrypt-secret");
        System.out.println();
        System.out.println("  Migrate config file to use encrypted secrets:");
        System.out.println("    java -jar logintc-sync.jar --encrypt-migrate config.cfg");
        System.out.println();
        System.out.println("  Encryption key stored in: key.bin (auto-generated on first use)");
        System.out.println("  Supported encrypted properties:");
        System.out.println("    [ldap] bind_password_encrypted");
        System.out.println("    [logintc] api_key_encrypted");
        System.out.println("    [logintc] proxy_pass_encrypted");
        System.exit(returnValue);
    }

    /**
     * Requires [logintc] host, splits it into hostname and port, reads the API key, the secure
     * flag and optional proxy settings, and returns a configured client; config errors exit
     * through usage.
     */
    private static LoginTC getLoginTCClient(Wini ini) {
        Map<String, String> section = ini.get("logintc");

        String[] requiredSettings = new String[]{
            "host"
        };
        for (String setting : requiredSettings) {
            if (section == null || !section.containsKey(setting)) {
                usage("Configuration section [logintc] is missing property " + setting);
            }
        }

        // Port starts at 443 and secure at true; protocol and the default hostname are overwritten
        // or unused on every path that returns.
        String protocol = "https";
        String hostname = "cloud.logintc.com";
        Integer port    = 443;
        Boolean secure  = true;

        String host = section.get("host");
        String apiKey = getConfigValue(section, "api_key", "api_key_encrypted", "logintc");

        // Optional http or https scheme, optional "://", lazy hostname and optional trailing
        // ":digits" port; the lazy group lets the port group take the trailing digits.
        Pattern pattern = Pattern.compile("^(https|http)?(://)?(.+?)(?::([0-9]+))?$");
        Matcher matcher = pattern.matcher(host);
        if (matcher.find()) {
            // The http scheme only changes the default port to 80; it does not clear the secure
            // flag.
            if (matcher.group(1) != null && matcher.group(1).equals("http")) {
                port = 80;
            }
            hostname = matcher.group(3);
            // An explicit port overrides both 443 and the http default of 80.
            if (matcher.group(4) != null) {
                port = Integer.parseInt(matcher.group(4));
            }
        } else {
            usage("Configuration value host in section [logintc] is invalid: " + host);
        }

        if (section.containsKey("secure")) {
            // Boolean.valueOf gives true only for "true" in any case; any other text disables
            // secure.
            secure  = Boolean.valueOf(section.get("secure"));
        }

        LoginTC ltc = new LoginTC(apiKey, String.format("%s:%s", hostname, port), secure);

        // A proxy is set only when both host and port are given; proxy_port must parse as an
        // integer.
        if (section.containsKey("proxy_host") && section.containsKey("proxy_port")) {
            String proxyHost = section.get("proxy_host");
            Integer proxyPort = Integer.valueOf(section.get("proxy_port"));
            // Credentials are used only when proxy_user and a plain or encrypted password are both
            // present.
            if (section.containsKey("proxy_user") && (section.containsKey("proxy_pass") || section.containsKey("proxy_pass_encrypted"))) {
                String proxyUser = section.get("proxy_user");
                String proxyPass = getConfigValue(section, "proxy_pass", "proxy_pass_encrypted", "logintc");
                ltc.setProxy(proxyHost, proxyPort, proxyUser, proxyPass);
            } else {
                ltc.setProxy(proxyHost, proxyPort);
            }
        }

        return ltc;
    }

    /**
     * Has no null check on the section; main calls getLoginTCClient first, which exits when
     * [logintc] is absent.
     */
    private static String getDomainId(Wini ini) {
        Map<String, String> section = ini.get("logintc");

        String[] requiredSettings = new String[]{
            "domain_id"
        };
        for (String setting : requiredSettings) {
            if (!section.containsKey(setting)) {
                usage("Configuration section [logintc] is missing property " + setting);
            }
        }

        return section.get("domain_id");
    }

    /**
     * Same null-to-fallback rule as defaultValue, used by the job-status output.
     */
    private static String getOrDefault(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        } else {
            return value.toString();
        }
    }

    /**
     * Get a config value that can be either plaintext or encrypted.
     * Checks for the "_encrypted" variant of the key first.
     * 
     * @param config The configuration section map
     * @param key The plain config key name
     * @param encryptedKey The encrypted config key name
     * @param sectionName The section name for error messages
     * @return The decrypted/plain value
     */
    private static String getConfigValue(Map<String, String> config, String key, String encryptedKey, String sectionName) {
        // Check for encrypted value first
        if (config.containsKey(encryptedKey)) {
            // When both keys exist the encrypted one is used and the plain one ignored; a
            // decryption failure exits.
            try {
                AesGcmEncryptor cryptor = AesGcmEncryptor.getInstance();
                return cryptor.decrypt(config.get(encryptedKey));
            } catch (Exception e) {
                usage(String.format("Unable to decrypt %s in section [%s]: %s", encryptedKey, sectionName, e.getMessage()));
                return null;
            }
        }
        // Fall back to plaintext value
        if (config.containsKey(key)) {
            return config.get(key);
        }
        // Neither key present ends the run; the return null after it is only reached in the
        // compiler's view.
        usage(String.format("Configuration section [%s] is missing property %s or %s", sectionName, key, encryptedKey));
        return null;
    }

    /**
     * Check config file for unencrypted secrets and warn the user.
     */
    private static void checkUnencryptedSecrets(Wini config, String configPath) {
        // Warnings go to stderr and never stop the run; a plain key is flagged only when its
        // encrypted counterpart is absent, since getConfigValue would otherwise ignore it.
        List<String> warnings = new ArrayList<>();

        // Check LDAP section
        Map<String, String> ldapSection = config.get("ldap");
        if (ldapSection != null) {
            if (ldapSection.containsKey("bind_password") && !ldapSection.containsKey("bind_password_encrypted")) {
                warnings.add("[ldap] bind_password");
            }
        }

        // Check LoginTC section
        Map<String, String> logintcSection = config.get("logintc");
        if (logintcSection != null) {
            if (logintcSection.containsKey("api_key") && !logintcSection.containsKey("api_key_encrypted")) {
                warnings.add("[logintc] api_key");
            }
            if (logintcSection.containsKey("proxy_pass") && !logintcSection.containsKey("proxy_pass_encrypted")) {
                warnings.add("[logintc] proxy_pass");
            }
        }

        if (!warnings.isEmpty()) {
            System.err.println();
            System.err.println("WARNING: Configuration file has unencrypted secrets:");
            for (String warning : warnings) {
                System.err.println("  - " + warning);
            }
            System.err.println();
            System.err.println("Run the following command to encrypt them:");
            System.err.println("  java -jar logintc-sync.jar --encrypt-migrate " + configPath);
            System.err.println();
        }
    }

    /**
     * Migrate configuration file to use encrypted secrets.
     */
    private static void encryptConfigFile(String configPath, AesGcmEncryptor cryptor) throws IOException, GeneralSecurityException {
        // Loads the file, replaces each present plain secret with an encrypted counterpart, and
        // writes the file back only when something changed.
        File configFile = new File(configPath);

        if (!configFile.exists()) {
            System.err.println("ERROR: Configuration file not found: " + configPath);
            System.exit(1);
        }

        Wini config = new Wini(configFile);
        boolean modified = false;

        System.out.println("Encrypting secrets in: " + configPath);
        System.out.println();

        // Encrypt LDAP bind password
        Map<String, String> ldapSection = config.get("ldap");
        if (ldapSection != null && ldapSection.containsKey("bind_password")) {
            String plainPassword = ldapSection.get("bind_password");
            // put before remove; an existing encrypted value for the same key is replaced by the
            // newly encrypted plain one.
            ldapSection.put("bind_password_encrypted", cryptor.encrypt(plainPassword));
            ldapSection.remove("bind_password");
            System.out.println("[ldap] bind_password -> bind_password_encrypted");
            modified = true;
        }

        // Encrypt LoginTC API key and proxy password
        Map<String, String> logintcSection = config.get("logintc");
        if (logintcSection != null) {
            if (logintcSection.containsKey("api_key")) {
                String apiKey = logintcSection.get("api_key");
                // Same replacement as the LDAP password: the encrypted key is written and the
                // plain key removed.
                logintcSection.put("api_key_encrypted", cryptor.encrypt(apiKey));
                logintcSection.remove("api_key");
                System.out.println("[logintc] api_key -> api_key_encrypted");
                modified = true;
            }
            if (logintcSection.containsKey("proxy_pass")) {
                String proxyPassword = logintcSection.get("proxy_pass");
                logintcSection.put("proxy_pass_encrypted", cryptor.encrypt(proxyPassword));
                logintcSection.remove("proxy_pass");
                System.out.println("[logintc] proxy_pass -> proxy_pass_encrypted");
                modified = true;
            }
        }

        if (!modified) {
            System.out.println("No unencrypted secrets found in the configuration file.");
            System.out.println("All sensitive values are already encrypted or missing.");
        } else {
            // Saves to the file the Wini was loaded from; nothing is written when no plain secret
            // was found.
            config.store();
            System.out.println();
            System.out.println("Configuration file updated successfully!");
            System.out.println("Plain text secrets have been replaced with encrypted versions.");
        }
    }
}
