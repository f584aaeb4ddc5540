package app.ui;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import app.exam.model.ExamEntry;
import app.kadai.scan.AppDataHelper;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

/**
 * Deletes one submission entry after confirmation. If entries remain it updates the OK button; if
 * none remain it goes to the camera screen.
 */
public class DeleteSubmissionListener implements DialogInterface.OnClickListener {

    public final A04SubmissionActivity activity;

    public final int position;

    public DeleteSubmissionListener(A04SubmissionActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String examId = activity.examEntries.get(0).subjectCode;

        // delete from the database and the list
        try {
            ExamEntry entry = activity.examEntries.get(position);
            activity.examDao.deleteExam(entry);
            activity.examListAdapter.remove(activity.examEntries.get(position));
            activity.examListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.dismiss();
        ErrorLogger.postEvent(activity, ErrorLogger.EventCode.A0442.ordinal(), 0, 0);

        // check if the whole list is empty
        if (activity.examEntries.size() != 0) {
            // The button is enabled first and disabled again if any remaining entry has error_info 1.
            // Alpha stays at 1.0 either way.
            activity.okButton.setEnabled(true);
            activity.okButton.setAlpha(1.0f);

            // check if there are still locked exams in submission screen
            boolean lockedLessonExists = false;

            for (ExamEntry exam : activity.examEntries) {
                if (exam.errorInfo == 1) {
                    lockedLessonExists = true;
                    break;
                }
            }

            if (lockedLessonExists) {
                activity.okButton.setEnabled(false);
            }

            return;
        }

        // if the speaking is available for the exam, stop it!
        if ("1".equals(AppDataHelper.getUserString("speaking_flg"))) {
            activity.speakingInfoDao.deleteAll();
            AppDataHelper.saveUserString("audio_max", null);
        }

        // go to camera activity
        activity.startActivityAndFinish(A02CameraActivity.class);
    }
}
