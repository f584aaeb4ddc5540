/*
 * A process-wide singleton that holds the latest terms data, plus a helper that edits the
 * per-member accepted versions in SharedPreferences. setVersion writes both version fields so that
 * they stay equal.
 */
package app.kadai.scan;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用規約の最新バージョン・URL（AppVersion.json の kiyaku）と、ダウンロードした規約の本文を持つ。
 * 会員ごとの同意済みバージョンは prefKiyaku の currentVersions（会員コードをキーにした JSON）にある。
 */
public class KiyakuData {

	private static KiyakuData instance;

	/** 最新の規約バージョン */
	public String version;
	/** = version */
	public String latestVersion;
	/** 規約ファイルの URL */
	public String url;
	/** 規約の本文 */
	public String text;

	/**
	 * Synchronized so that two first callers can't each create an instance.
	 */
	public static synchronized KiyakuData getInstance() {
		if (instance == null) {
			instance = new KiyakuData();
		}
		return instance;
	}

	public void setVersion(String version) {
		this.version = version;
		this.latestVersion = version;
	}

	public void setPath(String path) {
		this.url = path;
	}

	/**
	 * 会員の同意済みバージョンを消す。
	 */
	public void deleteCurrentVersion(Context context, String memberCode) {
		SharedPreferences prefs = context.getSharedPreferences("prefKiyaku", Context.MODE_PRIVATE);
		JSONObject versions;
		try {
			// A missing key reads as an empty object. Corrupt stored JSON is replaced by an empty
			// object, so every stored entry disappears on the write below.
			versions = new JSONObject(prefs.getString("currentVersions", new JSONObject().toString()));
		} catch (JSONException e) {
			versions = new JSONObject();
		}
		// A null member removes nothing, but the map is still written back.
		if (memberCode != null) {
			versions.remove(memberCode);
		}
		// commit writes synchronously before the method returns.
		prefs.edit().putString("currentVersions", versions.toString()).commit();
	}
}
