/*
 * Holds the two option sets of a domain user sync as enums, each turning text into a constant and
 * back. fromString matches the lowercase snake_case names without regard to case and returns null
 * for null or unrecognized text, so a caller can tell bad input by a null result. toString gives
 * the exact text LoginTC.syncDomainUsers puts into the syncMode and syncTokenMode fields of the
 * request body. For example, fromString("Add_Only") gives ADD_ONLY, whose toString is "add_only".
 */
package com.bridatra.logintc.resource;

public class Domain {

    /**
     * How a sync treats users missing from the sent list; the constant is sent to the API only as
     * its toString text.
     */
    public static enum SyncMode {
        ADD_ONLY, REMOVE, DELETE;

        /**
         * Matching ignores case. Null or unknown text gives null.
         */
        public static SyncMode fromString(String text) {
            if (text == null) {
                return null;
            } else if (text.equalsIgnoreCase("add_only")) {
                return ADD_ONLY;
            } else if (text.equalsIgnoreCase("remove")) {
                return REMOVE;
            } else if (text.equalsIgnoreCase("delete")) {
                return DELETE;
            }
            return null;
        }

        /**
         * Produces the same spellings fromString accepts, which are also the wire text.
         */
        @Override
        public String toString() {
            // The switch covers every constant, so each one returns its own lowercase spelling.
            switch (this) {
                case ADD_ONLY:
                    return "add_only";
                case REMOVE:
                    return "remove";
                case DELETE:
                    return "delete";
            }
            return "Unknown";
        }
    }

    /**
     * Whether and how a sync issues tokens to users; the constant is sent to the API only as its
     * toString text.
     */
    public static enum SyncTokenMode {
        DO_NOT_ISSUE_TOKEN, ISSUE_TOKEN_WITH_EMAIL, ISSUE_TOKEN_WITHOUT_EMAIL;

        /**
         * Matching ignores case. Null or unknown text gives null.
         */
        public static SyncTokenMode fromString(String text) {
            if (text == null) {
                return null;
            } else if (text.equalsIgnoreCase("do_not_issue_token")) {
                return DO_NOT_ISSUE_TOKEN;
            } else if (text.equalsIgnoreCase("issue_token_with_email")) {
                return ISSUE_TOKEN_WITH_EMAIL;
            } else if (text.equalsIgnoreCase("issue_token_without_email")) {
                return ISSUE_TOKEN_WITHOUT_EMAIL;
            }
            return null;
        }

        /**
         * Produces the same spellings fromString accepts, which are also the wire text.
         */
        @Override
        public String toString() {
            // Each constant maps to the same spelling its fromString branch tests, so
            // fromString(x.toString()) returns x.
            switch (this) {
                case DO_NOT_ISSUE_TOKEN:
                    return "do_not_issue_token";
                case ISSUE_TOKEN_WITH_EMAIL:
                    return "issue_token_with_email";
                case ISSUE_TOKEN_WITHOUT_EMAIL:
                    return "issue_token_without_email";
            }
            return "Unknown";
        }
    }

}
