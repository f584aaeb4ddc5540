/*
 * Writes delimited text records to a Writer. writeField appends one field, quoting it when needed,
 * and puts the delimiter before every field except the first of a record; endRecord ends the line.
 * atLineStart is the state shared between the two. Once closed is set, both methods throw
 * IOException.
 */
package app.errorlog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Objects;

public class CsvWriter {

	public class Dialect {

		public char delimiter = ',';

		public Dialect() {
			super();
		}
	}

	public java.io.PrintWriter writer = null;
	public boolean atLineStart = true;
	public Dialect format = new Dialect();

	public boolean closeWriter = false;
	public boolean closed = false;

	public void endRecord() throws IOException {
		if (this.closed)
			throw new IOException(
					"This instance of the CsvWriter class has already been closed.");

		if (!this.closeWriter)
			this.closeWriter = true;

		writer.println();
		this.atLineStart = true;
	}

	public void writeField(String content) throws IOException {
		if (this.closed)
			throw new IOException(
					"This instance of the CsvWriter class has already been closed.");

		if (!this.closeWriter)
			this.closeWriter = true;

		if (!this.atLineStart)
			writer.write(this.format.delimiter);

		boolean quote = false;
		boolean nullString = (content == null);

		// A null field becomes an empty string that stays unquoted except at line start, while a
		// real empty string is always quoted.
		if (nullString)
			content = "";
		else
			quote = content.equals("");

		// Trimming comes after the empty-string check, so a field of only spaces is written empty
		// and, away from line start, unquoted.
		if (content.length() > 0) {
			content = content.trim();
		}

		if (!quote) {
			// Quote when the field holds a double quote, the delimiter, a line feed (10) or a
			// carriage return (13).
			if (content.indexOf('"') > -1 || content.indexOf(this.format.delimiter) > -1
					|| content.indexOf(10) > -1 || content.indexOf(13) > -1)
				quote = true;

			// In the first field of a record, a leading '#' or an empty value is quoted as well.
			if (!quote && atLineStart && content.length() > 0 && content.charAt(0) == '#')
				quote = true;

			if (!quote && atLineStart && content.length() == 0)
				quote = true;
		}

		if (quote) {
			writer.write('"');
			// Inner quotes are doubled: a"b is written as "a""b".
			content = replace(content, "\"", "\"\"");			
		}
		writer.write(content);

		if (quote)
			writer.write('"');

		this.atLineStart = false;
	}

	public CsvWriter(Writer outputstream, char delim) {
		writer = new java.io.PrintWriter(outputstream);
		this.format.delimiter = delim;
		closeWriter = true;
	}

	// selfの中のtをすべてsに置き換えます。
	public static String replace(String self, String t, String s) {
		int tlength = t.length();
		int pos1 = self.indexOf(t);

		if (pos1 > -1) {
			StringBuffer buffer = new StringBuffer();
			int pos0 = 0;

			// Each search resumes after the previous match, so matches never overlap:
			// replace("aaa", "aa", "b") gives "ba".
			while (pos1 != -1) {
				buffer.append(self.substring(pos0, pos1));
				buffer.append(s);
				pos0 = pos1 + tlength;
				pos1 = self.indexOf(t, pos0);
			}

			buffer.append(self.substring(pos0));
			return new String(buffer);
		}
		return self;
	}

	public final void close(boolean closing) {
		if (!this.closed) {
			try {
				if (this.closeWriter) {
					writer.close();
				}
			} catch (Exception e) {	}

			writer = null;
			this.closed = true;
		}
	}

	@Override
	public void finalize() {
		close(false);
	}
}
