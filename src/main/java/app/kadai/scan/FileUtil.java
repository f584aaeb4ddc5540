/*
 * File and directory helpers for the app's external storage area: appending logs, resolving paths,
 * deleting, reading, writing, creating and copying files. Paths resolve through getFilePath, then
 * getStoragePath, then getExternalDir, which returns the parent of the app's external files
 * directory when storage is mounted. When storage is not mounted, it instead shows a blocking
 * error dialog whose button can clear the user's image results and launch a fixed browser
 * activity, then ends the app. Most helpers catch failures and report them as false or null, while
 * copyFile rethrows an IOException unchecked.
 */
package app.kadai.scan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import app.rate.AppEnumUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;

public class FileUtil {
    /**
     * Each entry holds a separator line, a timestamp, postInfo, resMessage and a blank line.
     * Append mode keeps earlier entries, and an IOException yields false.
     */
    public static boolean appendLog(Context ctx, String resMessage, String postInfo) {
        String filePath = getFilePath(ctx, "Json_Log.txt");
        try {
            FileWriter fw = new FileWriter(filePath, true);
            PrintWriter out = new PrintWriter(fw);
            out.println("***************************");
            out.println("Log Time: " + DateUtils.getCurrentTime());
            out.println(postInfo);
            out.println(resMessage);
            out.println();
            out.close();
            fw.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * When getExternalDir returns null, getStoragePath yields an empty string, and that empty
     * string is used as the parent here.
     */
    public static String getFilePath(Context context, String fName) {
        File f = new File(getStoragePath(context), fName);
        return f.getPath();
    }

    public static String getStoragePath(Context context) {
        String storagePath = "";
        File externalDir = getExternalDir(context);

        if (externalDir != null) {
            storagePath = externalDir.toString();
        }
        return storagePath;
    }

    /**
     * The context must be able to show a dialog, because the unmounted branch shows one before
     * returning null.
     */
    public static File getExternalDir(Context context) {
        if (!isStorageMounted()) {
            DialogUtil.showAlert(context,
                    "Error",
                    "Please updateCurrentUser a memory card",
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The cleanup-and-launch step runs only when the availability check
                            // passes and the app mode is not "0". Any failure inside it is
                            // ignored, so killApp still runs.
                            if (AppEnumUtils.isGooglePlayAvailable() && !"0".equals(AppDataHelper.getAppMode())) {
                                Long userId = AppDataHelper.getUserLong("user_Id");
                                try {
                                    AppDataHelper.clearImageResults(context, userId);

                                    Intent browserIntent = new Intent();
                                    browserIntent.setClassName("jp.co.norvivel.fourskillscbtchu", "jp.co.norvivel.dcha.xwalkbrowser.BrowserActivity");
                                    context.startActivity(browserIntent);
                                } catch (Exception ex) {
                                }
                            }

                            // Every path through this click handler reaches this line, so pressing
                            // the button always ends with killApp(true).
                            AppDataHelper.killApp(true);
                        }
                    });

            return null;
        }
        File externalDir = null;
        // getExternalFilesDir(null) can return null, and then this method returns null as well;
        // otherwise callers get that directory's parent.
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir != null) {
            externalDir = filesDir.getParentFile();
        }

        return externalDir;
    }

    public static boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Depth-first: children are deleted before their directory, since delete() removes only empty
     * directories. The first failure stops the walk and returns false, leaving the remaining
     * entries in place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] filelist = fileOrDirectory.list();
            for (int i = 0; i < filelist.length; i++) {

                File innerfile = new File(fileOrDirectory, filelist[i]);
                if (!deleteRecursive(innerfile)) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Works only on direct children: it deletes each one except errorLog.csv and ignores each
     * delete() result. A result of true therefore means no exception was thrown, not that every
     * child was removed.
     */
    public static boolean clearDirectory(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                String[] filelist = fileOrDirectory.list();
                for (int i = 0; i < filelist.length; i++) {
                    if (!filelist[i].equals("errorLog.csv")) {
                        File childFile = new File(fileOrDirectory, filelist[i]);
                        childFile.delete();
                    }
                }
            }
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first line without its line terminator, or null for an empty file; an exception
     * while opening, reading or closing ends in null.
     */
    public static String readFirstLine(String filePath) {
        FileInputStream fileStream = null;
        BufferedReader bufferStream = null;
        String firstLine = null;
        try {
            fileStream = new FileInputStream(filePath);
            bufferStream = new BufferedReader(new InputStreamReader(fileStream));
            firstLine = bufferStream.readLine();
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            try {
                bufferStream.close();
                fileStream.close();
            }catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
        return firstLine;
    }

    public static void deleteFile(String filePath) {
        try {
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            //DO nothing
        }
    }

    /**
     * A FileWriter opened without append truncates any existing file, so afterwards the file holds
     * exactly text.
     */
    public static boolean writeFile(String text, String filePath) {
        try {
            File fOut = new File(filePath);
            BufferedWriter out = new BufferedWriter(new FileWriter(fOut));
            out.write(text);
            out.close();

            return true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * mkdirs also creates missing parent directories; a path that already exists is left as it is.
     */
    public static void makeDirs(String dirPath){
        try {
            File file = new File(dirPath);
            if(!file.exists()){
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks transferTo for the source's full size starting at position 0, and FileOutputStream
     * creates or truncates dst. Both channels are closed in the inner finally, then an IOException
     * is rethrown through sneakyThrow without a throws clause.
     */
    public static void copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only makes this statement end the
            // method.
            throw sneakyThrow(e);
        }
    }

    /**
     * An instance method, unlike the others here. It copies the asset into outputDir under the
     * last segment of assetPath, so "forms/a.png" becomes outputDir/a.png. Any exception gives
     * false.
     */
    public boolean copyAsset(String assetPath,Activity activity,String outputDir){
        try {
            makeDirs(outputDir);
            String assetsFilePath = assetPath.substring( assetPath.lastIndexOf("/") +1);

            InputStream in = activity.getAssets().open(assetPath);
            File outFile = new File(outputDir,assetsFilePath);
            FileOutputStream out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
            out.close();

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    // IOException を宣言せずにそのまま呼び出し元へ投げる
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so at run time the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}
