/*
 * Splits delimited text into one String array per record, reading lines from a BufferedReader. The
 * delimiter is a comma and the quote is a double quote. A quoted field may span lines: the record
 * loop keeps reading lines while a quote is still open and joins them with a newline.
 */
package app.submit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {
    private boolean hasMore = true;
    private char quote;
    private char delimiter;
    private boolean started;
    public BufferedReader source;

    public CsvReader(Reader reader) {
        this.source = new BufferedReader(reader);
        this.delimiter = ',';
        this.quote = '"';
    }

    public String[] readFields() throws IOException {
        String line = readLine();

        // Null marks the end of input. An empty line still yields one record holding a single
        // empty field.
        if (!hasMore || line == null) {
            return null;
        }
        List<String> columns = new ArrayList<>();
        StringBuffer column = new StringBuffer();
        boolean inQuote = false;
        do {
            if (inQuote) {
                // A quote still open at the end of a line means the field goes on. The newline
                // that readLine stripped is put back before the next line is scanned. If input
                // ends first, the partial field is returned as it stands.
                line = "\n";
                column.append(line);
                line = readLine();
                if (line == null) {
                    break;
                }
            }
            int size = line.length();
            for (int x = 0; x < size; x++) {
                char c = line.charAt(x);
                if (c == quote) {
                    // Inside quotes, a doubled quote stands for one quote character: the line
                    // a,"x""y",b gives the fields a, x"y and b.
                    if (inQuote && (line.length() > x + 1) && (line.charAt(x + 1) == quote)) {
                        column.append(line.charAt(x + 1));
                        x++;
                    } else {
                        inQuote = !inQuote;
                        if (x > 0 && line.charAt(x - 1) != delimiter &&
                                line.length() > x + 1 &&
                                line.charAt(x + 1) != delimiter) {
                            // a quote in the middle of a field is kept as text
                            column.append(c);
                        }
                    }
                } else if (c == delimiter && !inQuote) {
                    columns.add(column.toString());
                    column = new StringBuffer();
                } else {
                    column.append(c);
                }
            }
        } while (inQuote);
        columns.add(column.toString());

        return columns.toArray(new String[0]);
    }

    private String readLine() throws IOException {

        if (!started) {
            started = true;
        }
        String line = source.readLine();

        if (line == null) {
            hasMore = false;
        }

        return hasMore ? line : null;
    }
}
