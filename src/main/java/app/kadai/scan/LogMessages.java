/*
 * Ordered table of fixed log texts for the steps of taking a photo and processing the image. Each
 * text starts with a comma so it can follow an earlier field in a comma-separated line. Some texts
 * appear twice, such as the corner-detection start and finish, so only the array position tells
 * those two entries apart.
 */
package app.kadai.scan;

public class LogMessages {

    /**
     * Order matters: inserting or removing an entry shifts the text at every later position.
     */
    public static final String[] messages = new String[]{
            ",Take photo screen was displayed",

            ",Auto focus (at screen displayed) was started",
            ",Auto focus (at screen displayed) was finished",

            ",Explanation picture was closed by user",

            ",Auto focus (At picture closed) was started",
            ",Auto focus (At picture closed) was finished",

            ",Start to detect corner stone",
            ",Left top corner stone was detected",
            ",Right top corner stone was detected",
            ",Left bottom corner stone was detected",
            ",3 corner stone was detected at same time",

            ",Auto focus (during detection) was started",
            ",Auto focus (during detection) was finished",

            ",Finish to detect corner stone",

            ",Auto focus (before taking) was started",
            ",Auto focus (before taking) was finished",

            ",Start to take photo",
            ",Finish to take photo",

            ",Start to save image",
            ",Finish to save image",

            ",Start to detect corner stone",
            ",Finish to detect corner stone",

            ",Start to do perspective",
            ",Finish to do perspective",

            ",Start to get kadai code image",
            ",Finish to get kadai code image",

            ",Start to do Grayscale",
            ",Start to do Filtering",
            ",Start to do Binalization",
            ",Start to do Denoise",

            ",Start to convert to tiff",
            ",Start to do OCR (Android)",
            ",Finish to do OCR (Android)",
            ",Start to save image as Tiff file",
            ",Finish to save image as Tiff file"
    };
}
