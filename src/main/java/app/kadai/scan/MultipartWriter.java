/*
 * Writes HTTP request bodies in two formats. writeParams builds a whole urlencoded body and closes
 * the connection's output stream itself. The multipart calls write to a stream the caller owns and
 * must come in order: any number of writeField and writeFile calls, each part starting with the
 * boundary, then finish once for the closing boundary. The caller closes that stream afterwards.
 */
package app.kadai.scan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * リクエスト本文を書き込む。
 * writeParams は application/x-www-form-urlencoded の本文、writeField / writeFile / finish は
 * multipart/form-data の本文（境界は BOUNDARY、呼び出し側が Content-Type に同じ値を設定する）。
 */
public class MultipartWriter {

	public static final String BOUNDARY = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final String CRLF = "\r\n";

	/**
	 * パラメータを UTF-8 で URL エンコードして "name=value&..." の形で本文に書き込む。
	 */
	public static void writeParams(HttpURLConnection connection, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// '&' goes only between pairs: entries a=1 and b="x y" give "a=1&b=x+y", in the map's
			// iteration order.
			if (body.length() != 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			body.append('=');
			String value = entry.getValue();
			// A null value is sent as an empty value, for example "key=".
			body.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
		// Closing ends the body, so nothing more can be written on this connection.
		out.close();
	}

	/**
	 * テキストの項目を1つ書き込む。
	 */
	public static void writeField(OutputStream out, String name, String value, String charset) throws IOException {
		StringBuilder part = new StringBuilder();
		// Part layout: "--" plus the boundary, the headers, a blank line, the value, then CRLF.
		part.append("--").append(BOUNDARY).append(CRLF);
		part.append("Content-Disposition: form-data; name=\"").append(name).append('"').append(CRLF);
		part.append("Content-Type: text/plain; charset=").append(charset).append(CRLF);
		part.append(CRLF);
		// Headers are encoded as ASCII, so any non-ASCII character in name becomes '?'.
		out.write(part.toString().getBytes(StandardCharsets.US_ASCII));
		// The value is encoded in the same charset that the header declares.
		out.write((value == null ? "" : value).getBytes(charset));
		out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * ファイルの項目を1つ書き込む。
	 */
	public static void writeFile(OutputStream out, String name, File file) throws IOException {
		StringBuilder part = new StringBuilder();
		part.append("--").append(BOUNDARY).append(CRLF);
		part.append("Content-Disposition: form-data; name=\"").append(name)
				.append("\"; filename=\"").append(file.getName()).append('"').append(CRLF);
		part.append("Content-Type: application/octet-stream").append(CRLF);
		part.append(CRLF);
		// This header is UTF-8, so a non-ASCII file name keeps its bytes.
		out.write(part.toString().getBytes(StandardCharsets.UTF_8));
		InputStream in = new FileInputStream(file);
		try {
			// Copies the file in 8 KB chunks so it is never loaded whole; the input is closed even
			// if a write fails.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * 終わりの境界を書き込む。
	 */
	public static void finish(OutputStream out) throws IOException {
		// The trailing "--" after the boundary marks the end of the last part.
		out.write(("--" + BOUNDARY + "--" + CRLF).getBytes(StandardCharsets.US_ASCII));
	}
}
