/*
 * Creates and extracts password-protected zip archives through zip4j using the standard zip
 * encryption. zip is a plain alias for zipWithPassword, and unzip uses the same password to
 * decrypt the entries while extracting.
 */
package app.kadai.scan;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * パスワード付き zip の作成と展開（zip4j、標準の zip 暗号）。
 */
public class ZipUtil {

	/**
	 * files をパスワード付きで zipPath に圧縮する。zipPath に既にあるファイルは作り直す。
	 */
	public static void zipWithPassword(List<File> files, String zipPath, String password) throws ZipException {
		// Deleting an existing file first makes addFiles build a new archive holding only the
		// given files, rather than adding them to the old archive's entries.
		File zip = new File(zipPath);
		if (zip.exists()) {
			zip.delete();
		}
		// The parent directory is created so that zip4j can write the archive. getParentFile is
		// null for a bare file name, and that case is skipped.
		File parent = zip.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		new ZipFile(zip, password.toCharArray()).addFiles(files, parameters);
	}

	/** = zipWithPassword */
	public static void zip(List<File> files, String zipPath, String password) throws ZipException {
		zipWithPassword(files, zipPath, password);
	}

	/**
	 * パスワード付きの zip を destDir に展開する。
	 */
	public static void unzip(String zipPath, String destDir, String password) throws ZipException {
		// extractAll writes every entry under destDir and needs the same password that was used
		// when the archive was created.
		new ZipFile(zipPath, password.toCharArray()).extractAll(destDir);
	}
}
