/*
 * Deletes a set of named files in two background steps chained inside a composite task. doInit
 * adds a thread task that passes both directories and the names to FileUtils.deleteFiles. When it
 * finishes, onExistsChecked stores its boolean in result and either fails the whole task or adds a
 * second thread task that deletes each name from cacheDir alone. onDeleteFinished then fails the
 * task if that second pass reports false.
 */
package rs.lib.file;

import java.io.File;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.locale.LocaleManager;
import rs.lib.task2.ThreadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.FileUtils;

public class FileDeleteTask extends CompositeTask {
    private final File cacheDir;
    private final File otherDir;
    private final String[] fileNames;
    /**
     * Holds the outcome of the first step only; the second pass never writes it.
     */
    public boolean result;
    private Task2.OnFinishListener onExistsChecked = new Task2.OnFinishListener() {
        public void onFinish(TaskEvent event) {
            ThreadTask<Boolean> t = (ThreadTask)event.getTypedTarget();
            FileDeleteTask.this.result = (Boolean)t.getResult();
            if (!FileDeleteTask.this.result) {
                FileDeleteTask.this.errorFinish(new TaskError("error", LocaleManager.translate("Error")));
            } else {
                ThreadTask<Boolean> task = new ThreadTask<Boolean>() {
                    protected void doRun() {
                        String[] names = FileDeleteTask.this.fileNames;
                        int count = names.length;
                        boolean deleteOk = true;

                        for(int i = 0; i < count; ++i) {
                            String fileName = names[i];
                            // Paths here are resolved against cacheDir only; otherDir reaches only
                            // the first step's FileUtils call.
                            File fileItem = new File(FileDeleteTask.this.cacheDir.getAbsolutePath(), fileName);
                            boolean result = fileItem.delete();
                            AppLog.log("File deleted: " + fileItem.getAbsolutePath() + ", deleteOk=" + result);
                            // Every name is attempted even after a failure, because deleteOk can
                            // only turn false and then stays false; for example, results true,
                            // false, true give false.
                            if (deleteOk && result) {
                                deleteOk = true;
                            } else {
                                deleteOk = false;
                            }
                        }

                        this.setResult(deleteOk);
                    }
                };
                task.setOnFinishCallback(FileDeleteTask.this.onDeleteFinished);
                FileDeleteTask.this.add(task);
            }
        }
    };
    private Task2.OnFinishListener onDeleteFinished = (e) -> {
        ThreadTask<Boolean> t = (ThreadTask)e.getTypedTarget();
        boolean result = (Boolean)t.getResult();
        if (!result) {
            // A true result adds no further step here.
            this.errorFinish(new TaskError("error", LocaleManager.translate("Error")));
        }

    };

    public FileDeleteTask(File cacheDir, File otherDir, String[] fileNames) {
        this.cacheDir = cacheDir;
        this.otherDir = otherDir;
        this.fileNames = fileNames;
    }

    protected void doInit() {
        super.doInit();
        ThreadTask<Boolean> task = new ThreadTask<Boolean>() {
            protected void doRun() {
                this.setResult(FileUtils.deleteFiles(FileDeleteTask.this.cacheDir, FileDeleteTask.this.otherDir, FileDeleteTask.this.fileNames));
            }
        };
        task.setOnFinishCallback(this.onExistsChecked);
        this.add(task);
    }

    public String[] getFileNames() {
        return this.fileNames;
    }

    public File getDir() {
        return this.cacheDir;
    }

    public File getOtherDir() {
        return this.otherDir;
    }
}
