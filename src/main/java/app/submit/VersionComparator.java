/*
 * Compares dotted version strings part by part, numerically when both parts parse as longs and by
 * string order otherwise.
 */
package app.submit;

/**
 * "1.2.3" のようなバージョン文字列の比較。
 */
public class VersionComparator {

    /**
     * remote が local より新しければ 1、同じなら 0、古ければ -1。
     * local が null（データベースがない等）なら remote があれば新しいとみなし、remote が null なら 0。
     * 数字でない部分は文字列として比べる。
     */
    public int compareVersions(String remote, String local) {
        if (remote == null || remote.isEmpty()) {
            return 0;
        }
        if (local == null || local.isEmpty()) {
            return 1;
        }
        String[] remoteParts = remote.trim().split("\\.");
        String[] localParts = local.trim().split("\\.");
        // Missing parts count as "0", so "1.2" and "1.2.0" are equal, while "1.10" beats "1.9"
        // because 10 > 9.
        int length = Math.max(remoteParts.length, localParts.length);
        for (int i = 0; i < length; i++) {
            String r = i < remoteParts.length ? remoteParts[i] : "0";
            String l = i < localParts.length ? localParts[i] : "0";
            int result;
            try {
                result = Long.compare(Long.parseLong(r), Long.parseLong(l));
            } catch (NumberFormatException e) {
                // A non-numeric part such as "2a" against "2b" falls back to String.compareTo,
                // giving -1 here.
                result = r.compareTo(l);
            }
            if (result != 0) {
                return result > 0 ? 1 : -1;
            }
        }
        return 0;
    }
}
