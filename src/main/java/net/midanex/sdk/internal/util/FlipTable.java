package net.midanex.sdk.internal.util;

/**
 * Lays out text tables for the logs.
 */
public final class FlipTable {

    private FlipTable() {
    }

    /**
     * @param headers the column titles
     * @param rows    the rows; a missing or null cell prints empty
     * @return the table, one line per row, columns as wide as their widest cell
     */
    public static String of(String[] headers, String[][] rows) {
        final int[] widths = new int[headers.length];
        for (int c = 0; c < headers.length; c++) {
            widths[c] = cell(headers, c).length();
            for (String[] row : rows) {
                widths[c] = Math.max(widths[c], cell(row, c).length());
            }
        }

        final StringBuilder sb = new StringBuilder();
        appendBorder(sb, widths);
        appendRow(sb, widths, headers);
        appendBorder(sb, widths);
        for (String[] row : rows) {
            appendRow(sb, widths, row);
        }
        appendBorder(sb, widths);
        return sb.toString();
    }

    private static String cell(String[] row, int column) {
        return row != null && column < row.length && row[column] != null ? row[column] : "";
    }

    private static void appendBorder(StringBuilder sb, int[] widths) {
        for (int width : widths) {
            sb.append('+');
            for (int i = 0; i < width + 2; i++) {
                sb.append('-');
            }
        }
        sb.append("+\n");
    }

    private static void appendRow(StringBuilder sb, int[] widths, String[] row) {
        for (int c = 0; c < widths.length; c++) {
            final String cell = cell(row, c);
            sb.append("| ").append(cell);
            for (int i = cell.length(); i < widths[c] + 1; i++) {
                sb.append(' ');
            }
        }
        sb.append("|\n");
    }
}
