package com.bridatra.logintc.util;

import java.io.PrintStream;

/**
 * Prints a table of strings in aligned columns. Row 0 is the header and is underlined.
 */
public class PrettyPrinter {

    private PrintStream out = null;
    private String asNull = null;

    /**
     * A null cell is printed as asNull.
     */
    public PrettyPrinter(PrintStream out, String asNull) {
        this.out = out;
        this.asNull = asNull;
    }

    /**
     * Each column is as wide as its widest cell, nulls counted as asNull.
     */
    public void print(String[][] table) {
        if (table.length == 0) {
            return;
        }
        int[] widths = new int[table[0].length];
        for (String[] row : table) {
            for (int x = 0; x < row.length; x++) {
                widths[x] = Math.max(widths[x], cell(row[x]).length());
            }
        }
        for (int y = 0; y < table.length; y++) {
            StringBuilder line = new StringBuilder();
            for (int x = 0; x < widths.length; x++) {
                line.append(x == 0 ? "" : " | ").append(String.format("%-" + widths[x] + "s", cell(table[y][x])));
            }
            out.println(line.toString().stripTrailing());
            if (y == 0) {
                StringBuilder rule = new StringBuilder();
                for (int x = 0; x < widths.length; x++) {
                    rule.append(x == 0 ? "" : "-+-").append("-".repeat(widths[x]));
                }
                out.println(rule);
            }
        }
    }

    private String cell(String value) {
        return value == null ? asNull : value;
    }

}
